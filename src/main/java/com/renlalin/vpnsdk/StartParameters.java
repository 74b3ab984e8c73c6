/*
 * Holds the domain and login token, set in the constructor and exposed outside the package only
 * through getters.
 */
package com.renlalin.vpnsdk;

/**
 * What VPNGN.start stores for UIActivity: the project's domain and the token to log in with.
 */
public class StartParameters {
    String subdomain;
    String token;

    public StartParameters(String subdomain, String token) {
        this.subdomain = subdomain;
        this.token = token;
    }

    public String getSubdomain() {
        return subdomain;
    }

    public String getToken() {
        return token;
    }
}
