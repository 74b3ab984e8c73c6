/*
 * Wraps one config string. equals and hashCode both go through String.valueOf, so configs with the
 * same text are equal and act as the same map key, and two null configs compare equal.
 */
package com.selsano.openvpn;

/**
 * The config text the service was started with: OpenVPN or WireGuard config text, or the
 * Shadowsocks config as JSON.
 */
public class OpenVPNConfig {
    private final String config;

    public OpenVPNConfig(String config) {
        this.config = config;
    }

    public String getWGConfig() {
        return config;
    }

    public ShadowSocksConfig getShadowsocksConfig() {
        // Parses the text again on every call.
        return ShadowSocksConfig.fromJSON(config);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OpenVPNConfig && String.valueOf(config).equals(String.valueOf(((OpenVPNConfig) o).config));
    }

    @Override
    public int hashCode() {
        return String.valueOf(config).hashCode();
    }

    @Override
    public String toString() {
        return config;
    }
}
