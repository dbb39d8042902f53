package com.vmware.vapi.internal.protocol.common.json;

/**
 * The params of an invoke request.
 */
public interface JsonInvokeParams {
}
