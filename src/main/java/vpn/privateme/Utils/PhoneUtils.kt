/*
 * Checks whether a phone number is valid for a numeric country calling code. The code is mapped to
 * a libphonenumber region, the number is parsed against that region, and validity is tested; a
 * parse failure returns false.
 */
package vpn.privateme.Utils

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber

class PhoneUtils {

    companion object {
        fun validateNumber(countryCode: String, phNumber: String): Boolean {

            val phoneUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()
            // A non-numeric countryCode throws NumberFormatException here, outside the try, so the
            // caller receives the exception.
            val isoCode = phoneUtil.getRegionCodeForCountryCode(countryCode.toInt())
            var isValid: Boolean = false

            try {


                var numberProto: Phonenumber.PhoneNumber = phoneUtil.parse(phNumber, isoCode);
                isValid = phoneUtil.isValidNumber(numberProto)
            }
            catch (e: NumberParseException) {
                isValid = false
            }

            return isValid
        }
    }

}
