/*
 * Exposes the HTTP endpoints for password sign-in, single sign-on through several code-based
 * providers, token refresh, sign-out and captcha images. Every handler except the captcha one
 * passes its bound arguments unchanged to AuthenticationService and returns that result as the
 * response, so status codes and token content are decided there. The captcha handler returns
 * CaptchaManager's map instead. The only local logic is in scanLogin, which may write a tenant id
 * to the BaseContext bean before delegating.
 */
package com.branovik.authcommon.controller;

import com.branovik.authcommon.service.AuthenticationService;
import com.branovik.base.annotation.ApiGroup;
import com.branovik.base.context.BaseContext;
import com.branovik.base.exception.CertificateException;
import com.branovik.base.jwt.JwtAuthenticationRequest;
import com.branovik.base.manager.CaptchaManager;
import com.branovik.base.model.CommonResult;
import com.branovik.base.util.AppUtil;
import com.branovik.base.util.StringUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.ClientProtocolException;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * RESTful API 认证接口
 */
@RestController
@Api(tags = "认证接口")
@ApiGroup(group = {"group_bpm", "group_form", "group_portal", "group_uc"})
public class AuthenticationRestController {

    // Resolved through @Resource, and used by every handler below except getCaptchaImage.
    @Resource
    AuthenticationService authenticationService;

    @Resource
    private CaptchaManager captchaManager;

    // The JSON body is bound to JwtAuthenticationRequest. The service's ResponseEntity, including
    // its status, is returned untouched, and the declared checked exceptions propagate to Spring's
    // exception handling.
    @RequestMapping(value = "/auth", method = RequestMethod.POST, produces = {MediaType.APPLICATION_JSON_VALUE + "; " +
            "charset=utf-8"})
    @ApiOperation(value = "登录系统", httpMethod = "POST", notes = "登录系统")
    public ResponseEntity<?> createAuthenticationToken(@RequestBody JwtAuthenticationRequest authenticationRequest)
            throws AuthenticationException, CertificateException, InvalidKeySpecException, NoSuchAlgorithmException {
        return authenticationService.createAuthenticationToken(authenticationRequest);
    }

    /**
     * 获取图形验证码
     */
    @RequestMapping(value = "/auth/captcha", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE + "; " +
            "charset=utf-8"})
    @ApiOperation(value = "获取图形验证码", httpMethod = "GET", notes = "获取图形验证码")
    public Map<String, String> getCaptchaImage() {
        // Takes no input. The map from CaptchaManager is serialized as a JSON object.
        return captchaManager.generateImage();
    }

    // Optional parameters let the caller send a ticket, a code or neither, and an absent one binds
    // to Optional.empty() instead of failing. service is a plain required parameter, so Spring
    // rejects a request without it with 400 before the service is reached.
    @RequestMapping(value = "/sso/auth", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE + "; " +
        "charset=utf-8" })
    @ApiOperation(value = "登录系统-单点登录", httpMethod = "GET", notes = "登录系统-单点登录")
    public ResponseEntity<?> ssoAuth(@RequestParam Optional<String> ticket, @RequestParam Optional<String> code,@RequestParam Optional<String> ssoMode,
                                     @RequestParam String service)
            throws AuthenticationException, ClientProtocolException, IOException {
        return authenticationService.ssoAuth(ticket, code, ssoMode, service);
    }

    // The code-only handlers from here on share one shape: an absent code arrives as
    // Optional.empty(), and what to do about it is left to the matching service method.
    @RequestMapping(value = "/sso/weixin", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE + "; " +
            "charset=utf-8" })
    @ApiOperation(value = "企业微信应用进入手机端-单点登录", httpMethod = "GET", notes = "企业微信应用进入手机端-单点登录")
    public ResponseEntity<?> ssoWeixin(@RequestParam Optional<String> code)
            throws AuthenticationException, ClientProtocolException, IOException {
        return authenticationService.ssoWeixin(code);
    }

    @RequestMapping(value = "/sso/weixinPublic", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE + "; " +
            "charset=utf-8" })
    @ApiOperation(value = "微信公众号进入手机端", httpMethod = "GET", notes = "微信公众号进入手机端")
    public ResponseEntity<?> weixinPublic(@RequestParam Optional<String> code)
            throws AuthenticationException, ClientProtocolException, IOException {
        return authenticationService.ssoWeixinPublic(code);
    }

    @RequestMapping(value = "/sso/dingTalk", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE + "; " +
            "charset=utf-8" })
    @ApiOperation(value = "钉钉进入手机端", httpMethod = "GET", notes = "钉钉进入手机端")
    public ResponseEntity<?> dingTalk(@RequestParam Optional<String> code)
            throws AuthenticationException, ClientProtocolException, IOException {
        return authenticationService.ssoDingTalk(code);
    }

    // Unlike its neighbours this returns a CommonResult, so unless the service throws, the outcome
    // is carried in the result body rather than in the HTTP status.
    @RequestMapping(value = "/sso/miniprogram", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE + "; " +
            "charset=utf-8" })
    @ApiOperation(value = "小程序登陆凭证校验", httpMethod = "GET", notes = "小程序登录凭证校验")
    public CommonResult<?> miniprogram(@RequestParam Optional<String> code)
            throws AuthenticationException, ClientProtocolException, IOException {
        return authenticationService.ssoMiniprogram(code);
    }

    @RequestMapping(value = "/sso/flybook", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE + "; " +
            "charset=utf-8" })
    @ApiOperation(value = "飞书应用进入手机端-单点登录", httpMethod = "GET", notes = "飞书应用进入手机端-单点登录")
    public ResponseEntity<?> ssoFlyBook(@RequestParam Optional<String> code)
            throws AuthenticationException, ClientProtocolException, IOException {
        return authenticationService.ssoFlyBook(code);
    }

    @RequestMapping(value ="/auth/scanLogin", method = RequestMethod.GET, produces = {MediaType.APPLICATION_JSON_VALUE + "; " +
            "charset=utf-8"})
    @ApiOperation(value = "企微钉钉App扫码登录PC端", httpMethod = "GET", notes = "企微钉钉App扫码登录PC端")
    public CommonResult<?> scanLogin(@RequestParam("code") Optional<String> code, @RequestParam("type") Optional<String> type,
                                     @ApiParam(name = "redirectUri", value = "飞书前端回调地址") @RequestParam(value ="redirectUri",required = false) String redirectUri,
                                     @ApiParam(name = "tenantId", value = "当前租户ID") @RequestParam(value = "tenantId",required = false) String tenantId   ) {
        // tenantId is optional and is null when absent. Only a value StringUtil.isNotEmpty accepts
        // is written, so a request without one leaves the context as it was.
        if(StringUtil.isNotEmpty(tenantId)){
            BaseContext context = AppUtil.getBean(BaseContext.class);
            // This is set before the delegation below, so the tenant id is already in the context
            // when authenticationService.scanLogin runs. redirectUri is passed on as received,
            // possibly null.
            context.setTempTenantId(tenantId);
        }
        return authenticationService.scanLogin(code, type, redirectUri);
    }

    @RequestMapping(value = "/sso/info", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE + "; " +
            "charset=utf-8" })
    @ApiOperation(value = "单点登录配置", httpMethod = "GET", notes = "单点登录配置")
    public ResponseEntity<Map<String, Object>> isUseCas(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // The request and response parameters are not read. The service's map is wrapped in a 200
        // OK.
        return ResponseEntity.ok(authenticationService.getSsoInfo());
    }

    @RequestMapping(value = "/refresh", method = RequestMethod.GET)
    @ApiOperation(value = "刷新token", httpMethod = "GET", notes = "刷新token")
    public ResponseEntity<?> refreshAndGetAuthenticationToken(HttpServletRequest request) {
        // The whole request is handed over, so the service works from the incoming request itself
        // rather than from bound parameters. Its ResponseEntity is returned as is.
        return authenticationService.refreshAndGetAuthenticationToken(request);
    }

    @RequestMapping(value="/signout", method = RequestMethod.GET)
    @ApiOperation(value="退出登录", httpMethod = "GET", notes="使token的状态失效,必须设置jwt.single和jwt.stricky均为true")
    public CommonResult<String> signout(HttpServletRequest request){
        // The handler does not check the outcome: the success message is returned whenever signOut
        // completes without throwing.
        authenticationService.signOut(request);
        return CommonResult.ok().message("退出成功");
    }

}
