/*
 * Callback pair for a server list lookup; a failure carries no detail.
 */
package com.renlalin.vpnsdk.interfaces;

import com.renlalin.vpnsdk.rest.model.ServerInfo;

import java.util.List;

public interface ServerListListener {
    void onSuccess(List<ServerInfo> servers);

    void onFailed();
}
