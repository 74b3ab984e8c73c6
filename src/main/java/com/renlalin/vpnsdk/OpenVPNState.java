/*
 * Names every VPN state the SDK knows and groups them by level, so callers can compare levels
 * instead of listing states.
 */
package com.renlalin.vpnsdk;

/**
 * VPN states: the OpenVPN management states and those the service and SDK send. Level 0 is
 * disconnected, 1 and 2 are connecting, 3 is connected.
 */
public enum OpenVPNState {
    NOT_CONNECTED(0), DISCONNECTED(0), FINISHED(0), EXITING(0), FAILED(0), AUTH_FAILED(0),
    CONNECTING(1), RESOLVE(1), TCP_CONNECT(1), WAIT(1), RECONNECTING(1),
    AUTH(2), AUTH_PENDING(2), GET_CONFIG(2), ASSIGN_IP(2), ADD_ROUTES(2),
    /**
     * Only CONNECTED has level 3, so level 3 means the tunnel is up.
     */
    CONNECTED(3);

    private final int level;

    OpenVPNState(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /** null and unknown names give NOT_CONNECTED. */
    public static OpenVPNState fromString(String state) {
        if (state != null) {
            for (OpenVPNState value : values()) {
                // The match against the constant names is exact and case-sensitive, so "connected"
                // gives NOT_CONNECTED.
                if (value.name().equals(state)) return value;
            }
        }
        return NOT_CONNECTED;
    }
}
