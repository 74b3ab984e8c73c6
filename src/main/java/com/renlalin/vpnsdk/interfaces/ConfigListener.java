/*
 * Single callback that receives a built VPN config as text.
 */
package com.renlalin.vpnsdk.interfaces;

public interface ConfigListener {
    /** config is null when it could not be built. */
    void onConfigReceived(String config);
}
