package com.vmware.vapi.bindings;

import com.vmware.vapi.core.ExecutionContext.SecurityContext;

/**
 * What a stub makes its calls with.
 */
public abstract class StubConfigurationBase {

    /**
     * @return the security context sent with each call, or null
     */
    public abstract SecurityContext getSecurityContext();
}
