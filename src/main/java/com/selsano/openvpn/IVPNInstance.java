/*
 * Contract each engine implements; start throws IOException when the engine cannot be launched.
 */
package com.selsano.openvpn;

import java.io.IOException;

/**
 * A VPN engine run by OpenVPNService. socketName is the management socket it reports to, or null.
 */
public interface IVPNInstance {
    boolean initialized();

    boolean isRunning();

    void stop();

    void start(OpenVPNConfig config, String socketName) throws IOException;
}
