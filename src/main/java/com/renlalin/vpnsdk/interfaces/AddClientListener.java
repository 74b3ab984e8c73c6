/*
 * Callback pair for adding a client: one call on success, one with a message on failure.
 */
package com.renlalin.vpnsdk.interfaces;

public interface AddClientListener {
    void onSuccess();

    void onFailed(String message);
}
