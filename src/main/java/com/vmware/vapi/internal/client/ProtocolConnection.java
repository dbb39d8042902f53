package com.vmware.vapi.internal.client;

import com.vmware.vapi.core.ApiProvider;

/**
 * A connection of a protocol to a server.
 */
public interface ProtocolConnection {

    /**
     * @return the provider that sends calls over this connection
     */
    ApiProvider getApiProvider();
}
