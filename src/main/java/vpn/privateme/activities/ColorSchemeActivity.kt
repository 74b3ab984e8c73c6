/*
 * Lists the available color schemes in a ListView filled by ColorSchemeAdapter. Tapping a row
 * passes that scheme to ColorSchemeManager.shared.updateScheme and redraws the list, and the
 * screen stays open until close is tapped.
 */
package vpn.privateme.activities

import android.os.Bundle
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import vpn.privateme.R
import vpn.privateme.Utils.ColorSchemeManager
import vpn.privateme.Utils.L
import vpn.privateme.adapter.ColorSchemeAdapter
import vpn.privateme.views.ColorsButtons

class ColorSchemeActivity : BaseModalActivity() {

    override fun setupLocalization() {
        findViewById<TextView>(R.id.titleAct).text = L.localize("Color scheme")
    }

    override fun setupColors() {
        findViewById<RelativeLayout>(R.id.main).setBackgroundColor(resources.getColor(ColorsButtons.chooserBgColor(),null))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuses the language screen's layout, so it relies on that layout's main, titleAct, list
        // and close ids.
        setContentView(R.layout.activity_language)
        val adapter = ColorSchemeAdapter(this)
        findViewById<ListView>(R.id.list).adapter = adapter
        findViewById<ListView>(R.id.list).setOnItemClickListener { _, _, position, _ ->
            ColorSchemeManager.shared.updateScheme(adapter.getItem(position))
            // Redraws the rows so they reflect the newly applied scheme.
            adapter.notifyDataSetChanged()
        }
        findViewById<ImageView>(R.id.close).setOnClickListener {
            onBackPressed()

        }
    }
}
