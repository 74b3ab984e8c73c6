// Stand-in for the com.openvpn.Durai OpenVPN engine (native code, no published artifact): not rebuilt.
// Keeps the profiles in preferences: one entry per profile by UUID, and the ordered list of UUIDs.
package com.openvpn.Durai.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.openvpn.Durai.VpnProfile;

import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileManager {
    private static final String PREFS = "VPNList";
    static final String LAST_CONNECTED = "lastConnectedProfile";
    private static ProfileManager instance;
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            SharedPreferences prefs = prefs(context);
            for (String uuid : prefs.getString("vpnlist", "").split(",")) {
                try {
                    String json = prefs.getString("profile_" + uuid, null);
                    if (json != null) instance.addProfile(VpnProfile.fromJson(json));
                } catch (JSONException ignored) {
                }
            }
        }
        return instance;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    public void saveProfile(Context context, VpnProfile profile) throws JSONException {
        prefs(context).edit().putString("profile_" + profile.getUUID(), profile.toJson()).apply();
    }

    public void saveProfileList(Context context) {
        prefs(context).edit().putString("vpnlist", TextUtils.join(",", profiles.keySet())).apply();
    }

    public VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }

    /** The last one added under that name. */
    public VpnProfile getProfileByName(String name) {
        VpnProfile found = null;
        for (VpnProfile p : profiles.values()) if (p.mName.equals(name)) found = p;
        return found;
    }

    /** Clears the profile OpenVPNService marked as connected. */
    public static void setConntectedVpnProfileDisconnected(Context context) {
        prefs(context).edit().remove(LAST_CONNECTED).apply();
    }

    static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(LAST_CONNECTED, profile.getUUID().toString()).apply();
    }
}
