package com.vmware.vapi.bindings;

/**
 * Marks the client interface of a service.
 */
public interface Service {
}
