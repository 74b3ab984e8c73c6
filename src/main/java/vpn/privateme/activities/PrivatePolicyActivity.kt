/*
 * Shows a static, localized privacy policy on a modal screen. The base activity's setupColors and
 * setupLocalization hooks supply the theme colors and the title and body strings. The close icon
 * behaves like back.
 */
package vpn.privateme.activities

import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import vpn.privateme.R
import vpn.privateme.Utils.L
import vpn.privateme.views.ColorsButtons

class PrivatePolicyActivity: BaseModalActivity() {
    override fun setupColors() {
        findViewById<RelativeLayout>(R.id.main).setBackgroundColor(resources.getColor(ColorsButtons.chooserBgColor(), null))
        findViewById<TextView>(R.id.textView).setTextColor(resources.getColor(ColorsButtons.cellTitleColor()))
    }

    override fun setupLocalization() {
        findViewById<TextView>(R.id.titleAct).text = L.localize("Private Policy")
        findViewById<TextView>(R.id.textView).text = L.localize("Private Policy text")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private)
        // Routes the close icon through onBackPressed so it behaves the same as the system back
        // action.
        findViewById<ImageView>(R.id.close).setOnClickListener { onBackPressed() }
    }
}
