package com.vmware.vapi.protocol;

import java.security.KeyStore;
import java.security.cert.CertStore;

/**
 * Immutable settings of the HTTP transport of a client, made with a {@link Builder}.
 */
public final class HttpConfiguration {

    /**
     * The HTTP library that the client uses.
     */
    public enum LibraryType {
        APACHE_HTTP_CLIENT, APACHE_HTTP_ASYNC_CLIENT
    }

    private final LibraryType libraryType;
    private final SslConfiguration sslConfiguration;
    private final int maxConnections;
    private final long keepAlivePeriod;
    private final int soTimeout;
    private final int connectTimeout;

    private HttpConfiguration(Builder builder) {
        this.libraryType = builder.libraryType;
        this.sslConfiguration = builder.sslConfiguration;
        this.maxConnections = builder.maxConnections;
        this.keepAlivePeriod = builder.keepAlivePeriod;
        this.soTimeout = builder.soTimeout;
        this.connectTimeout = builder.connectTimeout;
    }

    public LibraryType getLibraryType() {
        return libraryType;
    }

    /**
     * @return the TLS settings, or null for plain HTTP
     */
    public SslConfiguration getSslConfiguration() {
        return sslConfiguration;
    }

    /**
     * @return the most connections open at once, in all and to one server
     */
    public int getMaxConnections() {
        return maxConnections;
    }

    /**
     * @return how long an idle connection is kept for reuse, in milliseconds
     */
    public long getKeepAlivePeriod() {
        return keepAlivePeriod;
    }

    /**
     * @return how long to wait for data from the server, in milliseconds; 0 waits for ever
     */
    public int getSoTimeout() {
        return soTimeout;
    }

    /**
     * @return how long to wait for a connection, in milliseconds; 0 waits for ever
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Makes HTTP configurations; unset settings keep their defaults.
     */
    public static final class Builder {
        private LibraryType libraryType = LibraryType.APACHE_HTTP_CLIENT;
        private SslConfiguration sslConfiguration;
        private int maxConnections = 20;
        private long keepAlivePeriod = 60000;
        private int soTimeout = 300000;
        private int connectTimeout = 30000;

        public Builder setLibraryType(LibraryType libraryType) {
            this.libraryType = libraryType;
            return this;
        }

        public Builder setSslConfiguration(SslConfiguration sslConfiguration) {
            this.sslConfiguration = sslConfiguration;
            return this;
        }

        public Builder setMaxConnections(int maxConnections) {
            this.maxConnections = maxConnections;
            return this;
        }

        public Builder setKeepAlivePeriod(long keepAlivePeriod) {
            this.keepAlivePeriod = keepAlivePeriod;
            return this;
        }

        public Builder setSoTimeout(int soTimeout) {
            this.soTimeout = soTimeout;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public HttpConfiguration getConfig() {
            return new HttpConfiguration(this);
        }
    }

    /**
     * Immutable TLS settings, made with a {@link Builder}.
     */
    public static final class SslConfiguration {
        private final KeyStore keyStore;
        private final KeyStoreConfig keyStoreConfig;
        private final KeyStore trustStore;
        private final CertStore crlCertStore;

        private SslConfiguration(Builder builder) {
            this.keyStore = builder.keyStore;
            this.keyStoreConfig = builder.keyStoreConfig;
            this.trustStore = builder.trustStore;
            this.crlCertStore = builder.crlCertStore;
        }

        /**
         * @return the store of the client's key, or null when the client presents none
         */
        public KeyStore getKeyStore() {
            return keyStore;
        }

        public KeyStoreConfig getKeyStoreConfig() {
            return keyStoreConfig;
        }

        /**
         * @return the certificates that the client trusts, or null for the platform's
         */
        public KeyStore getTrustStore() {
            return trustStore;
        }

        /**
         * @return the CRLs that server certificates are checked against, or null
         */
        public CertStore getCrlCertStore() {
            return crlCertStore;
        }

        /**
         * Makes TLS settings.
         */
        public static final class Builder {
            private KeyStore keyStore;
            private KeyStoreConfig keyStoreConfig;
            private KeyStore trustStore;
            private CertStore crlCertStore;

            public Builder setKeyStore(KeyStore keyStore) {
                this.keyStore = keyStore;
                return this;
            }

            public Builder setKeyStoreConfig(KeyStoreConfig keyStoreConfig) {
                this.keyStoreConfig = keyStoreConfig;
                return this;
            }

            public Builder setTrustStore(KeyStore trustStore) {
                this.trustStore = trustStore;
                return this;
            }

            public Builder setCrlCertStore(CertStore crlCertStore) {
                this.crlCertStore = crlCertStore;
                return this;
            }

            public SslConfiguration getConfig() {
                return new SslConfiguration(this);
            }
        }
    }

    /**
     * Which key of the key store the client presents, and the password of the store and key; made
     * with a {@link Builder}.
     */
    public static final class KeyStoreConfig {
        private final String keyAlias;
        private final String keyStorePassword;

        private KeyStoreConfig(Builder builder) {
            this.keyAlias = builder.keyAlias;
            this.keyStorePassword = builder.keyStorePassword;
        }

        public String getKeyAlias() {
            return keyAlias;
        }

        public String getKeyStorePassword() {
            return keyStorePassword;
        }

        /**
         * Makes key store settings.
         */
        public static final class Builder {
            private String keyAlias;
            private String keyStorePassword;

            public Builder setKeyAlias(String keyAlias) {
                this.keyAlias = keyAlias;
                return this;
            }

            public Builder setKeyStorePassword(String keyStorePassword) {
                this.keyStorePassword = keyStorePassword;
                return this;
            }

            public KeyStoreConfig getConfig() {
                return new KeyStoreConfig(this);
            }
        }
    }
}
