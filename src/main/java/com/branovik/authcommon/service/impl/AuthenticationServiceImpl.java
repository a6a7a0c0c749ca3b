/*
 * Issues and checks signed JWTs for password, refresh and single sign-on logins. Every successful
 * path ends in tokenMap, which signs a token for the account and, when jwt.single is on, records
 * it in tokens as that account's only accepted token; accountOf later checks the signature, the
 * expiry and that record. SSO logins call an external URL built from sso.<provider>.url, pull the
 * account out of the reply and look it up in the UserDetailsService just as a password login does.
 * Failures are raised as BadCredentialsException, so callers get a 401.
 */
package com.branovik.authcommon.service.impl;

import com.branovik.authcommon.service.AuthenticationService;
import com.branovik.base.context.BaseContext;
import com.branovik.base.jwt.JwtAuthenticationRequest;
import com.branovik.base.model.CommonResult;
import com.branovik.base.util.StringUtil;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.fluent.Request;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class AuthenticationServiceImpl implements AuthenticationService {

    /** 账号的最新 token */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    /**
     * The delegating encoder picks the algorithm from the {id} prefix of each stored password,
     * such as {noop} or {bcrypt}.
     */
    private final PasswordEncoder passwordEncoder = PasswordEncoderFactories.createDelegatingPasswordEncoder();

    @Resource
    UserDetailsService userDetailsService;

    @Resource
    BaseContext baseContext;

    @Resource
    Environment environment;

    @Value("${jwt.secret}")
    private byte[] secret;

    /**
     * Token lifetime in seconds; tokenMap multiplies by 1000, so 3600 means one hour after issue.
     */
    @Value("${jwt.expiration}")
    private long expiration;

    /**
     * When true, only the most recently issued token of each account is accepted.
     */
    @Value("${jwt.single}")
    private boolean single;

    /**
     * Only together with single does signOut drop the account's token; with single alone a
     * signed-out token stays valid until it expires.
     */
    @Value("${jwt.stricky}")
    private boolean stricky;

    @Override
    public ResponseEntity<?> createAuthenticationToken(JwtAuthenticationRequest authenticationRequest) {
        // Unknown accounts fail here with BadCredentialsException before the password is checked.
        UserDetails user = loadUser(authenticationRequest.username());
        if (!passwordEncoder.matches(authenticationRequest.password(), user.getPassword())) {
            throw new BadCredentialsException("密码错误");
        }
        return ResponseEntity.ok(tokenMap(user.getUsername()));
    }

    @Override
    public ResponseEntity<?> refreshAndGetAuthenticationToken(HttpServletRequest request) {
        // Issues a fresh token for the caller's account; with single on this also retires the
        // token just presented.
        return ResponseEntity.ok(tokenMap(accountOf(request)));
    }

    @Override
    public ResponseEntity<?> ssoAuth(Optional<String> ticket, Optional<String> code, Optional<String> ssoMode, String service) {
        // An explicit ssoMode wins over the sso.mode property; only "cas" reads the ticket, and
        // any other mode, including none at all, takes the oauth path with the code.
        boolean cas = "cas".equals(ssoMode.orElse(environment.getProperty("sso.mode")));
        return ResponseEntity.ok(cas ? ssoLogin("cas", ticket, service) : ssoLogin("oauth", code, service));
    }

    @Override
    public ResponseEntity<?> ssoWeixin(Optional<String> code) {
        return ResponseEntity.ok(ssoLogin("weixin", code, null));
    }

    @Override
    public ResponseEntity<?> ssoWeixinPublic(Optional<String> code) {
        return ResponseEntity.ok(ssoLogin("weixinPublic", code, null));
    }

    @Override
    public ResponseEntity<?> ssoDingTalk(Optional<String> code) {
        return ResponseEntity.ok(ssoLogin("dingTalk", code, null));
    }

    @Override
    public CommonResult<?> ssoMiniprogram(Optional<String> code) {
        // The miniprogram and scan logins wrap the token map in a CommonResult, so clients find it
        // under value rather than at the top level.
        return new CommonResult<>(true, null, ssoLogin("miniprogram", code, null));
    }

    @Override
    public ResponseEntity<?> ssoFlyBook(Optional<String> code) {
        return ResponseEntity.ok(ssoLogin("flyBook", code, null));
    }

    @Override
    public CommonResult<?> scanLogin(Optional<String> code, Optional<String> type, String redirectUri) {
        // matches needs the whole string, so only these three exact, case-sensitive names pass;
        // weixinPublic or qq are rejected.
        String provider = type.filter(t -> t.matches("weixin|dingTalk|flyBook"))
                .orElseThrow(() -> new BadCredentialsException("不支持的扫码类型"));
        return new CommonResult<>(true, null, ssoLogin(provider, code, redirectUri));
    }

    @Override
    public void signOut(HttpServletRequest request) {
        // Resolved first, so an invalid or superseded token fails with 401 even when nothing is
        // removed.
        String account = accountOf(request);
        if (single && stricky) {
            tokens.remove(account);
        }
    }

    @Override
    public Map<String, Object> getSsoInfo() {
        // The defaults matter because Map.of rejects null values, so an unset property would
        // otherwise throw.
        return Map.of("enable", environment.getProperty("sso.enable", Boolean.class, false),
                "ssoMode", environment.getProperty("sso.mode", ""), "ssoUrl", environment.getProperty("sso.url", ""));
    }

    private Map<String, Object> ssoLogin(String provider, Optional<String> code, String extra) {
        // Empty and absent values both fail here, before any network call.
        String value = code.filter(StringUtil::isNotEmpty).orElseThrow(() -> new BadCredentialsException("缺少code或ticket"));
        // sso.<provider>.url must be set and is used as a format string: the first %s receives the
        // URL-encoded code and the second the encoded extra value, with null sent as empty.
        String url = String.format(environment.getProperty("sso." + provider + ".url"),
                URLEncoder.encode(value, StandardCharsets.UTF_8), URLEncoder.encode(extra == null ? "" : extra, StandardCharsets.UTF_8));
        try {
            String answer = Request.Get(url).execute().returnContent().asString();
            // The greedy (?s).* takes the last <cas:user> or "userid":" marker and keeps what
            // follows up to the next < or quote, so <cas:user>guest</cas:user> and
            // {"userid":"guest"} both give guest; a reply with neither marker is passed on whole
            // and normally fails as an unknown account.
            return tokenMap(loadUser(answer.replaceFirst("(?s).*(<cas:user>|\"userid\":\\s*\")([^<\"]*).*", "$2")).getUsername());
        } catch (IOException e) {
            // I/O failures are rethrown unchecked, so they are not answered with 401 the way
            // credential errors are.
            throw new UncheckedIOException(e);
        }
    }

    private UserDetails loadUser(String account) {
        try {
            return userDetailsService.loadUserByUsername(account);
        } catch (UsernameNotFoundException e) {
            // Converted so that a missing account is answered with 401, just like a wrong
            // password.
            throw new BadCredentialsException("账号不存在");
        }
    }

    private Map<String, Object> tokenMap(String account) {
        // The random id keeps two tokens for one account distinct even when they are issued within
        // the same second, which the equality check in accountOf relies on.
        String token = Jwts.builder().setId(UUID.randomUUID().toString()).setSubject(account)
                .setExpiration(new Date(System.currentTimeMillis() + expiration * 1000))
                .signWith(SignatureAlgorithm.HS512, secret).compact();
        if (single) {
            tokens.put(account, token);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("token", token);
        map.put("account", account);
        // The tenant comes from the request-scoped context and may be null; HashMap accepts that
        // where Map.of would not.
        map.put("tenantId", baseContext.getTempTenantId());
        return map;
    }

    private String accountOf(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        // A missing header becomes an empty string, which the parser rejects with
        // IllegalArgumentException.
        String token = header == null ? "" : header.replaceFirst("^Bearer ", "");
        try {
            String account = Jwts.parser().setSigningKey(secret).parseClaimsJws(token).getBody().getSubject();
            // With single on, a validly signed token is still refused unless it equals the stored
            // latest one; after signOut the entry is gone and get returns null.
            if (!single || token.equals(tokens.get(account))) {
                return account;
            }
        } catch (JwtException | IllegalArgumentException e) {
        }
        // A bad signature, expiry, malformed input and a superseded token all end here.
        throw new BadCredentialsException("token无效");
    }
}
