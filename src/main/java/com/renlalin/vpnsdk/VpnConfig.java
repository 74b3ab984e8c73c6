/*
 * Builds a tunnel configuration for one of several protocols and starts OpenVPNService with it
 * through an intent. The config field is shared state. getSS2Config and generateWgConfig fill it
 * asynchronously and report it through ConfigListener. generateConfigFileForClient fills it
 * synchronously, either from the annex or from a downloaded template, and then starts the service
 * at once. getIntent reads config together with the fields set by the most recent of these calls,
 * so it must follow one of them. Any failure leaves config null.
 */
package com.renlalin.vpnsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.selsano.openvpn.OpenVPNService;
import com.selsano.openvpn.ShadowSocksConfig;
import com.renlalin.vpnsdk.interfaces.ConfigListener;
import com.renlalin.vpnsdk.rest.ApiClient;
import com.renlalin.vpnsdk.rest.ApiInterface;
import com.renlalin.vpnsdk.rest.model.DnsResponse;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VpnConfig {

    private String mServerName;
    private String mServerPort;
    private String mServerProtocol;
    private String mAnnex;
    private String mDisallowedPackages;
    private String userName;
    private String password;
    private String loginPassword;
    private String config = null;

    /**
     * Action of the FINISHED status broadcast, built from the package prefix; for example, prefix
     * com.example gives com.example.VPN_STATUS.
     */
    private String BROADCAST_STATUS;

    public String getServerName() {
        return mServerName;
    }

    public String getServerPort() {
        return mServerPort;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    VpnConfig(String username, String password, String packagePrefix) {
        this.userName = username;
        this.password = password;
        this.BROADCAST_STATUS = packagePrefix + ".VPN_STATUS";
    }

    /**
     * Values are copied into extras as they are, so a null config or null disallowed packages are
     * passed on as null. The protocol and server fields come from whichever setup method ran last.
     */
    public Intent getIntent(Context context){
        Intent serviceIntent = new Intent(context , OpenVPNService.class);
        serviceIntent.setAction("OPENVPN_SERVICE_CONNECT");
        serviceIntent.putExtra("protocol", mServerProtocol);
        serviceIntent.putExtra("config", config);
        serviceIntent.putExtra("username", userName);
        serviceIntent.putExtra("password", password);
        serviceIntent.putExtra("disallowed_packages", mDisallowedPackages);
        return serviceIntent;
    }

    /**
     * Only the DNS list is fetched; the cipher is fixed, and the server, port and password come
     * from the caller. The listener receives the JSON built by ShadowSocksConfig, or null when the
     * body is empty or the call fails.
     */
    public void getSS2Config(Context context, String serverName, String serverPort, String password, ConfigListener configListener) {
        mServerName = serverName;
        mServerPort = serverPort;
        mAnnex = "";
        mDisallowedPackages = "";
        mServerProtocol = "ss2";

        ApiInterface service = ApiClient.getApiInterface();
        Call<DnsResponse> call = service.getDnsConfiguration();
        call.enqueue(new Callback<DnsResponse>() {
            @Override
            public void onResponse(Call<DnsResponse> call, Response<DnsResponse> response) {
                DnsResponse dnsResponse = response.body();
                if (dnsResponse == null) {
                    config = null;
                    configListener.onConfigReceived(null);
                    return;
                }
                // The same cipher is used for every server.
                String method = "chacha20-ietf-poly1305";

                ShadowSocksConfig shadowSocksConfig = new ShadowSocksConfig(serverName, serverPort, method, password, dnsResponse.dns);
                config = shadowSocksConfig.toJSON();

                configListener.onConfigReceived(config);
            }

            @Override
            public void onFailure(Call<DnsResponse> call, Throwable t) {
                config = null;
                configListener.onConfigReceived(null);
            }
        });

    }

    /**
     * Uses the annex as the whole config and always returns true. The directive is added at the
     * end only when the annex does not already contain it followed by a newline.
     */
    private boolean getConfigFromAnnex(String annex) {
        StringBuilder res = new StringBuilder();
        res.append(annex);
        // append machine-readable-output if the annex lacks it
        if (!annex.contains("machine-readable-output\n")) {
            res.append("machine-readable-output\n");
        }

        config = res.toString();
        Log.d("VPNSDK", "Attempting to start openvpn for architecture " + System.getProperty("os.arch").toString());
        Log.d("VPNSDK", "Android version " + Integer.toString(Build.VERSION.SDK_INT));
        return true;
    }

    /**
     * Blocks on Retrofit execute(), so it must not run on the main thread. It prepends fixed
     * directives to the downloaded template, fills the %%...%% placeholders, and appends the annex
     * and then, on port 443, the certificate. Any failure clears config and returns false.
     */
    private boolean getConfig(Context context, boolean persistTun, String annex) {
        String cert = "";
        ApiInterface apiInterface = ApiClient.getApiInterface();
        Call<ResponseBody> call = apiInterface.getTempConfiguration();

        try {
            Response<ResponseBody> response = call.execute();

            if (response.isSuccessful()) {
                // On port 443 the TLS cert is fetched and embedded into the configuration
                if (mServerPort.equals("443")) {
                    Call<ResponseBody> certCall = apiInterface.getTLSCert(mServerName);
                    try {
                        Response<ResponseBody> certResponse = certCall.execute();
                        if (!certResponse.isSuccessful()) {
                            config = null;
                            return false;
                        }
                        cert = certResponse.body().string();
                    } catch (IOException ex) {
                        config = null;
                        return false;
                    }
                }
                // Build the config file
                String statusLocation = "", logLocation = "";
                try {
                    String tempLocation = context.getCacheDir().getAbsolutePath();
                    statusLocation = tempLocation + File.separator + "openvpn_status.log";
                    logLocation = tempLocation + File.separator + "openvpn.log";


                    String decodedConfig = "machine-readable-output\n";
                    decodedConfig += "allow-recursive-routing\n";
                    decodedConfig += "ifconfig-nowarn\n";
                    decodedConfig += "tun-ipv6\n";
                    decodedConfig += response.body().string();
                    // The block-outside-dns line stays in the file but is commented out, so it has
                    // no effect.
                    decodedConfig = decodedConfig.replace("setenv opt block-outside-dns", "#setenv opt block-outside-dns");
                    decodedConfig = decodedConfig.replace("%%server-proto%%", mServerProtocol);
                    decodedConfig = decodedConfig.replace("%%server-ip%%", mServerName);
                    decodedConfig = decodedConfig.replace("%%server-port%%", mServerPort);
                    decodedConfig = decodedConfig.replace("%%server-status%%", statusLocation);
                    decodedConfig = decodedConfig.replace("%%server-log%%", logLocation);
                    // With persistTun, the extra directives are inserted right after the comp-lzo
                    // line, so a template without "comp-lzo\n" gets none of them.
                    if (persistTun)
                        decodedConfig = decodedConfig.replace("comp-lzo\n", "comp-lzo\npersist-tun\nconnect-retry-max infinite\npreresolve\n");
                    if (annex != null) {
                        decodedConfig += annex;
                    }
                    decodedConfig += cert;
                    config = decodedConfig;
                    Log.d("VPNSDK", "Attempting to start openvpn for architecture " + System.getProperty("os.arch").toString());
                    Log.d("VPNSDK", "Android version " + Integer.toString(Build.VERSION.SDK_INT));
                    return true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (IOException e) {
        }
        config = null;
        return false;
    }

    /**
     * Downloads a template and fills the {{...}} placeholders with the caller's keys, address,
     * server and port. A placeholder missing from the template is simply not filled, and a null
     * body or failed call reports null.
     */
    public void generateWgConfig(Context context, String serverName, String serverPort, String serverKey, String privateKey, String localIP, ConfigListener configListener) {
        mServerProtocol = "wg";
        mServerName = serverName;
        mServerPort = serverPort;
        mAnnex = "";
        mDisallowedPackages = "";

        ApiInterface service = ApiClient.getApiInterface();
        Call<ResponseBody> call = service.getWgConfiguration();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ResponseBody body = response.body();
                if (body == null) {
                    config = null;
                    configListener.onConfigReceived(null);
                    return ;
                }
                try {
                    config = body.string();
                } catch (IOException e) {
                    config = null;
                    configListener.onConfigReceived(null);
                    return ;
                }

                config = config.replace("{{PRIVATE_KEY}}", privateKey);
                config = config.replace("{{IP}}", localIP);
                config = config.replace("{{PUBLIC_KEY}}", serverKey);
                config = config.replace("{{SERVER}}", serverName);
                config = config.replace("{{PORT}}", serverPort);
                configListener.onConfigReceived(config);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                config = null;
                configListener.onConfigReceived(null);
            }
        });
    }

    /**
     * Chooses the config source. If protocol, name and port are all empty, the annex is a complete
     * config. For "wg" or "ss2", the annex is used unchanged as the config. Anything else
     * downloads a template through getConfig, which blocks, so that path must run off the main
     * thread.
     */
    public void generateConfigFileForClient(Context context, String serverName, String serverProtocol, String serverPort, boolean persistTun, String annex, String disallowedPackages) {
        boolean isSuccessful;
        mServerName = serverName;
        mServerPort = serverPort;
        mServerProtocol = serverProtocol;
        mAnnex = annex;
        mDisallowedPackages = disallowedPackages;

        if ("".equals(serverProtocol) && "".equals(serverName) && "".equals(serverPort)) {
            isSuccessful = getConfigFromAnnex(annex);
        }
        else if ("wg".equals(serverProtocol) || "ss2".equals(serverProtocol)){
            isSuccessful = true;
            config = annex;
        }
        else isSuccessful = getConfig(context, persistTun, annex);

        // From Android 8 on, a service started in the background must use startForegroundService.
        if (isSuccessful) {
            Intent vpnService = getIntent(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(vpnService);
            else
                context.startService(vpnService);
        } else {
            // No config could be built: report the connection as finished
            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_STATUS);
            statusIntent.putExtra("status", "FINISHED");
            context.sendBroadcast(statusIntent);
        }
    }
}
