/*
 * Turns any AuthenticationException thrown by a controller, including BadCredentialsException,
 * into HTTP 401 with a CommonResult whose state is false and whose message is the exception's
 * message; other exceptions are not handled here.
 */
package com.branovik.base.exception;

import com.branovik.base.model.CommonResult;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class AuthExceptionHandler {

    @ExceptionHandler(AuthenticationException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    public CommonResult<String> handle(AuthenticationException e) {
        return new CommonResult<>(false, e.getMessage(), null);
    }
}
