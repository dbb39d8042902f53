package com.vmware.vapi.core;

import java.util.Map;

/**
 * What travels with each call beside its input: application data and the security context.
 */
public final class ExecutionContext {
    private final ApplicationData applicationData;
    private final SecurityContext securityContext;

    /**
     * @param applicationData application data, may be null
     * @param securityContext security context, may be null
     */
    public ExecutionContext(ApplicationData applicationData, SecurityContext securityContext) {
        this.applicationData = applicationData;
        this.securityContext = securityContext;
    }

    public ApplicationData retrieveApplicationData() {
        return applicationData;
    }

    public SecurityContext retrieveSecurityContext() {
        return securityContext;
    }

    /**
     * Text properties of the application that made the call.
     */
    public static final class ApplicationData {
        private final Map<String, String> properties;

        public ApplicationData(Map<String, String> properties) {
            this.properties = properties;
        }

        public Map<String, String> getAllProperties() {
            return properties;
        }
    }

    /**
     * The properties that authenticate the caller.
     */
    public interface SecurityContext {

        Object getProperty(String key);

        Map<String, Object> getAllProperties();
    }
}
