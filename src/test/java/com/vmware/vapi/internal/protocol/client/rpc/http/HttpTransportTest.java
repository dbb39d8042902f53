package com.vmware.vapi.internal.protocol.client.rpc.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.vapi.internal.core.abort.AbortHandle;
import com.vmware.vapi.internal.protocol.client.rpc.CorrelatingClient;
import com.vmware.vapi.internal.protocol.common.http.impl.ChunkedTransferEncodingFrameDeserializer;
import com.vmware.vapi.internal.protocol.common.http.impl.InputStreamBinaryInput;
import com.vmware.vapi.internal.util.io.IoUtil;
import com.vmware.vapi.protocol.HttpConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Test;

public class HttpTransportTest {
    /**
     * Gains one permit for each /slow request that reaches the handler; awaitSlowRequest takes one
     * permit per call, so every /slow request sent must be awaited once or a later wait returns
     * early.
     */
    private final Semaphore slowRequestsArrived = new Semaphore(0);
    /**
     * A single latch: once counted down, every later /slow request, in this test too, returns at
     * once instead of blocking.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    /**
     * One entry per request in arrival order, formed as "Content-Type;Accept"; a missing header
     * appears as the text null because string concatenation turns a null reference into "null".
     */
    private final List<String> requestHeaders = new ArrayList<String>();
    private HttpServer server;
    private String base;

    /** Records what a callback is told. */
    static final class Recorder implements CorrelatingClient.ResponseCallback {
        /**
         * Each frame is read to its end and decoded as UTF-8, so a frame's text can be compared
         * directly with the expected string.
         */
        final List<String> frames = new ArrayList<String>();
        final List<RuntimeException> failures = new ArrayList<RuntimeException>();

        @Override
        public void received(InputStream frame) {
            try {
                // received declares no checked exception, so a read failure is rethrown unchecked.
                frames.add(new String(IoUtil.readAll(frame), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void failed(RuntimeException error) {
            failures.add(error);
        }

        /**
         * Asserts the client reported exactly one failure and never delivered a frame, which is
         * how the tests check that an error reaches the callback once and alone.
         */
        RuntimeException onlyFailure() {
            assertEquals(Collections.emptyList(), frames);
            assertEquals(1, failures.size());
            return failures.get(0);
        }
    }

    private void start(HttpServer httpServer, String scheme) {
        server = httpServer;
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // The request body is read up front and becomes the default reply, so any path not
                // matched below, such as /json, echoes the posted JSON back.
                byte[] body = IoUtil.readAll(exchange.getRequestBody());
                // getFirst returns null for an absent header.
                requestHeaders.add(exchange.getRequestHeaders().getFirst("Content-Type") + ";"
                        + exchange.getRequestHeaders().getFirst("Accept"));
                String type = "application/json";
                if (path.equals("/framed")) {
                    type = "application/vnd.vmware.vapi.framed";
                    // Two chunks of sizes 3 and 2 followed by the zero-size terminator; the client
                    // is expected to pass them on as the frames "abc" and "de".
                    body = "3\r\nabc\r\n2\r\nde\r\n0\r\n\r\n".getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/port")) {
                    // Replies with the client's source port, so two replies with equal ports mean
                    // the same connection was reused.
                    body = String.valueOf(exchange.getRemoteAddress().getPort()).getBytes();
                } else if (path.equals("/empty")) {
                    body = new byte[0];
                } else if (path.equals("/slow")) {
                    // The permit is released before blocking so the test knows the server is
                    // holding this request before it aborts or times out.
                    slowRequestsArrived.release();
                    await(releaseSlow);
                }
                exchange.getResponseHeaders().set("Content-Type", type);
                // /error answers 500, /empty answers 204 and every other path answers 200, always
                // with the body length chosen above.
                exchange.sendResponseHeaders(path.equals("/error") ? 500
                        : path.equals("/empty") ? 204 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        // A cached pool serves each exchange on its own thread, so a handler blocked on /slow does
        // not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Port 0 asks the OS for a free port, so the real port is read back from the server to
        // build base.
        base = scheme + "://127.0.0.1:" + server.getAddress().getPort();
    }

    private void startHttp() throws IOException {
        start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
    }

    @After
    public void stop() {
        // Opening the latch first lets any handler still blocked on /slow return, and stop(0) does
        // not wait for running exchanges.
        releaseSlow.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    static void await(CountDownLatch latch) {
        try {
            // The ten-second limit turns a stuck wait into a test failure instead of a hang.
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private void awaitSlowRequest() throws InterruptedException {
        assertTrue(slowRequestsArrived.tryAcquire(10, TimeUnit.SECONDS));
    }

    /**
     * Posts the 7-byte body {"a":1}; callers read the returned recorder straight away, so they
     * rely on send having told the callback before it returns.
     */
    static Recorder send(CorrelatingClient client, AbortHandle abortHandle) {
        byte[] body = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
        Recorder recorder = new Recorder();
        client.send(new ByteArrayInputStream(body), body.length, abortHandle, recorder);
        return recorder;
    }

    private static String get(CloseableHttpClient client, String url) throws IOException {
        return EntityUtils.toString(client.execute(new HttpGet(url)).getEntity());
    }

    @Test
    public void postsAndHandsOnFrames() throws Exception {
        startHttp();
        HttpConfiguration config = new HttpConfiguration.Builder().getConfig();
        // The same round trip is checked for a client with its default internal Apache client and
        // for one built from the default HttpConfiguration.
        for (HttpClient client : new HttpClient[] {new HttpClient(base + "/json"),
                new HttpClient(base + "/json", new ApacheBioHttpClientBuilder().buildAndConfigure(config))}) {
            assertEquals(Collections.singletonList("{\"a\":1}"), send(client, null).frames);
            client.close();
        }
        // The first request carried JSON and accepted the framed media type ahead of plain JSON.
        assertEquals("application/json;application/vnd.vmware.vapi.framed,application/json",
                requestHeaders.get(0));
        HttpClient framed = new HttpClient(base + "/framed");
        // The chunked reply is split into one frame per chunk.
        assertEquals(java.util.Arrays.asList("abc", "de"), send(framed, new AbortHandle()).frames);
        framed.close();
    }

    @Test
    public void failuresReachTheCallbackOnce() throws Exception {
        startHttp();
        HttpClient failing = new HttpClient(base + "/error");
        // A 500 status becomes one failure whose message names the status.
        assertTrue(send(failing, null).onlyFailure().getMessage().contains("500"));
        failing.close();
        HttpClient empty = new HttpClient(base + "/empty");
        // A 204 reply is treated as a failure as well, since it carries no body to hand on.
        assertTrue(send(empty, null).onlyFailure().getMessage().contains("204"));
        empty.close();
        // Creating and closing a client that never sends must not throw.
        new HttpClient("http://localhost/api").close();

        // Binding port 0 and closing it at once yields a local port with, most likely, no
        // listener, so the connection is refused.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        socket.close();
        HttpClient refused = new HttpClient("http://127.0.0.1:" + socket.getLocalPort() + "/");
        assertTrue(send(refused, null).onlyFailure().getMessage().contains("refused"));
        refused.close();

        final HttpClient slow = new HttpClient(base + "/slow");
        AbortHandle before = new AbortHandle();
        // A handle aborted before sending makes the send fail with CancellationException.
        before.abort();
        assertTrue(send(slow, before).onlyFailure() instanceof CancellationException);
        final AbortHandle during = new AbortHandle();
        final Recorder[] recorder = new Recorder[1];
        // A separate thread sends because send blocks while the server holds the /slow request.
        Thread sender = new Thread() {
            @Override
            public void run() {
                recorder[0] = send(slow, during);
            }
        };
        sender.start();
        // Aborting only after the server holds the request checks cancellation of a request
        // already in flight.
        awaitSlowRequest();
        during.abort();
        sender.join(10000);
        assertTrue(recorder[0].onlyFailure() instanceof CancellationException);
        slow.close();
    }

    @Test
    public void malformedFramesAreRefused() {
        // Inputs, in order: non-hex size, too little data, a wrong byte after the data, a bare LF
        // after the size, and a size line with no line end; fail throws AssertionError, which is
        // not an IOException and so escapes the catch.
        for (String framed : new String[] {"zz\r\nab\r\n", "3\r\nab", "3\r\nabcX", "2\nab\r\n", "2"}) {
            try {
                new ChunkedTransferEncodingFrameDeserializer().readFrame(new InputStreamBinaryInput(
                        new ByteArrayInputStream(framed.getBytes(StandardCharsets.UTF_8))));
                fail(framed);
            } catch (IOException expected) {
            }
        }
    }

    private static KeyStore store(String name) throws Exception {
        // Loads a PKCS12 store from the /ssl classpath folder with the shared test password.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(HttpTransportTest.class.getResourceAsStream("/ssl/" + name),
                "changeit".toCharArray());
        return store;
    }

    /**
     * The server's key comes from server.p12 and its trust from trust.p12; needClientAuth decides
     * whether the handshake requires a client certificate.
     */
    private void startHttps(final boolean needClientAuth) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store("server.p12"), "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(store("trust.p12"));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                // The context's default parameters are copied and only client authentication is
                // changed.
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                ssl.setNeedClientAuth(needClientAuth);
                params.setSSLParameters(ssl);
            }
        });
        start(https, "https");
    }

    private Recorder sendHttps(HttpConfiguration.SslConfiguration.Builder ssl) {
        // A new client is built from the builder's current settings for each call and closed even
        // when send throws.
        HttpClient client = new HttpClient(base + "/json", new ApacheBioHttpClientBuilder()
                .buildAndConfigure(new HttpConfiguration.Builder()
                        .setSslConfiguration(ssl.getConfig()).getConfig()));
        try {
            return send(client, null);
        } finally {
            client.close();
        }
    }

    @Test
    public void httpsChecksTheServerAndPresentsTheClientKey() throws Exception {
        startHttps(true);
        // A store holding only the client's certificate; used as the trust store, it cannot verify
        // the server's chain.
        KeyStore clientOnly = KeyStore.getInstance("PKCS12");
        clientOnly.load(null, null);
        clientOnly.setCertificateEntry("client", store("client.p12").getCertificate("client"));
        HttpConfiguration.SslConfiguration.Builder ssl = new HttpConfiguration.SslConfiguration
                .Builder().setTrustStore(store("trust.p12"));
        // Without a client key the server that demands client authentication rejects the
        // handshake.
        assertFalse(sendHttps(ssl).failures.isEmpty());
        // The same builder is mutated, so each later sendHttps keeps the key store set here.
        ssl.setKeyStore(store("client.p12"))
                .setKeyStoreConfig(new HttpConfiguration.KeyStoreConfig.Builder()
                        .setKeyAlias("client").setKeyStorePassword("changeit").getConfig());
        assertEquals(Collections.singletonList("{\"a\":1}"), sendHttps(ssl).frames);
        // Replacing the trust store with the client-only store makes server-chain validation fail.
        assertTrue(sendHttps(ssl.setTrustStore(clientOnly)).onlyFailure().getMessage()
                .contains("PKIX path building failed"));

        CertificateFactory certificates = CertificateFactory.getInstance("X.509");
        CertStore crls = CertStore.getInstance("Collection", new CollectionCertStoreParameters(
                Collections.singleton(certificates.generateCRL(
                        getClass().getResourceAsStream("/ssl/revoked.crl")))));
        // With the proper trust store back and the CRL from revoked.crl added, the handshake fails
        // with a revocation error.
        assertTrue(sendHttps(ssl.setTrustStore(store("trust.p12")).setCrlCertStore(crls))
                .onlyFailure().toString().contains("revoked"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void bracketedIpv6HostPassesTheHostNameCheck() throws Exception {
        X509Certificate certificate = (X509Certificate) store("server.p12").getCertificate("server");
        // The wrapping verifier accepts the bracketed IPv6 literal [::1] for the server
        // certificate without throwing.
        new VapiHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER)
                .verify("[::1]", certificate);
        try {
            // The strict verifier alone rejects [::2], showing the certificate is not accepted for
            // an arbitrary address.
            SSLSocketFactory.STRICT_HOSTNAME_VERIFIER.verify("[::2]", certificate);
            fail();
        } catch (javax.net.ssl.SSLException expected) {
        }
    }

    @Test
    public void builderAppliesTheConfiguration() throws Exception {
        startHttp();
        // A 100 ms socket timeout makes a read on the blocked /slow request throw
        // SocketTimeoutException.
        CloseableHttpClient impatient = new ApacheBioHttpClientBuilder().buildAndConfigure(
                new HttpConfiguration.Builder().setSoTimeout(100).getConfig());
        try {
            get(impatient, base + "/slow");
            fail();
        } catch (java.net.SocketTimeoutException expected) {
        }
        impatient.close();
        // Takes the permit left by the timed-out /slow request, so the next wait counts only the
        // holder thread's request.
        awaitSlowRequest();
        final CloseableHttpClient single = new ApacheBioHttpClientBuilder().buildAndConfigure(
                new HttpConfiguration.Builder().setMaxConnections(1).setSoTimeout(5000).getConfig());
        Thread holder = new Thread() {
            @Override
            public void run() {
                try {
                    get(single, base + "/slow");
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        holder.start();
        awaitSlowRequest();
        Thread waiting = new Thread() {
            @Override
            public void run() {
                try {
                    get(single, base + "/json");
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        waiting.start();
        // After 300 ms the /json request must still be waiting, since it can only proceed once the
        // held connection is freed.
        waiting.join(300);
        assertTrue("a second connection was opened", waiting.isAlive());
        // Opening the latch lets the /slow reply finish, freeing the connection for the waiting
        // request.
        releaseSlow.countDown();
        waiting.join(5000);
        assertFalse(waiting.isAlive());
        single.close();

        CloseableHttpClient kept = new ApacheBioHttpClientBuilder().buildAndConfigure(
                new HttpConfiguration.Builder().setKeepAlivePeriod(60000).getConfig());
        // With a 60000 keep-alive period both requests leave from the same source port, so the
        // connection was reused.
        assertEquals(get(kept, base + "/port"), get(kept, base + "/port"));
        kept.close();
        CloseableHttpClient expiring = new ApacheBioHttpClientBuilder().buildAndConfigure(
                new HttpConfiguration.Builder().setKeepAlivePeriod(1).getConfig());
        // With a keep-alive period of 1, the 20 ms sleep leaves the pooled connection expired, so
        // the second request comes from a new source port.
        String first = get(expiring, base + "/port");
        Thread.sleep(20);
        assertNotEquals(first, get(expiring, base + "/port"));
        expiring.close();

    }

    @Test
    public void monitorCleansExpiredConnectionsUntilTheClientCloses() throws Exception {
        startHttp();
        // The pool's connections live for 1 ms, so the one left after the first request expires
        // almost at once.
        PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager(1,
                TimeUnit.MILLISECONDS);
        CloseableHttpClient client = HttpClients.custom().setConnectionManager(pool).build();
        get(client, base + "/json");
        // The finished request leaves its connection idle in the pool.
        assertEquals(1, pool.getTotalStats().getAvailable());
        ConnectionMonitor monitor = new ConnectionMonitor(new ConnectionMonitor.ConnectionCleaner(10));
        // Registering the pool makes the monitor thread clean it; 200 ms later no idle connection
        // is left.
        monitor.register(pool);
        assertTrue(monitor.isDaemon());
        assertTrue(monitor.getName().startsWith("vAPI-client-connection-monitor-"));
        Thread.sleep(200);
        assertEquals(0, pool.getTotalStats().getAvailable());
        // Interrupting the monitor must end its thread.
        monitor.interrupt();
        monitor.join(5000);
        assertFalse(monitor.isAlive());

        CloseableHttpClient built = new ApacheBioHttpClientBuilder().buildAndConfigure(
                new HttpConfiguration.Builder().getConfig());
        List<Thread> monitors = new ArrayList<Thread>();
        // Collects every live monitor thread after building a client through the builder; each
        // must stop within five seconds once that client is closed.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ConnectionMonitor && thread.isAlive()) {
                monitors.add(thread);
            }
        }
        built.close();
        for (Thread thread : monitors) {
            thread.join(5000);
            assertFalse(thread.getName(), thread.isAlive());
        }
        client.close();
    }
}
