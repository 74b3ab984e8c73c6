/*
 * Remembers which one-time tutorial hints have been shown, as boolean flags mirrored in the
 * default shared preferences under keys equal to the property names. attachContext must be called
 * first: it sets the lateinit preferences and loads every flag, defaulting to false. Each set
 * method only turns its flag on, updating memory and preferences together, so no method here
 * clears a flag.
 */
package vpn.privateme.Utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class TutorialManager {
	companion object {
		val shared = TutorialManager()
	}
	/**
	 * Flags are read back from preferences in attachContext. Setters persist through apply(), which
	 * writes asynchronously.
	 */
	var isOptimalShown: Boolean = false
	/**
	 * Assigning these public vars directly changes memory only; only the set methods persist a
	 * value.
	 */
	var isListShown: Boolean = false
	var isListShownButtonShow: Boolean = false
	var isPurchaseShown: Boolean = false
	var isForgotShown: Boolean = false
	var isResendShown: Boolean = false

	/**
	 * Uninitialized until attachContext runs; calling any set method before that throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var preferences: SharedPreferences
	fun setOptimal() {
		isOptimalShown = true
		preferences.edit().putBoolean("isOptimalShown", isOptimalShown).apply()
	}
	fun setList() {
		isListShown = true
		preferences.edit().putBoolean("isListShown", isListShown).apply()
	}
	fun setPurchase() {
		isPurchaseShown = true
		preferences.edit().putBoolean("isPurchaseShown", isPurchaseShown).apply()
	}
	fun setForgotShown() {
		isForgotShown = true
		preferences.edit().putBoolean("isForgotShown", isForgotShown).apply()
	}
	fun setListShownButtonShow() {
		isListShownButtonShow = true
		preferences.edit().putBoolean("isListShownButtonShow", isListShownButtonShow).apply()
	}
	fun setResendShown() {
		isResendShown = true
		preferences.edit().putBoolean("isResendShown", isResendShown).apply()
	}
	fun attachContext(context: Context) {
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context)
		isOptimalShown = preferences.getBoolean("isOptimalShown", false)
		isListShown = preferences.getBoolean("isListShown", false)
		isListShownButtonShow = preferences.getBoolean("isListShownButtonShow", false)
		isPurchaseShown = preferences.getBoolean("isPurchaseShown", false)
		isForgotShown = preferences.getBoolean("isForgotShown", false)
		isResendShown = preferences.getBoolean("isResendShown", false)
	}
}
