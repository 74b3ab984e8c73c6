/*
 * Receiver of traffic counters for the VPN connection.
 */
package com.renlalin.vpnsdk.interfaces;

public interface BytesUpdatedListener {
    /** Totals in bytes and rates in bytes per second. */
    void updateByteCount(long inBytes, long outBytes, long inBps, long outBps);
}
