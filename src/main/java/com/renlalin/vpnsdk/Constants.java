/*
 * Shared constants: the preference keys under which start parameters and account details are
 * saved, plus the other app's process name and the ping cap.
 */
package com.renlalin.vpnsdk;

public class Constants {
    /** Preference keys. */
    public static final String START_PARAMETERS = "start_parameters";
    public static final String ACCOUNT_DETAILS = "account_details";
    /** Process of the other VPN app that shares the "com.keenow.openvpn" broadcasts. */
    public static final String PROCESS_NAME = "com.keenow.openvpn";
    /** Longest ping time counted, in milliseconds. */
    public static final double MAX_LATENCY = 1000;
}
