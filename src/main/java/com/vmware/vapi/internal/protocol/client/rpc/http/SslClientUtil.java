/*
 * Builds a TLS SSLContext from an SSL configuration for the HTTP client. Key managers come from
 * the configured key store and alias, and none are set when any of these is missing. Trust
 * managers come from the default TrustManagerFactory over the configured trust store. When a CRL
 * cert store is configured, server certificates are checked for revocation against it before the
 * default trust check runs. A helper also strips brackets from IPv6 literal host names.
 */
package com.vmware.vapi.internal.protocol.client.rpc.http;

import com.vmware.vapi.client.exception.SslException;
import com.vmware.vapi.protocol.HttpConfiguration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.Validate;

public final class SslClientUtil {

    private SslClientUtil() {

    }

    /**
     * Create an SSLContext using the SSL configuration
     */
    public static SSLContext createSslContext(final HttpConfiguration.SslConfiguration sslConfig) {
        Validate.notNull(sslConfig);

        try {
            SSLContext sslCtx = SSLContext.getInstance("TLS"); //$NON-NLS-1$

            KeyManager[] keyManagers = createKeyManagers(sslConfig);

            String trustAlgorithm = TrustManagerFactory.getDefaultAlgorithm();

            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(trustAlgorithm);

            // Passing a null trust store makes the factory fall back to the JVM's default trust
            // store.
            trustFactory.init(sslConfig.getTrustStore());

            TrustManager[] trustManagers = trustFactory.getTrustManagers();
            // Each X509 trust manager found replaces the whole array with a single CRL-checking
            // wrapper, so the context ends up with only that wrapper and any other trust managers
            // are dropped.
            if (sslConfig.getCrlCertStore() != null) {
                for (TrustManager trustManager: trustManagers) {
                    if (trustManager instanceof X509TrustManager) {
                        final X509TrustManager defaultX509TrustManager = (X509TrustManager)trustManager;
                        trustManagers = new TrustManager[] {createCRLCheckingTrustManager(defaultX509TrustManager,
                                sslConfig.getCrlCertStore())};
                    }
                }
            }

            // Null key managers leave the provider's default key managers in use, and a null
            // SecureRandom uses the default source of randomness.
            sslCtx.init(keyManagers, trustManagers, null);

            return sslCtx;
        } catch (NoSuchAlgorithmException ex) {
            throw new SslException(ex);
        } catch (KeyStoreException ex) {
            throw new SslException(ex);
        } catch (KeyManagementException ex) {
            throw new SslException(ex);
        }
    }

    /**
     * Client checks and accepted issuers pass straight through to the default manager, while
     * server checks add a CRL pass first.
     */
    private static X509TrustManager createCRLCheckingTrustManager(final X509TrustManager defaultTrustManager, final CertStore crlCertStore) {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                defaultTrustManager.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                if (crlCertStore != null) {
                    try {
                        for (final X509Certificate cert: chain) {
                            final X509CRLSelector selector = new X509CRLSelector();
                            // Passes the certificate being checked to the cert store to help it
                            // find matching CRLs, and every CRL returned is then tested with
                            // isRevoked.
                            selector.setCertificateChecking(cert);
                            final Collection<? extends CRL> crls = crlCertStore.getCRLs(selector);
                            for (CRL crl: crls) {
                                // One revoked certificate anywhere in the chain, leaf or CA,
                                // rejects the whole chain.
                                if (crl.isRevoked(cert)) {
                                    throw new CertificateException("Server certificate revoked by the CRL");
                                }
                            }
                        }
                    } catch (CertStoreException e) {
                        // A failed store lookup also rejects the certificate instead of skipping
                        // the revocation check.
                        throw new CertificateException("Failed to validate certificate against" +
                                "CertStore CRL", e);
                    }
                }
                // Runs only after the CRL pass, so a revoked certificate fails even when its chain
                // would otherwise be trusted.
                defaultTrustManager.checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return defaultTrustManager.getAcceptedIssuers();
            }
        };
    }

    /**
     * Method to create the key managers from the configured key store.
     * The X509 key managers are wrapped so that the configured key alias
     * is used. Returns null if the key store, its configuration, password
     * or alias is missing.
     */
    protected static KeyManager[] createKeyManagers(HttpConfiguration.SslConfiguration sslConfig) {
        // Returning null here, not throwing, lets createSslContext go on with the default key
        // managers.
        if (sslConfig.getKeyStore() == null || sslConfig.getKeyStoreConfig() == null) {
            return null;
        } else {
            String password = sslConfig.getKeyStoreConfig().getKeyStorePassword();
            final String alias = sslConfig.getKeyStoreConfig().getKeyAlias();
            try {
                if (password == null) {
                    return null;
                }

                if (alias == null) {
                    return null;
                }
                final KeyManagerFactory keyMngrFactory = KeyManagerFactory
                        .getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The key store password is also used to unlock the private keys, so a key with a
                // different password fails here.
                keyMngrFactory.init(sslConfig.getKeyStore(), password.toCharArray());
                final KeyManager[] keyManagers = keyMngrFactory.getKeyManagers();
                // Wrap the X509KeyManager using KeyManagerWrapper
                for (int i = 0; i < keyManagers.length; i++) {
                    // Only X509 key managers are wrapped with the alias, and any others stay in
                    // the array unchanged.
                    if (keyManagers[i] instanceof X509KeyManager) {
                        keyManagers[i] = new KeyManagerWrapper(
                                (X509KeyManager) keyManagers[i], alias);
                    }
                }
                return keyManagers;
            } catch (Exception e) {
                throw new SslException("Unable to create KeyManagers", e);
            }
        }
    }

    /**
     * Helper method for hostnames specified in brackets (e.g., "[::]").
     * Only IP literals are handled; any other bracketed hostname is
     * returned unchanged.
     */
    static String stripHostnameBrackets(final String hostname) {
        // Both brackets must be present, so a null or unbracketed name such as "example.com" or
        // "[::1" is returned as is.
        if (hostname != null && hostname.startsWith("[") && hostname.endsWith("]")) {
            // this is a bracketed hostname.
            // Determine if an IPv6 literal is in the brackets, and if so, then
            // return the IPv6 literal without the brackets
            try {
                // if the hostname inside the brackets is a valid IPv6 literal,
                // then this should not throw an exception
                return InetAddress.getByName(hostname).getHostAddress();
            } catch (UnknownHostException e) {
                // A bracketed name that is not a valid IPv6 literal keeps its brackets.
                return hostname;
            }
        }

        // if we did not find brackets, return the hostname unchanged
        return hostname;
    }
}
