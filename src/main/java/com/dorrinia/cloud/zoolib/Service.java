/*
 * Wraps a Curator ServiceInstance whose payload is a Properties map, gives read access to its id,
 * name, address, port and custom properties, and builds such instances through the nested Builder.
 * Loading the class installs an IPv4 filter on ServiceInstanceBuilder, which governs the local
 * address chosen when a Builder gets no explicit address. A failed build yields a Service holding
 * no instance, which ServiceRegistrator treats as nothing to register.
 */
package com.dorrinia.cloud.zoolib;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.netflix.curator.x.discovery.LocalIpFilter;
import com.netflix.curator.x.discovery.ServiceInstance;
import com.netflix.curator.x.discovery.ServiceInstanceBuilder;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service descriptor. Used for registering or discovering.
 */
public class Service {

    private static final Logger LOG = LoggerFactory.getLogger(Service.class);

    private ServiceInstance<Properties> serviceInstance = null;

    //============================================================================================

    private static final LocalIpFilter localIpv4Filter = new LocalIpFilter() {
        @Override
        public boolean use(NetworkInterface networkInterface, InetAddress address) throws SocketException {
            // Accepts only non-loopback IPv4 addresses; a link-local address such as 169.254.x.x
            // is kept only on a point-to-point interface, and any IPv6 address is dropped.
            return (address != null)
                   && (address instanceof Inet4Address) // Ignore anything except IPv4 address
                   && !address.isLoopbackAddress()       // Ignore localhost address
                   && (networkInterface.isPointToPoint() // Test for tun/ppp (different inteface types all having link-local ip address)
                       || !address.isLinkLocalAddress()); // reject anything that looks like link local
        }
    };

    static {
        // The filter is static on ServiceInstanceBuilder, so it applies to every builder in the
        // JVM once this class has loaded.
        ServiceInstanceBuilder.setLocalIpFilter(localIpv4Filter);
    }

    //============================================================================================

    ServiceInstance<Properties> getServiceInstance() {
        return serviceInstance;
    }

    public String getId() {
        return serviceInstance.getId();
    }

    public String getName() {
        return serviceInstance.getName();
    }

    public String getAddress() {
        return serviceInstance.getAddress();
    }

    public Integer getPort() {
        return serviceInstance.getPort();
    }

    @SuppressWarnings("AvoidObjectCreation")
    public JSONObject getJson() {
        JSONObject jo = new JSONObject();

        try {
            //noinspection UseOfPropertiesAsHashtable
            for (Map.Entry<Object, Object> e: getCustomProperties().entrySet()) {
                jo.put((String) e.getKey(), (String) e.getValue());
            }
            // Set after the custom properties, so address and port overwrite custom properties
            // with those keys; a JSONException is logged and the partly filled object is returned.
            jo.put("address", serviceInstance.getAddress());
            jo.put("port", serviceInstance.getPort());
        } catch (JSONException ex) {
            LOG.error(null, ex);
        }
        return jo;
    }

    public String getCustomProperty(String key) {
        Properties customProperties = serviceInstance.getPayload();
        return customProperties != null ? customProperties.getProperty(key) : null;
    }

    /**
     * Returns a fresh copy, so changes by the caller do not reach the instance payload; the copy
     * is empty when there is no payload.
     */
    public Properties getCustomProperties() {
        Properties customProperties = serviceInstance.getPayload();
        Properties rv = new Properties();
        if (customProperties != null) {
            rv.putAll(customProperties);
        }
        return rv;
    }

    /**
     * Both this and addressEquals ignore case, so id "ABC" matches "abc".
     */
    public boolean hasId(String id) {
        return getId().equalsIgnoreCase(id);
    }

    public boolean addressEquals(String address) {
        return getAddress().equalsIgnoreCase(address);
    }

    public boolean customPropertiesEquals(Properties properties) {
        return serviceInstance.getPayload().equals(properties);
    }

    //============================================================================================

    Service(ServiceInstance<Properties> serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    //============================================================================================

    //using builder pattern
    public static class Builder {

        private String name;
        private String address;
        /**
         * Zero means unset; build then leaves the port to the instance builder.
         */
        private int port = 0;
        private Properties customProperties = new Properties();

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder address(String address) {
            this.address = address;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        /**
         * A null or empty string leaves the port as it was; a non-numeric one throws
         * NumberFormatException here from Integer.parseInt, not later from build.
         */
        public Builder port(String port) {
            if (!Strings.isNullOrEmpty(port)) {
                this.port = Integer.parseInt(port);
            }
            return this;
        }

        public Builder customProperty(String key, String value) {
            customProperties.setProperty(key, value);
            return this;
        }

        /**
         * Merges into the existing properties; a key already set is overwritten by the new value.
         */
        public Builder customProperties(Properties properties) {
            customProperties.putAll(properties);
            return this;
        }

        public Service build() {
            try {
                ServiceInstanceBuilder<Properties> builder = ServiceInstance.builder();
                builder.name(name);
                builder.payload(customProperties);
                // Address and port are passed on only when set, so otherwise the instance builder
                // keeps its own defaults, including the local address picked through the IPv4
                // filter.
                if (address != null) {
                    builder.address(address);
                }
                if (port != 0) {
                    builder.port(port);
                }
                return new Service(builder.build());
            } catch (Exception ex) {
                // Any failure of the instance builder is logged and gives a Service with a null
                // instance instead of an exception.
                LOG.error(null, ex);
                return new Service(null);
            }
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        // Each value is guarded because a failed build leaves serviceInstance null.
        return Objects
                .toStringHelper(this)
                .addValue(serviceInstance != null ? getName() : null)
                .addValue(serviceInstance != null ? getAddress() : null)
                .addValue(serviceInstance != null ? serviceInstance.getPayload() : null)
                .toString();
    }

}
