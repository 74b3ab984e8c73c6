/*
 * Collects the TUN settings the engine asks for as dotted IPv4 text, turning addresses into
 * unsigned 32-bit values held in longs. Routes and excluded networks are stored as already-masked
 * {network, prefix} pairs. getBuilder applies the settings to a VpnService.Builder and cuts each
 * excluded network out of the routes, while config renders the same settings as comparable text.
 */
package com.selsano.openvpn;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The TUN settings of one session (address, routes, DNS servers, networks kept out of the tunnel,
 * apps kept out) and the VpnService.Builder made from them. IPv4 only.
 */
public class OpenVPNInterface {
    private String ip;
    private int prefix;
    private int mtu = 1500;
    private final List<long[]> routes = new ArrayList<>();
    private final List<long[]> excludedNetworks = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private final List<String> disallowedPackages;

    public OpenVPNInterface() {
        this(null);
    }

    public OpenVPNInterface(List<String> disallowedPackages) {
        this.disallowedPackages = disallowedPackages;
    }

    /** "ip mask [mtu [topology]]"; with net30 the second address is the peer. */
    public void setIP(String ifconfig) {
        String[] parts = ifconfig.trim().split("\\s+");
        ip = parts[0];
        prefix = "net30".equals(parts.length > 3 ? parts[3] : "") ? 30 : Long.bitCount(toLong(parts[1]));
        if (parts.length > 2) mtu = Integer.parseInt(parts[2]);
    }

    /** "network mask [...]". */
    public void addRoute(String route) {
        String[] parts = route.trim().split("\\s+");
        routes.add(network(toLong(parts[0]), Long.bitCount(toLong(parts[1]))));
    }

    public void addExcludedNetwork(String ip, int prefix) {
        excludedNetworks.add(network(toLong(ip), prefix));
    }

    public void addDNS(String dns) {
        dnsServers.add(dns.trim());
    }

    /** The settings as an OpenVPNConfig, to tell whether a reopened TUN would differ. */
    public OpenVPNConfig config() {
        StringBuilder sb = new StringBuilder(ip + "/" + prefix + " mtu " + mtu + " dns " + dnsServers);
        for (long[] route : routes) sb.append(" route ").append(toAddress(route[0])).append('/').append(route[1]);
        for (long[] net : excludedNetworks) sb.append(" exclude ").append(toAddress(net[0])).append('/').append(net[1]);
        return new OpenVPNConfig(sb.toString());
    }

    /** null while no address is set. */
    public VpnService.Builder getBuilder(VpnService.Builder builder) {
        if (ip == null) return null;
        builder.addAddress(ip, prefix);
        builder.setMtu(mtu);
        for (String dns : dnsServers) builder.addDnsServer(dns);
        // Routes go through the private addRoute, which removes excluded networks; excluded
        // networks are never added as routes themselves.
        for (long[] route : routes) addRoute(builder, route[0], (int) route[1]);
        if (disallowedPackages != null) {
            for (String app : disallowedPackages) {
                try {
                    // A package that is not installed is logged and skipped, so one missing app
                    // does not stop the TUN.
                    builder.addDisallowedApplication(app);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w("OpenVPN", "No app to keep out: " + app);
                }
            }
        }
        return builder;
    }

    /** Adds the route less the excluded networks, halving it around each one inside it. */
    private void addRoute(VpnService.Builder builder, long net, int prefix) {
        for (long[] excluded : excludedNetworks) {
            int common = Math.min(prefix, (int) excluded[1]);
            // Two prefix networks share their first common bits only when one contains the other;
            // a prefix of 0 matches everything.
            if (common > 0 && (net >>> (32 - common)) != (excluded[0] >>> (32 - common))) continue;
            // The excluded network covers the whole route, so none of it is added.
            if (excluded[1] <= prefix) return;
            addRoute(builder, net, prefix + 1);
            addRoute(builder, net | (1L << (31 - prefix)), prefix + 1);
            return;
        }
        builder.addRoute(toAddress(net), prefix);
    }

    private static long[] network(long address, int prefix) {
        long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
        return new long[]{address & mask, prefix};
    }

    private static long toLong(String address) {
        long value = 0;
        for (String part : address.split("\\.")) value = (value << 8) | Integer.parseInt(part);
        return value;
    }

    private static String toAddress(long value) {
        return (value >>> 24) + "." + ((value >>> 16) & 255) + "." + ((value >>> 8) & 255) + "." + (value & 255);
    }
}
