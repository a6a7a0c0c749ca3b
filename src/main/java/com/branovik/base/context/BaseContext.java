/*
 * Spring creates one instance per HTTP request and injects a proxy into singletons, so each
 * request sees its own tenant id, which is null until set.
 */
package com.branovik.base.context;

import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

/** 当前请求的上下文 */
@Component
@RequestScope
public class BaseContext {

    private String tempTenantId;

    public String getTempTenantId() {
        return tempTenantId;
    }

    public void setTempTenantId(String tempTenantId) {
        this.tempTenantId = tempTenantId;
    }
}
