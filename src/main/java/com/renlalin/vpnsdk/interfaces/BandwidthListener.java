/*
 * Callback pair for a bandwidth lookup; success carries the bandwidth as text.
 */
package com.renlalin.vpnsdk.interfaces;

public interface BandwidthListener {
    void onSuccess(String bandwidth);

    void onFailed();
}
