/*
 * Wraps one private SharedPreferences file as a string store, so every DatabaseHandler made from
 * the same package sees the same values.
 */
package com.renlalin.vpnsdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's persistent registry of named string values, kept in "<package>_registry".
 */
public class DatabaseHandler {
    private final SharedPreferences registry;

    public DatabaseHandler(Context context) {
        registry = context.getSharedPreferences(context.getPackageName() + "_registry", Context.MODE_PRIVATE);
    }

    /** Returns null when the name was never set. */
    public String getRegistryValue(String name) {
        return registry.getString(name, null);
    }

    public void setRegistryValue(String name, String value) {
        // apply saves to disk in the background, but a later get sees the value at once; a null
        // value removes the name.
        registry.edit().putString(name, value).apply();
    }
}
