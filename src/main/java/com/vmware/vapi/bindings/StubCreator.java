package com.vmware.vapi.bindings;

/**
 * Creates stubs of service interfaces.
 */
public interface StubCreator {

    <T extends Service> T createStub(Class<T> vapiIface);

    /**
     * @param stubConfiguration what the stub calls with
     */
    <T extends Service> T createStub(Class<T> vapiIface, StubConfigurationBase stubConfiguration);
}
