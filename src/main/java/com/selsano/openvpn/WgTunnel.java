/*
 * Gives the WireGuard backend a tunnel always named "WireGuard" and passes each state change it
 * reports straight to the listener given at construction, so that listener must not be null.
 */
package com.selsano.openvpn;

import com.wireguard.android.backend.Tunnel;

/**
 * The service's WireGuard tunnel; state changes go to the listener.
 */
public class WgTunnel implements Tunnel {
    public interface StateChangeListener {
        void onStateChanged(Tunnel.State newState);
    }

    private final StateChangeListener listener;

    public WgTunnel(StateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public String getName() {
        return "WireGuard";
    }

    @Override
    public void onStateChange(State newState) {
        listener.onStateChanged(newState);
    }
}
