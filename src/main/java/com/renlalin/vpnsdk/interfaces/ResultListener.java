/*
 * Callback pair for an operation that returns no data.
 */
package com.renlalin.vpnsdk.interfaces;

public interface ResultListener {
    void onSuccess();

    void onFailed();
}
