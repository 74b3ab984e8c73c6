/*
 * Holds one server entry as Gson builds it from JSON, such as each element of the List<ServerInfo>
 * returned by the server-list calls through the GsonConverterFactory set up in ApiClient. Fields
 * are filled only by the annotated JSON keys and read back through getters, with no setters or
 * checks.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Contains all available server information for the client
 */
public class ServerInfo {
    @SerializedName("ip")
    String serverIP;
    @SerializedName("name")
    String serverName;
    @SerializedName("country")
    String country;
    @SerializedName("cipher")
    String[] cipher;
    @SerializedName("cipher_tcp_ports")
    String[] tcpPorts;
    @SerializedName("cipher_udp_ports")
    String[] udpPorts;
    /**
     * A primitive boolean, so a missing "xor" key leaves false rather than null.
     */
    @SerializedName("xor")
    boolean isXor;
    @SerializedName("xor_ports")
    String[] xorPorts;
    @SerializedName("smart_dns_id")
    String smartDnsId;
    @SerializedName("hostname")
    String hostName;
    /**
     * Boxed Double, so a missing "distance" leaves null and unboxing getDistance() would throw.
     */
    @SerializedName("distance")
    Double distance;
    /**
     * Coordinates stay strings and must be parsed before any numeric use.
     */
    @SerializedName("lat")
    String lat;
    @SerializedName("lon")
    String lon;
    @SerializedName("non_comp_port")
    String[] nonCompPorts;
    @SerializedName("protocols")
    Map<String, Boolean> protocols;
    @SerializedName("flag")
    String flag;
    @SerializedName("wg_public")
    String wgPublic;

    public String getWgPublic() {
        return wgPublic;
    }

    public String getServerIP() {
        return serverIP;
    }

    public String getServerName() {
        return serverName;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Returns the array itself, so a caller changing it changes this object.
     */
    public String[] getCipher() {
        return cipher;
    }

    public String[] getTcpPorts() {
        return tcpPorts;
    }

    public String[] getUdpPorts() {
        return udpPorts;
    }

    public boolean isXor() {
        return isXor;
    }

    public String[] getXorPorts() {
        return xorPorts;
    }

    public String getSmartDnsId() {
        return smartDnsId;
    }

    public String getHostName() {
        return hostName;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public String[] getNonCompPorts() {
        return nonCompPorts;
    }

    public Double getDistance() {
        return distance;
    }

    public Map<String, Boolean> getProtocols() {
        return protocols;
    }

    @Override
    public String toString() {
        return serverName;
    }

    public String getFlag() {
        return flag;
    }
}
