package com.vmware.vise.aspect.vapi.client;

import com.vmware.vapi.internal.protocol.client.rpc.http.ApacheHttpAsyncClientTransport;
import com.vmware.vapi.protocol.HttpConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * 
 * An Aspect that provides interception of the construction and close operations
 * of ApacheHttpAsyncClientTransport for logging creation and closure logging
 * purposes.
 */
@Aspect
public class ApacheHttpAsyncClientTransportAspect {
    /**
     * Logger for transport construction and close events.
     */
    private static final Log _logger = LogFactory
            .getLog(ApacheHttpAsyncClientTransportAspect.class);

    private static final String SYSTEM_PROPERTY__LOGGING_ENABLED =
            "aspect.vapi.client.logging.enabled";

    /**
     * Cached flag for the already calculated {@link #isLoggingEnabled()}
     * value.
     */
    private static final boolean _loggingIsEnabled =
            ApacheHttpAsyncClientTransportAspect.isLoggingEnabled();

    /**
     * Matches only the four-argument constructor; other constructors are not logged.
     */
    @Pointcut(value = "execution(com.vmware.vapi.internal.protocol"
            + ".client.rpc.http.ApacheHttpAsyncClientTransport.new"
            + "(java.lang.String, org.apache.http.impl.nio.client."
            + "CloseableHttpAsyncClient, org.apache.http.client.config."
            + "RequestConfig, com.vmware.vapi.protocol."
            + "HttpConfiguration$Protocol))", argNames = "")
    void vapiClientConstructor() {}

    @Pointcut(value = "execution(void com.vmware.vapi.internal.protocol."
            + "client.rpc.http.ApacheHttpAsyncClientTransport.close())", argNames = "")
    void vapiClientClose() {}

    /**
     * Allows logging of ApacheHttpAsyncClientTransport creation, unless the
     * 'aspect.vapi.client.logging.enabled' property is set to 'false'.
     * 
     * @param instance
     *            Newly constructed instance of
     *            com.vmware.vapi.internal.protocol.client.rpc.http.
     *            ApacheHttpAsyncClientTransport
     * @param uri
     *            URI of the remote vAPI endpoint
     * @param httpClient
     *            parameter of the transport constructor
     * @param reqConfig
     *            parameter of the transport constructor
     * @param protocol
     *            parameter of the transport constructor
     */
    @After(value = "(vapiClientConstructor() && (this(instance) && args(uri, "
            + "httpClient, reqConfig, protocol)))", argNames =
                    "instance,uri,httpClient,reqConfig,protocol")
    public void afterVapiClientConstructed(
            ApacheHttpAsyncClientTransport instance, String uri,
            CloseableHttpAsyncClient httpClient, RequestConfig reqConfig,
            HttpConfiguration.Protocol protocol) {

        // Capturing the stack trace is costly, so it is done only when logging is on.
        if (ApacheHttpAsyncClientTransportAspect._loggingIsEnabled) {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            String stackTrace =
                    ApacheHttpAsyncClientTransportAspect
                            .convertStackTraceElementsToString(ste);

            // The identity hash in the description pairs this line with the matching close line
            // for the same instance.
            ApacheHttpAsyncClientTransportAspect._logger.info("Constructed "
                    + ApacheHttpAsyncClientTransportAspect
                            .createInstanceDescription(instance)
                    + " for URI '" + uri + "':\n" + stackTrace);
        }
    }

    /**
     * Allows logging of ApacheHttpAsyncClientTransport closing as a
     * pair operation to the construction of vAPI client.
     * 
     * @param instance
     *            Instance of
     *            com.vmware.vapi.internal.protocol.client.rpc.http.
     *            ApacheHttpAsyncClientTransport that is being closed
     */
    @Before(value = "(vapiClientClose() && this(instance))", argNames =
            "instance")
    public void beforeVapiClientClosed(ApacheHttpAsyncClientTransport instance) {
        // Logged before close() runs, so an exception thrown by close still leaves a "Closed"
        // line.
        if (ApacheHttpAsyncClientTransportAspect._loggingIsEnabled) {
            ApacheHttpAsyncClientTransportAspect._logger.info("Closed "
                    + ApacheHttpAsyncClientTransportAspect
                            .createInstanceDescription(instance));
        }
    }

    /**
     * Helper method for converting the array of
     * {@link StackTraceElement}-s to single String with each element separated by
     * new line. Starts at index '2', skipping the first two elements.
     * 
     * @param elements
     *            Array of stack trace elements to use
     * @return {@link String} representation of the stack trace elements,
     *         each prefixed with "\tat "
     */
    private static String convertStackTraceElementsToString(
            StackTraceElement[] elements) {
        // On null the caller's message ends with the text "null".
        if (elements == null) {
            return null;
        }

        // The initial capacity is only a sizing hint; the builder grows if the trace is longer.
        StringBuilder sb = new StringBuilder(2000);
        // Index 2 skips the frames of getStackTrace and of this advice; if the trace has two
        // elements or fewer the result is empty.
        for (int i = 2, total = elements.length; i < total; ++i) {
            StackTraceElement elem = elements[i];

            // A separator goes only between elements, so there is no trailing newline.
            if (sb.length() > 0) {
                sb.append('\n');
            }

            sb.append("\tat ").append(elem);
        }

        return sb.toString();
    }

    /**
     * Helper method for providing human-friendly description of the
     * passed object instance.
     * 
     * @param obj
     *            Instance to create description for
     * @return Instance description for the passed instance
     */
    private static String createInstanceDescription(Object obj) {
        // A null instance yields null, which concatenation prints as "null".
        if (obj == null) {
            return null;
        }

        // Simple class name plus identity hash in hex, such as
        // "ApacheHttpAsyncClientTransport@1b6d3586"; the identity hash does not depend on an
        // overridden hashCode.
        return obj.getClass().getSimpleName() + "@"
                + Integer.toHexString(System.identityHashCode(obj));
    }

    /**
     * Helper method that provides information if logging is enabled or not.
     * <p/>
     * When enabled each call of a vAPI client construction will be logged,
     * along with its corresponding stack trace. Close calls of the vAPI
     * client object will also be logged if logging is enabled.
     * <p/>
     * To disable/enable, set 'aspect.vapi.client.logging.enabled' property at
     * startup. Default value (when unspecified) is 'true'
     * 
     * @return <code>True</code> if logging is enabled, <code>false</code>
     *         otherwise
     */
    private static boolean isLoggingEnabled() {
        // Enabled by default
        String propValue = System
                .getProperty(ApacheHttpAsyncClientTransportAspect.SYSTEM_PROPERTY__LOGGING_ENABLED);
        // An empty value is treated like an absent one, so only an explicit non-"true" value turns
        // logging off.
        if (propValue == null || "".equals(propValue)) {
            propValue = "true";
        }

        // parseBoolean is case-insensitive and gives false for anything other than "true", so a
        // typo such as "yes" disables logging.
        return Boolean.parseBoolean(propValue);
    }

    /**
     * The singleton is built in the static block; if that failed, the recorded cause is attached
     * to the exception.
     */
    public static ApacheHttpAsyncClientTransportAspect aspectOf() {
        if (perSingletonInstance == null) {
            throw new NoAspectBoundException("com_vmware_vise_aspect_vapi_client_ApacheHttpAsyncClientTransportAspect",initFailureCause);
        }
        return perSingletonInstance;
    }

    //@formatter:off
    public static boolean hasAspect() {
        return perSingletonInstance != null;
    }
    //@formatter:on

    private static Throwable initFailureCause;

    public static ApacheHttpAsyncClientTransportAspect perSingletonInstance;

    //@formatter:off
    static {
        try {
            postClinit();
        } catch (Throwable e) {
            initFailureCause = e;
        }
    }
    //@formatter:on
    private static void postClinit() {
        perSingletonInstance = new ApacheHttpAsyncClientTransportAspect();
    }

}
