// Stand-in for the com.openvpn.Durai OpenVPN engine (native code, no published artifact): not rebuilt.
// Asks for the VPN consent when needed, then starts OpenVPNService with the profile, then finishes.
package com.openvpn.Durai;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.openvpn.Durai.core.OpenVPNService;

public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "com.openvpn.Durai.shortcutProfileUUID";
    private static final int START_VPN_PROFILE = 70;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent consent = VpnService.prepare(this);
        if (consent != null) startActivityForResult(consent, START_VPN_PROFILE);
        else onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_VPN_PROFILE && resultCode == RESULT_OK) {
            startService(new Intent(this, OpenVPNService.class).putExtra(EXTRA_KEY, getIntent().getStringExtra(EXTRA_KEY)));
        }
        finish();
    }
}
