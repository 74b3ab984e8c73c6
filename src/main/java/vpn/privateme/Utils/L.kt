/*
 * Reads the text table again from FirebaseHelper.locale on every access, so nothing is cached and
 * a replaced table takes effect on the next lookup.
 */
package vpn.privateme.Utils

import java.util.Locale

/**
 * Localisation from the table FirebaseHelper.locale holds (the database root): locale -> key ->
 * text. A key with no text for the current locale is shown as it is.
 */
class L {
    companion object {
        /** The device language until Splash sets the stored one. */
        var currentLocale: String = Locale.getDefault().language

        private val table: Map<*, *>?
            get() = FirebaseHelper.locale.get() as? Map<*, *>

        /** The table's locales. */
        val langs: ArrayList<String>
            get() = ArrayList(table?.keys?.map { it.toString() }?.sorted() ?: emptyList())

        fun localize(key: String): String {
            return (table?.get(currentLocale) as? Map<*, *>)?.get(key) as? String ?: key
        }
    }
}
