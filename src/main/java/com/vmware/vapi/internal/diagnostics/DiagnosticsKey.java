package com.vmware.vapi.internal.diagnostics;

/**
 * Names a component and the diagnostic keys it reports.
 */
public final class DiagnosticsKey {
    private final String name;
    private final String[] keys;

    public DiagnosticsKey(String name, String[] keys) {
        this.name = name;
        this.keys = keys;
    }
}
