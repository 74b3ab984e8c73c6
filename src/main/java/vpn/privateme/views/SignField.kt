package vpn.privateme.views

import vpn.privateme.Utils.L

class SignField(var minLength: Int = 4, var isOptimal: Boolean = false, var isExectValue: Boolean = false) {
    var error: String? = null
    var value = ""
    /**
     * Reading isValid also sets or clears error. Example: minLength 4 rejects "abc" and accepts
     * "abcd"; with isExectValue, "abcde" is rejected too.
     */
    val isValid: Boolean
        get() {
            // Optional fields always pass and keep their previous error.
            if (isOptimal) return true
            val err: String = if (isExectValue) L.localize("Length must be $minLength") else L.localize("Length must be more then $minLength")
            val ok = value.isNotEmpty() && if (isExectValue) value.length == minLength else value.length >= minLength
            error = if (!ok) err else null
            return ok
        }
}
