/*
 * Single callback told of each VPN state change as an OpenVPNState.
 */
package com.renlalin.vpnsdk.interfaces;

import com.renlalin.vpnsdk.OpenVPNState;

public interface ConnectStatusChangedListener {
    void onStatusChanged(OpenVPNState state);
}
