// Stand-in for the native IKEv2 engine used where the platform VpnManager is not (Amazon devices,
// Android before 11). It moves no packets; like the OpenVPN stand-in it reports over the management
// socket and reaches CONNECTED only when the config's "remote" accepts a TCP connection.
package com.selsano.openvpn;

import android.content.Context;

public class IPSecInstance extends OpenVPNInstance {
    public IPSecInstance(Context context, OpenVPNService service) {
        super(context, service);
    }
}
