/*
 * Logs the lifecycle of connection monitor threads. After ConnectionMonitor.register returns
 * normally, one log entry records a thread name and the calling stack. Around
 * ConnectionCleaner.run, it logs a start line and an end line tagged with the running thread's
 * name. The static initializer creates the single aspect instance that aspectOf() and hasAspect()
 * return.
 */
package com.vmware.vise.aspect.vapi.runtime.thread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * 
 * An Aspect that provides interception for logging the registration and
 * execution of vAPI client connection monitor threads
 */
@Aspect
public class ApacheBioHttpClientBuilderAspect {
    private static final Log _logger = LogFactory
            .getLog(ApacheBioHttpClientBuilderAspect.class);

    /**
     * The (..) pattern matches register with any argument list.
     */
    @Pointcut("execution(void com.vmware.vapi.internal.protocol"
            + ".client.rpc.http.ConnectionMonitor.register(..))")
    void newConnectionMonitor() {}

    @Pointcut("execution(void com.vmware.vapi.internal.protocol"
            + ".client.rpc.http.ConnectionMonitor.ConnectionCleaner.run(..))")
    void runConnectionMonitorThread() {}

    /**
     * Because this is after-returning advice, nothing is logged if register throws.
     */
    @AfterReturning("newConnectionMonitor()")
    public void logStackTrace(JoinPoint joinPoint) {

        // Get stack trace
        StackTraceElement[] threadStackTrace =
                Thread.currentThread().getStackTrace();
        // Thread.getStackTrace may return an empty array when the VM omits frames, and then
        // nothing is logged.
        if (threadStackTrace == null || threadStackTrace.length == 0) {
            return;
        }

        // getThis() is the object whose register method ran. It is null in a static context, and
        // then the fallback name is used.
        Object newObject = joinPoint.getThis();

        String threadName;
        if (newObject instanceof Thread) {
            threadName = ((Thread) newObject).getName();
        } else {
            threadName = "vAPI-client-connection-monitor-UKN";
        }

        // Log...
        StringBuilder threadDump = new StringBuilder(threadName
                + " thread creation detected from: ");

        // Starting from index 2, skipping the first two stack trace elements
        for (int i = 2; i < threadStackTrace.length; i++) {
            StackTraceElement elem = threadStackTrace[i];

            // Each frame is followed by a newline. For example, with five frames, frames 2, 3 and
            // 4 are appended and the message ends with a newline.
            threadDump.append(elem.toString());
            threadDump.append("\n");
        }

        _logger.info(threadDump);
    }

    @Around("runConnectionMonitorThread()")
    public Object logConnectionMonitorThreadExecution(
            ProceedingJoinPoint joinPoint) throws Throwable {
        // The name is read before proceeding so the start and end lines carry the same label.
        String threadName = Thread.currentThread().getName();

        try {
            _logger.info(threadName + " thread started...");
            return joinPoint.proceed();
        } finally {
            // Runs even when run() throws, so every start line has a matching end line while the
            // exception still propagates.
            _logger.info(threadName + " thread ended.");
        }
    }

    public static ApacheBioHttpClientBuilderAspect aspectOf() {
        if (perSingletonInstance == null) {
            // This is thrown only if the static initializer failed, and it carries that failure as
            // its cause.
            throw new NoAspectBoundException("com.vmware.vise.aspect.vapi.runtime.thread.ApacheBioHttpClientBuilderAspect",initFailureCause);
        }
        return perSingletonInstance;
    }

    //@formatter:off
    public static boolean hasAspect() {
        return perSingletonInstance != null;
    }
    //@formatter:on

    private static Throwable initFailureCause;

    public static ApacheBioHttpClientBuilderAspect perSingletonInstance;

    //@formatter:off
    static {
        try {
            // Catching here keeps class initialization from failing, and the error is kept for
            // aspectOf() to report.
            postClinit();
        } catch (Throwable e) {
            initFailureCause = e;
        }
    }
    //@formatter:on
    private static void postClinit() {
        perSingletonInstance = new ApacheBioHttpClientBuilderAspect();
    }
}
