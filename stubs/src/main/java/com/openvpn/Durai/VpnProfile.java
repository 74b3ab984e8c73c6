// Stand-in for the com.openvpn.Durai OpenVPN engine (native code, no published artifact): not rebuilt.
// A profile: its name, UUID and the remote it connects to.
package com.openvpn.Durai;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class VpnProfile {
    public String mName;
    public String mServerName;
    public int mServerPort;
    public String mProto;
    private final UUID mUuid;

    public VpnProfile(String name, UUID uuid) {
        mName = name;
        mUuid = uuid;
    }

    public UUID getUUID() {
        return mUuid;
    }

    public String toJson() throws JSONException {
        return new JSONObject().put("name", mName).put("uuid", mUuid.toString()).put("host", mServerName)
                .put("port", mServerPort).put("proto", mProto).toString();
    }

    public static VpnProfile fromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        VpnProfile p = new VpnProfile(o.getString("name"), UUID.fromString(o.getString("uuid")));
        p.mServerName = o.getString("host");
        p.mServerPort = o.getInt("port");
        p.mProto = o.getString("proto");
        return p;
    }
}
