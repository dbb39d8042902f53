/*
 * Wraps an X509KeyManager so that TLS client authentication always offers one configured alias,
 * whatever key types or issuers the server asks for. Every other lookup is passed to the wrapped
 * manager unchanged, including the chain and private key for that alias.
 */
package com.vmware.vapi.internal.protocol.client.rpc.http;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Presents the key with the configured alias for client authentication; the rest is delegated.
 */
public final class KeyManagerWrapper implements X509KeyManager {
    private final X509KeyManager delegate;
    private final String alias;

    public KeyManagerWrapper(X509KeyManager delegate, String alias) {
        this.delegate = delegate;
        this.alias = alias;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        // Key types, issuers and socket are ignored, so the alias must name a key that the
        // delegate holds.
        return alias;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return delegate.getClientAliases(keyType, issuers);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return delegate.getServerAliases(keyType, issuers);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        // Server-side alias selection stays with the delegate.
        return delegate.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public X509Certificate[] getCertificateChain(String keyAlias) {
        return delegate.getCertificateChain(keyAlias);
    }

    @Override
    public PrivateKey getPrivateKey(String keyAlias) {
        return delegate.getPrivateKey(keyAlias);
    }
}
