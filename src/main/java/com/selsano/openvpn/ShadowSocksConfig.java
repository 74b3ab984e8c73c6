/*
 * Holds the Shadowsocks server address, port, cipher, password and DNS list, and converts itself
 * to and from JSON with Gson, using the field names as keys. The port is kept as text and parsed
 * to a number only when the tunnel connects.
 */
package com.selsano.openvpn;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ShadowSocksConfig implements Serializable {
    String serverAddress;
    String serverPort;
    String cipher;
    String password;
    @SerializedName("dns") List<String> dns;

    public ShadowSocksConfig(String serverAddress, String serverPort, String cipher, String password, List<String> dns) {
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.cipher = cipher;
        this.password = password;
        this.dns = dns;
    }

    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static ShadowSocksConfig fromJSON(String JSON) {
        Gson gson = new Gson();
        return gson.fromJson(JSON, ShadowSocksConfig.class);
    }
}
