/*
 * Holds one mutable security context. It is null until setSecurityContext is called, and
 * getSecurityContext returns whatever value was set last.
 */
package com.vmware.vapi.bindings;

import com.vmware.vapi.core.ExecutionContext.SecurityContext;

/**
 * A stub configuration with a settable security context.
 */
public class StubConfiguration extends StubConfigurationBase {
    private SecurityContext securityContext;

    @Override
    public SecurityContext getSecurityContext() {
        return securityContext;
    }

    public void setSecurityContext(SecurityContext securityContext) {
        this.securityContext = securityContext;
    }
}
