// Stand-in for the com.openvpn.Durai OpenVPN engine (native code, no published artifact): not rebuilt.
package com.openvpn.Durai;

public class Constants {
    public static final String VPN_PROFILE_NAME = "PrivateMe";
}
