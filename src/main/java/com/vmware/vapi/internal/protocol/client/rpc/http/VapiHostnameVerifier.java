/*
 * Adapts a host name verifier to IPv6 literal hosts. Each overload removes the surrounding
 * brackets through SslClientUtil before handing the host to the wrapped verifier, which does all
 * the matching. For example, the URL host [::1] is checked as ::1.
 */
package com.vmware.vapi.internal.protocol.client.rpc.http;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Checks host names with another verifier, after taking the brackets off an IPv6 literal.
 */
@SuppressWarnings("deprecation")
public final class VapiHostnameVerifier implements X509HostnameVerifier {
    /**
     * Decides every check; this class only rewrites the host it is given.
     */
    private final X509HostnameVerifier delegate;

    public VapiHostnameVerifier(X509HostnameVerifier delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        return delegate.verify(SslClientUtil.stripHostnameBrackets(host), session);
    }

    @Override
    public void verify(String host, SSLSocket ssl) throws IOException {
        delegate.verify(SslClientUtil.stripHostnameBrackets(host), ssl);
    }

    @Override
    public void verify(String host, X509Certificate cert) throws SSLException {
        delegate.verify(SslClientUtil.stripHostnameBrackets(host), cert);
    }

    @Override
    public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
        delegate.verify(SslClientUtil.stripHostnameBrackets(host), cns, subjectAlts);
    }
}
