/*
 * Sends JSON request bodies as HTTP POSTs to one fixed URI through an Apache HTTP client and hands
 * each response body, whole or split into frames, to a caller-supplied callback. The client is
 * either passed in or built from an HttpConfiguration. A built client gets a pooled connection
 * manager, a fixed keep-alive period, a socket factory chosen by the SSL settings, and a daemon
 * thread that closes expired pooled connections. For each request, send checks for abort, runs
 * invoke to execute the POST, then runs handleContent to deliver the body, and any exception ends
 * in the callback's failed method. close stops the monitor thread and shuts down the connection
 * manager.
 */
package com.vmware.vapi.internal.protocol.client.rpc.http;

import com.vmware.vapi.internal.core.abort.AbortHandle;
import com.vmware.vapi.internal.protocol.client.rpc.CorrelatingClient;
import com.vmware.vapi.internal.protocol.common.Util;
import com.vmware.vapi.internal.protocol.common.http.ApacheHttpClientExceptionTranslator;
import com.vmware.vapi.internal.protocol.common.http.BinaryInput;
import com.vmware.vapi.internal.protocol.common.http.FrameDeserializer;
import com.vmware.vapi.internal.protocol.common.http.impl.ChunkedTransferEncodingFrameDeserializer;
import com.vmware.vapi.internal.protocol.common.http.impl.InputStreamBinaryInput;
import com.vmware.vapi.internal.util.io.IoUtil;
import com.vmware.vapi.protocol.HttpConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.Validate;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpClient implements CorrelatingClient {

    private final static String HTTP_SCHEME = "http";

    private final static String HTTPS_SCHEME = "https";

    private static Logger logger = LoggerFactory.getLogger(HttpClient.class);

    /**
     * Target of every POST, also parsed in createSchemeRegistry to find the port for a built
     * client.
     */
    private final String uri;
    
    private final org.apache.http.client.HttpClient httpClient;

    /**
     * Set only when the client is built from a configuration, so it stays null with a supplied
     * Apache client and close has to check it.
     */
    private ConnectionMonitor connectionMonitor;

    /**
     * Use the default HTTP configuration
     * @param uri The URI to send HTTP requests to, must not be null
     */
    public HttpClient(String uri) {
        this(uri, new HttpConfiguration.Builder().getConfig());
    }

    /**
     * @param uri The URI to send HTTP requests to, must not be null
     * @param httpConfig The HTTP protocol configuration, must not be null
     */
    public HttpClient(String uri, final HttpConfiguration httpConfig) {
        Validate.notNull(uri);
        Validate.notNull(httpConfig);

        this.uri = uri;

        // createDefaultHttpClient reads this.uri through createSchemeRegistry, so the uri field
        // must be assigned before this call.
        this.httpClient = createDefaultHttpClient(httpConfig);
    }

    /**
     * @param uri The URI to which the underlying Http client sends HTTP requests, must not be null.
     * @param apacheHttpClient The HTTP client, must not be null
     */
    public HttpClient(String uri, final org.apache.http.client.HttpClient apacheHttpClient) {
        Validate.notNull(uri);
        Validate.notNull(apacheHttpClient);

        this.uri = uri;

        // The supplied client is used as is, and close will still shut down its connection
        // manager.
        this.httpClient = apacheHttpClient;
    }

    private org.apache.http.client.HttpClient createDefaultHttpClient(final HttpConfiguration httpConfig) {

        assert (httpConfig != null);

        SchemeRegistry schemeRegistry = createSchemeRegistry(httpConfig.getSslConfiguration());
        PoolingClientConnectionManager connManager = new PoolingClientConnectionManager(schemeRegistry);
        // Every POST goes to the same URI, so a built client has one route and the per-route limit
        // can equal the total limit.
        connManager.setMaxTotal(httpConfig.getMaxConnections());
        connManager.setDefaultMaxPerRoute(httpConfig.getMaxConnections());
        DefaultHttpClient defaultHttpClient = new DefaultHttpClient(connManager, ApacheHttpUtil.createHttpParams(httpConfig));

        // This strategy takes precedence over the one set in HttpParams.
        defaultHttpClient.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
            @Override
            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                // Ignores the response and any Keep-Alive header it carries, so every pooled
                // connection is kept for the configured period.
                return httpConfig.getKeepAlivePeriod();
            }
        });

        // Started here so expired connections are purged in the background for as long as the
        // client lives, until close interrupts it.
        connectionMonitor = new ConnectionMonitor(connManager);
        connectionMonitor.start();

        return defaultHttpClient;
    }

    private SchemeRegistry createSchemeRegistry(final HttpConfiguration.SslConfiguration sslConfig) {

        SchemeRegistry scheme = new SchemeRegistry();

        try {

            URL connUri = new URL(uri);

            // The scheme name follows whether SSL is configured, not the protocol written in the
            // URL.
            String httpScheme = (sslConfig == null ? HTTP_SCHEME : HTTPS_SCHEME);

            Scheme schemeObj = new Scheme(httpScheme,
                    connUri.getPort() == -1 ? connUri.getDefaultPort() : connUri.getPort(),
                    createSocketFactory(sslConfig));

            scheme.register(schemeObj);

        } catch (MalformedURLException ex) {
            logger.error("Exception while trying to parse URL",ex);
            // A malformed uri makes construction fail with an unchecked exception.
            throw new RuntimeException(ex);
        }

        return scheme;
    }

    private SchemeSocketFactory createSocketFactory(HttpConfiguration.SslConfiguration config) {

        if (config == null) {
            return new PlainSocketFactory();
        }

        // The SSLContext built from the configuration supplies keys and trust, and host names go
        // through strict verification wrapped in VapiHostnameVerifier.
        return new SSLSocketFactory(SslClientUtil.createSslContext(config),
                                    new VapiHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER));
    }

    // Returns null if the request was aborted before it was executed.
    @SuppressWarnings("boxing")
    private HttpEntity invoke(InputStream request, 
                              int requestLength, 
                              final AbortHandle abortHandle, 
                              final CorrelatingClient.ResponseCallback cb) throws IOException {
        final String requestContentType = "application/json";
        HttpPost post = new HttpPost(uri);
        // A length of -1 tells Apache the length is unknown, so the body is streamed without a
        // fixed Content-Length.
        post.setEntity(new InputStreamEntity(request,requestLength));
        post.setHeader("Content-Type", requestContentType);
        // Both framed and plain JSON responses are accepted, and handleContent picks the reader
        // from the returned Content-Type.
        post.setHeader("Accept", "application/vnd.vmware.vapi.framed," + requestContentType); 
        logger.debug("Value of uri is:" + uri);
        // Checked again because an abort can arrive after send's own check, and the abort handle
        // is tied to this post only when the request is still live.
        if (!Util.checkRequestAborted(abortHandle, cb)) { 
           Util.registerAbortListener(cb, post, abortHandle);
           //if there is an error in the call flow, it should be caught and useful information thrown back
           HttpResponse response = httpClient.execute(post);
           // Any exception thrown here reaches send's catch block, which reports it through
           // cb.failed.
           ApacheHttpUtil.validateHttpResponse(response, requestContentType);
           return response.getEntity();
        } else {
            return null;
        }
    }

    @Override
    public void send(InputStream request, int requestLength, AbortHandle abortHandle,
                     CorrelatingClient.ResponseCallback cb) {
        Validate.notNull(request);
        // -1 is allowed as the unknown-length value, and 0 or more is an exact length.
        Validate.isTrue(requestLength >=  -1); //should have one of the Apache API constant or a valid value
        Validate.notNull(cb);
        if (Util.checkRequestAborted(abortHandle, cb)) {
            return;
        }
        try {
            HttpEntity httpResponse = invoke(request,requestLength,abortHandle,cb);
            if (httpResponse == null) {
                return; //This means the request was aborted, which we already notified.
            }
            // Stays null when the response has no Content-Type header, which makes handleContent
            // read the body as one block.
            String contentType = null;
            if (httpResponse.getContentType() != null) {
                contentType = httpResponse.getContentType().getValue();
            }
            InputStream inp = httpResponse.getContent();
            try {
                handleContent(contentType, inp, cb);
            } finally {
                // The response stream is closed even when the callback throws, so the connection
                // can go back to the pool.
                IoUtil.silentClose(inp);
            }
        } catch (Exception ex) {
            // Every failure, including I/O errors while reading frames, is translated with the
            // abort handle and reported through cb.failed instead of being thrown.
            cb.failed(ApacheHttpClientExceptionTranslator.translate(ex,abortHandle));
        }
    }

    //Handles the content according to its content type
    private void handleContent(String contentType, InputStream content, CorrelatingClient.ResponseCallback cb) throws IOException {
        // A prefix match still accepts the framed type when parameters follow it.
        if (contentType != null && contentType.startsWith("application/vnd.vmware.vapi.framed")) {
            FrameDeserializer frameDeserializer = new ChunkedTransferEncodingFrameDeserializer();
            BinaryInput input = new InputStreamBinaryInput(content);
            byte[] frame;
            // readFrame returns null at end of stream, and each frame reaches the callback as its
            // own stream, so cb.received can run many times for one request.
            while((frame = frameDeserializer.readFrame(input)) != null) {
                cb.received(new ByteArrayInputStream(frame));
            }
        } else {
            // Without framing, the whole body is buffered in memory and delivered in a single
            // received call.
            byte[] frame = IoUtil.readAll(content);
            cb.received(new ByteArrayInputStream(frame));
        }
    }

    /*
     * Explicitly shutdown the Apache HTTP client connection manager to allow
     * the Java VM to shutdown
     */
    @Override
    public void close() {
        if (connectionMonitor !=null) {
            // The interrupt wakes the monitor from its sleep and ends its loop.
            connectionMonitor.interrupt();
        }
        httpClient.getConnectionManager().shutdown();
    }

    private final static class ConnectionMonitor extends Thread {

        private static final String THREAD_NAME = "vAPI-client-connection-monitor-%d";

        /**
         * Shared by all instances, so each monitor thread gets a distinct name ending in 0, 1, 2
         * and so on.
         */
        private static final AtomicInteger threadCount = new AtomicInteger();

        private final PoolingClientConnectionManager connManager;

        private ConnectionMonitor(final PoolingClientConnectionManager connManager) {
            super(String.format(THREAD_NAME, threadCount.getAndIncrement()));

            assert (connManager != null);

            this.connManager = connManager;

            // Daemon, so the monitor never keeps the JVM running if close is never called.
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                while (!isInterrupted()) {
                    // A cleanup pass runs every 10 seconds. An interrupt during sleep throws
                    // InterruptedException, and one that arrives between sleeps is caught by the
                    // loop check.
                    sleep(1000 * 10);
                    connManager.closeExpiredConnections();
                }
            } catch (InterruptedException e) {
                logger.debug("Interrupted, no more connection pool cleanups will be performed.");
            }
        }
    }
}
