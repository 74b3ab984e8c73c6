/*
 * Shows a blocking notice with a banner ad, a button that opens an email chooser for contacting
 * support, and a button that quits the app. The layout, ad request and click listeners are set up
 * once in onCreate. The texts are localized in onResume, so they are set again each time the
 * screen comes back to the front.
 */
package vpn.privateme.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import vpn.privateme.R
import vpn.privateme.Utils.L

class BlockedActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blocked)

        val adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.adView).loadAd(adRequest)

        findViewById<Button>(R.id.actionButton).setOnClickListener {
            sendEmail()
        }

        findViewById<Button>(R.id.exit).setOnClickListener {
            // finishAffinity closes this activity and those below it with the same affinity, then
            // System.exit stops the process.
            finishAffinity()
            System.exit(0)
        }

    }

    override fun onResume() {
        super.onResume()
        findViewById<TextView>(R.id.message).text = L.localize("blockedMessage")
        findViewById<Button>(R.id.actionButton).text = L.localize("Support")
        findViewById<Button>(R.id.exit).text = L.localize("Exit")
    }

    fun sendEmail() {
        val subject = L.localize("Support")

        val emailIntent = Intent(Intent.ACTION_SEND)

        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        emailIntent.putExtra(Intent.EXTRA_TEXT, "")
        // The message/rfc822 type steers the chooser toward email apps.
        emailIntent.type = "message/rfc822"

        startActivity(Intent.createChooser(emailIntent, "Send Email using:"))
    }
}
