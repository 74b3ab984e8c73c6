/*
 * Holds the light or dark color scheme. It stores the scheme in default shared preferences as an
 * int (0 for light, 1 for dark) and mirrors it in an ObservableField that bindings can observe.
 * attachPreferences must run before the instance is created, because init reads the preferences.
 */
package vpn.privateme.Utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import androidx.databinding.ObservableField

class ColorSchemeManager {

    companion object {
        private const val COLOR_SCHEME_KEY = "COLOR_SHEME_KEY"

        fun attachPreferences(context: Context) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context)
            shared = ColorSchemeManager()
        }

        private lateinit var preferences: SharedPreferences
        lateinit var shared: ColorSchemeManager
        var scheme: ObservableField<ColorSchemeType> =
            ObservableField(ColorSchemeType.Light)

        val list = listOf(ColorSchemeType.Light, ColorSchemeType.Dark)
    }

    var currentScheme: ColorSchemeType

    init {
        // Any stored value other than 0 is read as Dark, and a missing key gives Light.
        val scheme = preferences.getInt(COLOR_SCHEME_KEY, 0)

        currentScheme = if (scheme == 0) ColorSchemeType.Light
        else ColorSchemeType.Dark

        Companion.scheme.set(currentScheme)
    }

    fun updateScheme(to: ColorSchemeType) {
        currentScheme = to
        scheme.set(to)

        var code = 0
        when(currentScheme) {
            ColorSchemeType.Light -> code = 0
            ColorSchemeType.Dark -> code = 1
        }

        // apply updates memory at once but writes to disk asynchronously.
        preferences.edit().putInt(COLOR_SCHEME_KEY, code).apply()
    }

}
