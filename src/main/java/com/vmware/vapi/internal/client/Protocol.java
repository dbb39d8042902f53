package com.vmware.vapi.internal.client;

import com.vmware.vapi.bindings.StubConfigurationBase;
import com.vmware.vapi.internal.bindings.TypeConverter;

/**
 * A client protocol: how stubs reach a server.
 */
public interface Protocol {

    /**
     * How many providers a client of the protocol needs.
     */
    enum ApiProviderCardinality {
        /** One provider for all stubs. */
        SINGLE,
        /** One provider for each service interface. */
        PER_INTERFACE
    }

    TypeConverter getTypeConverter(StubConfigurationBase stubConfig);

    ApiProviderCardinality getApiProviderCardinality();

    /**
     * @param config holds the registered "apache.bio.http.client"
     */
    ProtocolConnection getProtocolConnection(String url, Configuration config);
}
