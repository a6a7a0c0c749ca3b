/*
 * Declares the authentication operations the REST controller delegates to, one per endpoint. Their
 * return types are the HTTP-facing values the controller hands back unchanged, and their checked
 * exceptions pass through it.
 */
package com.branovik.authcommon.service;

import com.branovik.base.exception.CertificateException;
import com.branovik.base.jwt.JwtAuthenticationRequest;
import com.branovik.base.model.CommonResult;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.ClientProtocolException;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

public interface AuthenticationService {

    ResponseEntity<?> createAuthenticationToken(@RequestBody JwtAuthenticationRequest authenticationRequest)
            throws AuthenticationException, CertificateException, InvalidKeySpecException, NoSuchAlgorithmException;

    ResponseEntity<?> refreshAndGetAuthenticationToken(HttpServletRequest request);


    /**
     * ticket and code may both be empty. ssoMode and service arrive as the controller received
     * them, and service is a parameter the controller requires.
     */
    ResponseEntity<?> ssoAuth(@RequestParam Optional<String> ticket, @RequestParam Optional<String> code, @RequestParam Optional<String> ssoMode, @RequestParam String service)
            throws AuthenticationException, ClientProtocolException, IOException;


    ResponseEntity<?> ssoWeixin(@RequestParam Optional<String> code)
            throws AuthenticationException, ClientProtocolException, IOException;

    ResponseEntity<?> ssoWeixinPublic(@RequestParam Optional<String> code)
            throws AuthenticationException, ClientProtocolException, IOException;

    ResponseEntity<?> ssoDingTalk(@RequestParam Optional<String> code)
            throws AuthenticationException, ClientProtocolException, IOException;

    /**
     * Returns a CommonResult rather than a ResponseEntity, as scanLogin does, so the controller
     * passes the result body straight through.
     */
    CommonResult<?> ssoMiniprogram(@RequestParam Optional<String> code)
            throws AuthenticationException, ClientProtocolException, IOException;

    ResponseEntity<?> ssoFlyBook(@RequestParam Optional<String> code)
            throws AuthenticationException, ClientProtocolException, IOException;

    /**
     * Takes no tenant argument: a tenant id sent to the controller is placed on BaseContext before
     * this is called. No checked exceptions are declared.
     */
    CommonResult<?> scanLogin(@RequestParam("code") Optional<String> code, @RequestParam("type") Optional<String> type, String redirectUri);

    void signOut(HttpServletRequest request);

    /**
     * Returns a plain map, which the controller wraps in a 200 response.
     */
    Map<String, Object> getSsoInfo();
}
