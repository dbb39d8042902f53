package com.vmware.vapi.internal.client;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubConfigurationBase;
import com.vmware.vapi.bindings.StubCreator;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.internal.protocol.JsonRpcOverHttp;
import com.vmware.vapi.internal.protocol.RestProtocol;
import com.vmware.vapi.internal.protocol.client.rpc.http.ApacheBioHttpClientBuilder;
import com.vmware.vapi.internal.util.io.IoUtil;
import com.vmware.vapi.protocol.HttpConfiguration;

import java.io.Closeable;
import java.io.IOException;

import org.apache.commons.lang.Validate;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Basic API client. It is created using a {@link Protocol} and a url
 * It is capable of creating stubs. Stubs created from this entry
 * point will use the provided stub configuration. If a specific stub should use
 * a different stub configuration, it can be overridden when the
 * stub is created (see {@link #createStub(Class, StubConfigurationBase)}).
 */
public final class ApiClient implements StubCreator, Closeable {
    private final Configuration config;
    private final String url;
    private final Protocol protocol;
    private final StubConfigurationBase stubConfig;
    /**
     * Set only by prepareSharedTransport while the constructor runs, and closed by close(); every
     * provider built by this client receives this same instance.
     */
    private CloseableHttpClient bioHttpClient;
    /**
     * Null when the protocol does not want a single provider; each createStub call then builds a
     * provider for its own service interface.
     */
    private final ApiProvider apiProvider;
    /**
     * Create API client with empty configuration.
     *
     * @param url URL of the server. Currently only absolute URIs are supported.
     * @param protocol Protocol handler
     */
    public ApiClient(String url, Protocol protocol) {
        this(url, protocol, Configuration.newEmptyConfig());
    }

    /**
     * Create API client.
     *
     * @param url URL of the server. Currently only absolute URIs are supported.
     * @param protocol Protocol handler
     * @param config Configuration to be used by the underlying transport sessions
     *               and providers
     */
    public ApiClient(String url, Protocol protocol, Configuration config) {
        this(url, protocol, config, null);
    }

    /**
     * Create API client.
     *
     * @param url URL of the server. Currently only absolute URIs are supported.
     * @param protocol Protocol handler
     * @param config Configuration to be used by the underlying transport sessions
     *               and providers
     * @param stubConfiguration Configuration to be used by the stub
     */
    public ApiClient(
                final String url,
                final Protocol protocol,
                final Configuration config,
                final StubConfigurationBase stubConfiguration) {

        Validate.notNull(url);
        Validate.notNull(protocol);
        Validate.notNull(config);

        this.config = config;
        this.url = url;
        this.protocol = protocol;
        // May be null; createStub then falls back to null unless a per-stub configuration is
        // passed.
        this.stubConfig = stubConfiguration;

        // The transport is built before the shared provider because buildApiProvider registers
        // bioHttpClient into the provider configuration only when it is already set; reversing
        // these calls would leave the shared provider without the HTTP client.
        prepareSharedTransport(config);
        try {
            this.apiProvider = prepareSharedApiProvider();
        } catch (RuntimeException ex) {
            // No client reaches the caller to close the HTTP client built above.
            IoUtil.silentClose(bioHttpClient);
            throw ex;
        }
    }

    @Override
    public <T extends Service> T createStub(Class<T> vapiIface) {
        return createStub(vapiIface, null);
    }

    @Override
    public <T extends Service> T createStub(Class<T> vapiIface, StubConfigurationBase stubConfiguration) {
        // A per-stub configuration fully replaces the client-wide one; the two are not merged.
        final StubConfigurationBase effectiveStubConfig = (stubConfiguration != null) ? stubConfiguration : stubConfig;
        // With a shared provider, every stub from this client goes through the same provider
        // instance, whatever interface it is created for.
        final StubFactory stubFactory = new StubFactory(findApiProvider(vapiIface),
                protocol.getTypeConverter(effectiveStubConfig));
        return stubFactory.createStub(vapiIface, effectiveStubConfig);
    }

    @Override
    public void close() throws IOException {
        // Null only if construction did not get past transport setup, so close() may be called
        // more than once without further checks here.
        if (bioHttpClient != null) {
            bioHttpClient.close();
        }
    }

    /**
     * Prepare and configure the API provider if it should be shared between
     * the stubs created by this entry point.
     *
     * @return Instance of {@link ApiProvider} or null otherwise
     */
    final ApiProvider prepareSharedApiProvider() {
        // The shared provider is built with no interface, so "vapi.interface" is not registered
        // for it.
        if (protocol.getApiProviderCardinality() == Protocol.ApiProviderCardinality.SINGLE) {
            return buildApiProvider(null);
        }
        return null;
    }

    /**
     * Prepare and configure the transports. If sessions are shared by all stubs created by
     * this stub factory, then initialize transports that should be shared.
     *
     * @param config Configuration to be used to initialize transports.
     */
    final void prepareSharedTransport(Configuration config) {
        HttpConfiguration httpConfig =
                config.getProperty(Configuration.HTTP_CONFIG_CFG,
                HttpConfiguration.class);
        // Without an explicit HTTP configuration the builder defaults are used, so a client built
        // from an empty configuration still creates a blocking HTTP client.
        if (httpConfig == null) {
            httpConfig = new HttpConfiguration.Builder().getConfig();
        }

        switch (httpConfig.getLibraryType()) {
        // Selecting the async library makes construction fail with an exception that has no
        // message.
        case APACHE_HTTP_ASYNC_CLIENT:
            // The async HTTP client is not supported
            throw new RuntimeException();
        case APACHE_HTTP_CLIENT:
            bioHttpClient = new ApacheBioHttpClientBuilder().buildAndConfigure(httpConfig);
            break;
        default:
            // Only takes effect with assertions enabled; otherwise an unknown library type leaves
            // bioHttpClient null and no HTTP client is registered for providers.
            assert(false);
        }
    }

    /**
     * Find or create an {@link ApiProvider} instance usable by the stub created
     * for the specified service.
     *
     * @param vapiIface Class object for the service
     *
     * @return Shared API provider, or a new one for the service
     */
    ApiProvider findApiProvider(Class<? extends Service> vapiIface) {
        // Reuse the shared provider when the protocol asked for one; the interface argument is
        // then ignored.
        if (apiProvider != null) {
            return apiProvider;
        }
        return buildApiProvider(vapiIface);
    }

    /**
     * Create an operation provider instance.
     *
     * @param vapiIface Class object for the service or null if the apiProvider instance will not be
     *                  specific to a single service.
     *
     * @return Instance of operation provider
     */
    ApiProvider buildApiProvider(final Class<? extends Service> vapiIface) {
        // Copies the client configuration so the extra registrations below never reach the
        // configuration held by this client.
        final Configuration.Builder enhancedConfig = new Configuration.Builder(config);
        if (bioHttpClient != null) {
            // Registering overwrites any value the caller put under the same key in the client
            // configuration.
            enhancedConfig.register(
                    "apache.bio.http.client",
                    bioHttpClient);
        }

        if (vapiIface != null) {
            enhancedConfig.register(
                    "vapi.interface",
                    vapiIface);
        }
        // Each call opens a new protocol connection; with a non-shared provider that means one
        // connection per created stub.
        return protocol.getProtocolConnection(
                url,
                enhancedConfig.build()).getApiProvider();
    }

    /**
     * Create API client usable with services that support REST protocol. The
     * underlying transport is HTTP.
     *
     * @param baseUrl Base URL
     * @return Instance of ApiClient
     */
    public static ApiClient newRestApiClient(String baseUrl) {
        return new ApiClient(baseUrl, RestProtocol.getInstance());
    }

    /**
     * Create API client usable with services that support REST protocol. The
     * underlying transport is HTTP.
     *
     * @param baseUrl Base URL
     * @param httpConfig HTTP configuration to be used
     * @return Instance of ApiClient
     */
    public static ApiClient newRestApiClient(String baseUrl, HttpConfiguration httpConfig) {
        // Rejects a null HTTP configuration here, since Builder.register would also reject it, but
        // with a less direct failure.
        Validate.notNull(httpConfig);
        return new ApiClient(baseUrl,
                RestProtocol.getInstance(),
                Configuration.newHttpConfig(httpConfig));
    }

    /**
     * Create API client usable with services that support REST protocol. The
     * underlying transport is HTTP.
     *
     * @param baseUrl Base URL
     * @param httpConfig HTTP configuration to be used
     * @param stubConfig Configuration for the stubs to be created by this API client.
     *                   The stub configuration can be customized per stub if
     *                   necessary when a stub is created.
     * @return Instance of ApiClient
     */
    public static ApiClient newRestApiClient(
            final String baseUrl,
            final HttpConfiguration httpConfig,
            final StubConfiguration stubConfig) {
        // The HTTP configuration is not checked here; a null value fails inside
        // Configuration.newHttpConfig because register rejects nulls.
        Validate.notNull(stubConfig);
        return new ApiClient(baseUrl,
                RestProtocol.getInstance(),
                Configuration.newHttpConfig(httpConfig),
                stubConfig);
    }

    /**
     * Create API client usable with services that support JSON RPC protocol over HTTP.
     *
     * @param url Service URL
     * @return Instance of ApiClient
     */
    public static ApiClient newJsonRpcApiClient(String url) {
        return new ApiClient(url, JsonRpcOverHttp.getInstance());
    }

    /**
     * Create API client usable with services that support JSON RPC protocol over HTTP.
     *
     * @param url Service URL
     * @param httpConfig HTTP configuration to be used
     * @return Instance of ApiClient
     */
    public static ApiClient newJsonRpcApiClient(String url, HttpConfiguration httpConfig) {
        Validate.notNull(httpConfig);
        return new ApiClient(url,
                JsonRpcOverHttp.getInstance(),
                Configuration.newHttpConfig(httpConfig));
    }
}
