package com.vmware.vapi.internal.security;

import com.vmware.vapi.core.ExecutionContext.SecurityContext;

import java.util.Map;

/**
 * Helpers for security contexts.
 */
public final class SecurityUtil {

    private SecurityUtil() {
    }

    /**
     * @return a security context over the given properties
     */
    public static SecurityContext createDefaultSecurityContext(final Map<String, Object> properties) {
        return new SecurityContext() {
            @Override
            public Object getProperty(String key) {
                return properties.get(key);
            }

            @Override
            public Map<String, Object> getAllProperties() {
                return properties;
            }
        };
    }
}
