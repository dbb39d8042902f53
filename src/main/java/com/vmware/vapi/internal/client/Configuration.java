package com.vmware.vapi.internal.client;

import com.vmware.vapi.protocol.HttpConfiguration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * Configuration container. Provides access to the configuration properties. All
 * of the properties are stored as objects. Each property has an unique id. If
 * the same id is registered multiple times, the last property will overwrite
 * any previously registered once.
 */
public final class Configuration {
    private Map<String, Object> configProps;

    /**
     * Special well know property id for HttpConfiguration instance.
     */
    public static final String HTTP_CONFIG_CFG = "http.client.config";

    /**
     * Create Configuration instance.
     *
     * @param props Properties to be set on this instance.
     */
    protected Configuration(Map<String, Object> props) {
        Validate.notNull(props);
        // Copies the map, so later changes to the caller's map, or to the builder that produced
        // it, do not affect this instance.
        configProps = new HashMap<String, Object>(props);
    }

    /**
     * Get all property identifiers from this configuration object.
     *
     * @return Set of all available property identifiers
     */
    public Set<String> properties() {
        // The view is read-only, but it follows the live key set; since nothing here changes the
        // map after construction, it stays fixed.
        return Collections.unmodifiableSet(configProps.keySet());
    }

    /**
     * Get property by name.
     *
     * @param <T> Class of to return
     * @param propName Name of the property to retrieve.
     * @param propClass Class object for the property (e.g.: String.class)
     * @return Instance of T or null if the requested property is not set.
     */
    public <T> T getProperty(String propName, Class<T> propClass) {
        Validate.notNull(propName);
        Validate.notNull(propClass);

        Object value = configProps.get(propName);
        // A missing key and a key mapped to null both give null, so callers cannot tell them
        // apart.
        if (value == null) {
            return null;
        } else if (!propClass.isAssignableFrom(value.getClass())) {
            throw new RuntimeException("Unexpected class for property: " + propName);
        }
        return propClass.cast(value);
    }

    /**
     * Get all properties from this configuration instance. The resulting
     * map is read-only.
     * @return Unmodifiable collection of properties hold by this object.
     */
    protected Map<String, Object> getAllProperties() {
        // Returned as a view over the internal map; Builder(Configuration) copies it, so a derived
        // builder never writes back into this instance.
        return Collections.unmodifiableMap(configProps);
    }

    /**
     * Construct configuration instance with HTTP transport configuration.
     *
     * @param httpConfig HTTP configuration to be used
     * @return Constructed configuration instance
     */
    public static Configuration newHttpConfig(HttpConfiguration httpConfig) {
        // A null httpConfig is rejected by register instead of being stored.
        return new Builder().register(HTTP_CONFIG_CFG, httpConfig).build();
    }

    /**
     * Construct empty configuration instance.
     *
     * @return Configuration instance with no properties configured
     */
    public static Configuration newEmptyConfig() {
        return new Builder().build();
    }

    /**
     * Configuration builder class.
     */
    public static final class Builder {
        private Map<String, Object> configProps;

        /**
         * Create an empty configuration Builder instance.
         */
        public Builder() {
            this(new HashMap<String, Object>());
        }

        /**
         * Create configuration Builder instance.
         *
         * @param config Configuration to be used as base configuration for the created builder instance.
         */
        public Builder(Configuration config) {
            // Starts from a copy of the existing properties; later register calls override keys
            // inherited from the base configuration.
            this(config.getAllProperties());
        }

        /**
         * Create configuration Builder instance.
         *
         * @param properties Properties map to be used as base configuration for the created builder instance.
         */
        public Builder(Map<String, Object> properties) {
            Validate.notNull(properties);
            configProps = new HashMap<String, Object>(properties);
        }

        /**
         * Register a configuration property.
         *
         * @param propName Name of the property
         * @param value Value to be registered
         * @return This builder instance for the sake of method chaining.
         */
        public Builder register(String propName, Object value) {
            Validate.notNull(propName);
            // Null values are refused, which lets getProperty treat a null result as "not set".
            Validate.notNull(value);

            configProps.put(propName, value);
            return this;
        }

        /**
         * Create {@link Configuration} instance using the properties registered on this builder object.
         *
         * @return Created configuration
         */
        public Configuration build() {
            // The Configuration makes its own copy, so further register calls on this builder do
            // not change configurations already built from it.
            return new Configuration(configProps);
        }
    }
}
