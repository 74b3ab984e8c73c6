/*
 * Lists the languages in L.langs. Picking one makes it L.currentLocale, saves it under "locale" in
 * the default shared preferences, calls DeviceManager.shared.update and closes the screen.
 */
package vpn.privateme.activities

import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import vpn.privateme.R
import vpn.privateme.Utils.DeviceManager
import vpn.privateme.Utils.L
import vpn.privateme.adapter.LanguageAdapter
import vpn.privateme.views.ColorsButtons

class LanguageActivity : BaseModalActivity() {

    override fun setupLocalization() {
        findViewById<TextView>(R.id.titleAct).text = L.localize("Language")
    }

    override fun setupColors() {
        findViewById<RelativeLayout>(R.id.main).setBackgroundColor(resources.getColor(ColorsButtons.chooserBgColor(),null))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shares its layout with the color scheme screen.
        setContentView(R.layout.activity_language)
        val adapter = LanguageAdapter(this, L.langs)
        findViewById<ListView>(R.id.list).adapter = adapter
        findViewById<ListView>(R.id.list).setOnItemClickListener { _, _, position, _ ->
            L.currentLocale = adapter.getItem(position)
            // apply writes in the background, and the value is stored so it can be read back
            // later.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("locale", L.currentLocale).apply()
            // Called after the locale is set and saved, so the update sees the new value.
            DeviceManager.shared.update()
            finish()
        }
        findViewById<ImageView>(R.id.close).setOnClickListener {
            onBackPressed()

        }
    }
}
