package vpn.privateme.views

import vpn.privateme.Utils.L

class SignField(var minLength: Int = 4, var isOptional: Boolean = false, var isExactValue: Boolean = false) {
    var error: String? = null
    var value = ""
    /**
     * Reading isValid also sets or clears error. Example: minLength 4 rejects "abc" and accepts
     * "abcd"; with isExactValue, "abcde" is rejected too.
     */
    val isValid: Boolean
        get() {
            // Optional fields always pass and keep their previous error.
            if (isOptional) return true
            val err: String = if (isExactValue) L.localize("Length must be $minLength") else L.localize("Length must be more then $minLength")
            val ok = value.isNotEmpty() && if (isExactValue) value.length == minLength else value.length >= minLength
            error = if (!ok) err else null
            return ok
        }
}
