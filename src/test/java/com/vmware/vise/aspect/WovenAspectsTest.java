/*
 * Checks behaviour that the test expects the weaver agent to add to vAPI runtime classes. One test
 * registers a ConnectionMonitor with a connection manager, stops it and collects the lines its
 * thread name produces on the aspect's logger. The other sets an error on an
 * AsyncCallbackSyncAdapter from another thread and checks that get rethrows it with the caller's
 * stack, keeping the original as the cause.
 */
package com.vmware.vise.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.vapi.bindings.client.AsyncCallbackSyncAdapter;
import com.vmware.vapi.internal.protocol.client.rpc.http.ConnectionMonitor;

import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.junit.Test;

/**
 * Runs in a JVM with the AspectJ weaver agent (see the surefire argLine).
 */
public class WovenAspectsTest {

    @Test
    public void registeringAMonitorIsLogged() throws Exception {
        // The handler can be called from the monitor's own thread while the test thread later
        // reads the list, so a thread-safe list is used.
        final List<String> lines = new java.util.concurrent.CopyOnWriteArrayList<String>();
        final ConnectionMonitor monitor = new ConnectionMonitor();
        Logger logger = Logger.getLogger(
                "com.vmware.vise.aspect.vapi.runtime.thread.ApacheBioHttpClientBuilderAspect");
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Keeps only messages that begin with this monitor's thread name, ignoring other
                // output on the same logger.
                if (record.getMessage().startsWith(monitor.getName() + " ")) {
                    lines.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.addHandler(handler);
        monitor.register(new PoolingHttpClientConnectionManager());
        // Interrupting and then joining, for up to five seconds, lets the monitor thread end and
        // log its "thread ended." line before the handler is removed.
        monitor.interrupt();
        monitor.join(5000);
        logger.removeHandler(handler);
        String registration = null;
        // Keeps the last registration line, which must name ConnectionMonitor.register and this
        // test method in the recorded call path.
        for (String line : lines) {
            if (line.contains(" thread creation detected from: ")) {
                registration = line;
            }
        }
        assertTrue(lines.toString(), registration.startsWith(monitor.getName()
                + " thread creation detected from: " + ConnectionMonitor.class.getName() + ".register"));
        assertTrue(registration.contains(getClass().getName() + ".registeringAMonitorIsLogged"));
        assertTrue(lines.toString(), lines.contains(monitor.getName() + " thread started..."));
        assertTrue(lines.toString(), lines.contains(monitor.getName() + " thread ended."));
    }

    @Test
    public void failingGetRethrowsWithTheCallersStack() throws Exception {
        final AsyncCallbackSyncAdapter<String> adapter = new AsyncCallbackSyncAdapter<String>();
        // A one-element array carries the exception out of the anonymous thread; the join before
        // get makes the write visible to the test thread.
        final IllegalStateException[] original = new IllegalStateException[1];
        Thread other = new Thread("failing-call") {
            @Override
            public void run() {
                original[0] = new IllegalStateException("failed elsewhere");
                adapter.setError(original[0]);
            }
        };
        other.start();
        other.join();
        try {
            adapter.get();
            fail();
        } catch (IllegalStateException e) {
            // get throws a new exception with the same message and the original as its cause, so
            // its stack belongs to the caller.
            assertSame(original[0], e.getCause());
            assertEquals("failed elsewhere", e.getMessage());
            StringBuilder stack = new StringBuilder();
            for (StackTraceElement element : e.getStackTrace()) {
                stack.append(element).append('\n');
            }
            assertTrue(stack.toString(), stack.toString().contains(getClass().getName()
                    + ".failingGetRethrowsWithTheCallersStack"));
            // The anonymous Thread is the second anonymous class in this file (the Handler is $1),
            // so the original exception's top frame is $2.run.
            assertTrue(original[0].getStackTrace()[0].toString().contains("$2.run"));
        }
    }
}
