/*
 * Wraps the app's private SharedPreferences files. Start parameters and per-domain tokens live in
 * the file named after the package plus "_vpngn", and account details live in the one with
 * "_preferences". Values are stored as JSON and written with apply, which saves in the background.
 */
package com.renlalin.vpnsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class Preferences {

    private static byte[] K = new byte[] {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    static SharedPreferences getSharedPreferencesMulti(String name,
                                                       Context c) {
        return c.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getDefaultSharedPreferences(Context c) {
        return c.getSharedPreferences(c.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
    }

    public static SharedPreferences getVPNGNSharedPreferences(Context c) {
        return c.getSharedPreferences(c.getPackageName() + "_vpngn",
                Context.MODE_PRIVATE);
    }

    /**
     * Besides storing the whole parameter set, this mirrors the token under a per-subdomain key,
     * where getTokenForDomain finds it. For example, subdomain "eu" uses VPNGN__TOKEN__eu. An
     * empty token removes that key instead.
     */
    public static void setVPNGNParameters(Context c, StartParameters params) {
        SharedPreferences prefs = getVPNGNSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Constants.START_PARAMETERS, (new Gson()).toJson(params));
        if ("".equals(params.getToken())) {
            editor.remove("VPNGN__TOKEN__" + params.getSubdomain());
        } else {
            editor.putString("VPNGN__TOKEN__" + params.getSubdomain(), params.getToken());
        }
        editor.apply();
    }

    /**
     * Returns null when no parameters have been saved.
     */
    public static StartParameters getVPNGNParameters(Context c) {
        SharedPreferences prefs = getVPNGNSharedPreferences(c);
        String JSON = prefs.getString(Constants.START_PARAMETERS, null);
        return JSON == null ? null : (new Gson()).fromJson(JSON, StartParameters.class);
    }

    public static void setTokenForDomain(Context c, String domainName, String token) {
        SharedPreferences prefs = getVPNGNSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("VPNGN__TOKEN__" + domainName, token);
        editor.apply();
    }

    /**
     * Returns null when no token is stored for that domain.
     */
    public static String getTokenForDomain(Context c, String domainName) {
        SharedPreferences prefs = getVPNGNSharedPreferences(c);
        return prefs.getString("VPNGN__TOKEN__" + domainName, null);
    }

    /**
     * If serialization throws, the error is printed and the previously stored details stay.
     */
    public static void setAccountDetails(Context c, AccountDetails accountDetails) {
        SharedPreferences prefs = getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        try{
            editor.putString(Constants.ACCOUNT_DETAILS, accountDetails.toJSON());
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void clearAccountDetails(Context c) {
        SharedPreferences prefs = getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        // Putting null removes the key, so getAccountDetails then returns null.
        editor.putString(Constants.ACCOUNT_DETAILS, null);
        editor.apply();
    }

    /**
     * JSON that fails to parse is treated like no details, and null is returned.
     */
    public static AccountDetails getAccountDetails(Context c) {
        SharedPreferences prefs = getDefaultSharedPreferences(c);
        String JSON = prefs.getString(Constants.ACCOUNT_DETAILS, null);
        AccountDetails accountDetails = null;
        if (JSON != null) {
            try {
                accountDetails = AccountDetails.fromJSON(JSON);
            } catch (Exception ex) {
            }
        }
        return accountDetails;
    }

}
