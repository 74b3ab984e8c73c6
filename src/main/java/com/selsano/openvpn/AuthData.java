/*
 * Copies the username and password extras out of an intent once, when it is constructed; either is
 * null when its extra is missing.
 */
package com.selsano.openvpn;

import android.content.Intent;

/**
 * The VPN credentials from the connect intent, answered to the engine's 'Auth' request.
 */
public class AuthData {
    private final String username;
    private final String password;

    public AuthData(Intent intent) {
        username = intent.getStringExtra("username");
        password = intent.getStringExtra("password");
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
