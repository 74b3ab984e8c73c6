// Stand-in for the com.openvpn.Durai OpenVPN engine (native code, no published artifact): not rebuilt.
// Reports Connecting, then Connected once the profile's remote accepts a TCP connection from this
// machine, and Disconnected on stop. No tunnel carries traffic.
package com.openvpn.Durai.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.openvpn.Durai.LaunchVPN;
import com.openvpn.Durai.VpnProfile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import vpn.privateme.activities.TabBarActivity;
import vpn.privateme.activities.VPNStatus;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "START_SERVICE";
    private final Handler main = new Handler(Looper.getMainLooper());
    private Socket remote;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    public interface Management {
        void stopVPN();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? new LocalBinder() : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : ProfileManager.getInstance(this).get(intent.getStringExtra(LaunchVPN.EXTRA_KEY));
        if (profile == null) return START_NOT_STICKY;
        stop(false);
        TabBarActivity.Companion.vpnStatus(VPNStatus.Connecting);
        Socket socket = remote = new Socket();
        new Thread(() -> {
            try {
                socket.connect(new InetSocketAddress(profile.mServerName, profile.mServerPort), 10000);
                main.post(() -> {
                    if (remote != socket) return;
                    ProfileManager.setConnectedVpnProfile(this, profile);
                    TabBarActivity.Companion.vpnStatus(VPNStatus.Connected);
                });
            } catch (IOException e) {
                // An unreachable remote stays Connecting, as a real engine keeps retrying.
            }
        }, "openvpn").start();
        return START_NOT_STICKY;
    }

    public Management getManagement() {
        return () -> stop(true);
    }

    private void stop(boolean report) {
        try {
            if (remote != null) remote.close();
        } catch (IOException ignored) {
        }
        remote = null;
        if (report) TabBarActivity.Companion.vpnStatus(VPNStatus.Disconnected);
    }

    @Override
    public void onDestroy() {
        stop(false);
        super.onDestroy();
    }
}
