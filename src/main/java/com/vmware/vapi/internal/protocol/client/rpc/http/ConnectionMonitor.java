package com.vmware.vapi.internal.protocol.client.rpc.http;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * A daemon thread that closes the expired connections of a registered pool until it is
 * interrupted.
 */
public final class ConnectionMonitor extends Thread {
    private static final String THREAD_NAME = "vAPI-client-connection-monitor-%d";
    private static final AtomicInteger threadCount = new AtomicInteger();
    private final ConnectionCleaner cleaner;

    /**
     * A monitor that cleans every 10 seconds.
     */
    public ConnectionMonitor() {
        this(new ConnectionCleaner(1000 * 10));
    }

    ConnectionMonitor(ConnectionCleaner cleaner) {
        super(cleaner, String.format(THREAD_NAME, threadCount.getAndIncrement()));
        this.cleaner = cleaner;
        setDaemon(true);
    }

    /**
     * Starts cleaning the pool.
     */
    public void register(PoolingHttpClientConnectionManager pool) {
        cleaner.pool = pool;
        start();
    }

    /**
     * What the monitor thread runs.
     */
    static final class ConnectionCleaner implements Runnable {
        private final long periodMillis;
        private volatile PoolingHttpClientConnectionManager pool;

        ConnectionCleaner(long periodMillis) {
            this.periodMillis = periodMillis;
        }

        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.sleep(periodMillis);
                    pool.closeExpiredConnections();
                }
            } catch (InterruptedException e) {
                // the client was closed: no more cleanups
            }
        }
    }
}
