/*
 * Assembles a blocking HTTP client from an HttpConfiguration. It builds a socket registry (plain
 * HTTP always, HTTPS only with TLS settings) and a pooling connection manager sized, kept alive
 * and timed out from the configuration. A ConnectionMonitor thread periodically closes the pool's
 * expired connections. The pool's shutdown is overridden to interrupt that thread, so shutting
 * down the pool also ends the monitor.
 */
package com.vmware.vapi.internal.protocol.client.rpc.http;

import com.vmware.vapi.protocol.HttpConfiguration;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Builds the blocking Apache HTTP client of a configuration.
 */
public final class ApacheBioHttpClientBuilder {

    /**
     * @return a client with a pool of the configured size, keep-alive and timeouts, HTTPS when the
     *         configuration has TLS settings, and a connection monitor that runs until the client
     *         is closed
     */
    @SuppressWarnings("deprecation")
    public CloseableHttpClient buildAndConfigure(final HttpConfiguration httpConfig) {
        RegistryBuilder<ConnectionSocketFactory> sockets = RegistryBuilder
                .<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory());
        // Without TLS settings no "https" scheme is registered, so an HTTPS URL finds no socket
        // factory.
        if (httpConfig.getSslConfiguration() != null) {
            // Host names are matched strictly, after VapiHostnameVerifier removes IPv6 brackets.
            sockets.register("https", new SSLConnectionSocketFactory(
                    SslClientUtil.createSslContext(httpConfig.getSslConfiguration()),
                    new VapiHostnameVerifier(SSLConnectionSocketFactory.STRICT_HOSTNAME_VERIFIER)));
        }
        final ConnectionMonitor monitor = new ConnectionMonitor();
        PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager(
                sockets.build()) {
            @Override
            public void shutdown() {
                // Interrupting first stops the monitor from waking after shutdown and cleaning a
                // pool that is already closed.
                monitor.interrupt();
                super.shutdown();
            }
        };
        pool.setMaxTotal(httpConfig.getMaxConnections());
        // The per-route limit equals the total, so a client that talks to a single host can use
        // the whole pool.
        pool.setDefaultMaxPerRoute(httpConfig.getMaxConnections());
        // Sets the pool on the cleaner and then starts the thread, which must happen only after
        // the pool exists.
        monitor.register(pool);
        return HttpClients.custom()
                .setConnectionManager(pool)
                .setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
                    @Override
                    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                        // Every response gets the same configured keep-alive, whatever the
                        // server's headers say.
                        return httpConfig.getKeepAlivePeriod();
                    }
                })
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setSocketTimeout(httpConfig.getSoTimeout())
                        .setConnectTimeout(httpConfig.getConnectTimeout())
                        .build())
                .build();
    }
}
