/*
 * Response envelope with a success flag, an optional message and a payload, exposed through
 * getters that serialize as state, message and value.
 */
package com.branovik.base.model;

public class CommonResult<T> {

    private boolean state;
    private String message;
    private T value;

    public CommonResult(boolean state, String message, T value) {
        this.state = state;
        this.message = message;
        this.value = value;
    }

    public static CommonResult<String> ok() {
        return new CommonResult<>(true, null, null);
    }

    /**
     * Mutates this instance and returns it for chaining, as in CommonResult.ok().message(text).
     */
    public CommonResult<T> message(String message) {
        this.message = message;
        return this;
    }

    public boolean getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

    public T getValue() {
        return value;
    }
}
