/*
 * Builds a Country for every region code libphonenumber supports, named by its display name in the
 * default locale, and sorts the full list by that name.
 */
package vpn.privateme.models

import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.io.Serializable
import java.util.Locale

/**
 * A country for phone numbers: ISO code, display name and dial code ("+" and digits), for every
 * region libphonenumber knows.
 */
class Country(val code: String, val name: String, val dialCode: String) : Serializable {

    companion object {

        fun getAllCountries(): List<Country> {
            return PhoneNumberUtil.getInstance().supportedRegions.map { of(it) }.sortedBy { it.name }
        }

        /** The locale's country, or the US when the locale names none that has a dial code. */
        fun getCountryByLocale(locale: Locale): Country {
            val known = PhoneNumberUtil.getInstance().supportedRegions.contains(locale.country)
            return of(if (known) locale.country else "US")
        }

        private fun of(code: String): Country {
            // The dial code is "+" followed by the numeric calling code, so region "NL" gives
            // "+31".
            return Country(code, Locale("", code).displayCountry, "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(code))
        }
    }
}
