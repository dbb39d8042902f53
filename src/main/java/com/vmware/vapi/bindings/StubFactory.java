/*
 * Creates stubs by reflection. For a service interface it loads the class named like the interface
 * plus "Stub", using the interface's class loader, and calls that class's three-argument
 * constructor with this factory's provider, its converter and the given configuration. All stubs
 * made by one factory share that provider and converter.
 */
package com.vmware.vapi.bindings;

import com.vmware.vapi.client.exception.BindingsException;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.internal.bindings.TypeConverter;

/**
 * Makes stubs that call a provider.
 */
public final class StubFactory {
    private final ApiProvider provider;
    private final TypeConverter converter;

    public StubFactory(ApiProvider provider, TypeConverter converter) {
        this.provider = provider;
        this.converter = converter;
    }

    /**
     * @return an instance of the stub class named {@code <interface>Stub} beside the interface
     */
    public <T extends Service> T createStub(Class<T> vapiIface, StubConfigurationBase config) {
        // For example, introspection.Operation gives introspection.OperationStub.
        String stubName = vapiIface.getName() + "Stub";
        try {
            Class<?> stubClass = Class.forName(stubName, true, vapiIface.getClassLoader());
            return vapiIface.cast(stubClass.getConstructor(ApiProvider.class, TypeConverter.class,
                    StubConfigurationBase.class).newInstance(provider, converter, config));
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, such as a missing class or constructor, ends as a
            // BindingsException; the cause appears only in the message text.
            throw new BindingsException("Cannot create the stub " + stubName + ": " + e);
        }
    }
}
