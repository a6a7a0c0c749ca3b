/*
 * Exercises the authentication endpoints over MockMvc with the full application context, covering
 * password login, refresh and sign-out, the captcha, SSO info and every SSO entry point. The tests
 * assume a guest account with password guest123, jwt.single and jwt.stricky both on, and SSO URLs
 * that answer with the account named by the code or ticket. Failures are checked through the 401
 * status and a false state in the body.
 */
package com.branovik.authcommon.controller;

import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest(properties = "sso.enable=")
@AutoConfigureMockMvc
class AuthenticationRestControllerTest {

    @Resource
    MockMvc mvc;

    ResultActions login(String password) throws Exception {
        return mvc.perform(post("/auth").contentType(MediaType.APPLICATION_JSON)
                .content("{\"username\":\"guest\",\"password\":\"" + password + "\"}"));
    }

    ResultActions bearer(String url, String token) throws Exception {
        return mvc.perform(get(url).header("Authorization", "Bearer " + token));
    }

    String token(ResultActions result) throws Exception {
        // The deep scan $..token finds the token both at the top level and inside a CommonResult
        // value, so it serves plain and wrapped responses alike.
        return JsonPath.<List<String>>read(result.andReturn().getResponse().getContentAsString(), "$..token").get(0);
    }

    @Test
    void passwordLogin() throws Exception {
        login("guest123").andExpect(status().isOk()).andExpect(jsonPath("$.account").value("guest"));
        login("wrong").andExpect(status().isUnauthorized()).andExpect(jsonPath("$.state").value(false));
    }

    @Test
    void onlyNewestTokenRefreshesUntilSignOut() throws Exception {
        // The refresh replaces the stored token, so the old one is refused at once; sign-out drops
        // the entry, so even the fresh one is refused afterwards.
        String old = token(login("guest123"));
        String fresh = token(bearer("/refresh", old).andExpect(status().isOk()));
        bearer("/refresh", old).andExpect(status().isUnauthorized());
        bearer("/signout", fresh).andExpect(jsonPath("$.message").value("退出成功"));
        bearer("/refresh", fresh).andExpect(status().isUnauthorized());
    }

    @Test
    void captchaIsPngThatChanges() throws Exception {
        String first = mvc.perform(get("/auth/captcha")).andExpect(jsonPath("$.image", startsWith("data:image/png;base64,iVBORw0KGgo")))
                .andReturn().getResponse().getContentAsString();
        // Two captchas in a row are expected to differ because the drawn digits are random.
        assertNotEquals(first, mvc.perform(get("/auth/captcha")).andReturn().getResponse().getContentAsString());
    }

    @Test
    void ssoInfo() throws Exception {
        // The class blanks sso.enable, so enable falls back to false, while ssoMode is expected to
        // come from configuration as cas.
        mvc.perform(get("/sso/info")).andExpect(jsonPath("$.enable").value(false)).andExpect(jsonPath("$.ssoMode").value("cas"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"/sso/weixin?code=guest", "/sso/weixinPublic?code=guest", "/sso/dingTalk?code=guest",
            "/sso/flybook?code=guest", "/sso/auth?ticket=guest&service=x", "/sso/auth?code=guest&ssoMode=oauth&service=x",
            "/sso/miniprogram?code=guest", "/auth/scanLogin?code=guest&type=flyBook&redirectUri=x"})
    void ssoGivesTokenOfTheNamedAccount(String url) throws Exception {
        // Each URL's code or ticket names guest, and refreshing the returned token shows it was
        // issued for that account; the /sso/auth case without ssoMode relies on cas being the
        // configured mode.
        bearer("/refresh", token(mvc.perform(get(url)))).andExpect(jsonPath("$.account").value("guest"));
    }

    @Test
    void scanLoginKeepsTenant() throws Exception {
        // The tenantId parameter is expected to reach the request context and come back inside the
        // wrapped value.
        mvc.perform(get("/auth/scanLogin?code=admin&type=dingTalk&tenantId=t1")).andExpect(jsonPath("$.value.tenantId").value("t1"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"/sso/weixin", "/sso/auth?service=x", "/sso/dingTalk?code=nobody", "/auth/scanLogin?code=a&type=qq", "/refresh"})
    void mistakesAnswer401(String url) throws Exception {
        // In order: missing code, missing ticket, unknown account, unsupported scan type and no
        // Authorization header, all raised as BadCredentialsException.
        mvc.perform(get(url)).andExpect(status().isUnauthorized()).andExpect(jsonPath("$.state").value(false));
    }
}
