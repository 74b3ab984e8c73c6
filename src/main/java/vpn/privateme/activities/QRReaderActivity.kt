/*
 * Scans a QR code with the back camera and sends its payload to DeviceManager.shared.activateTv.
 * The result is preset to FAIL so leaving without a scan reports failure. The camera runs only
 * between onResume and onPause. On a usable read, decoding is switched off, the result becomes
 * DONE and the screen closes.
 */
package vpn.privateme.activities

import android.graphics.PointF
import android.os.Bundle

import com.dlazaro66.qrcodereaderview.QRCodeReaderView

import kotlinx.android.synthetic.main.activity_qr_reader.*

import vpn.privateme.R
import vpn.privateme.Utils.DeviceManager
import vpn.privateme.Utils.L

class QRReaderActivity : BaseActivity(), QRCodeReaderView.OnQRCodeReadListener {
    override fun setupLocalization() {
        titleAct.text = L.localize("QR Reader")
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_reader)

        close.setOnClickListener {
            onBackPressed()
        }

        qrView.setOnQRCodeReadListener(this)
        qrView.setQRDecodingEnabled(true)
        // The camera refocuses every 2000 ms.
        qrView.setAutofocusInterval(2000L)
        qrView.setBackCamera()

        setResult(ActivityResult.FAIL.value)
    }

    override fun onResume() {
        super.onResume()
        qrView.startCamera()
    }

    override fun onPause() {
        super.onPause()
        qrView.stopCamera()
    }

    override fun onQRCodeRead(text: String?, points: Array<out PointF>?) {
        var str = text?.replace("try2catch_sync_app://", "")
        if ((str?.length ?: 0) > 0) {
            // Decoding stops first so later frames cannot activate twice.
            qrView.setQRDecodingEnabled(false)
            DeviceManager.shared.activateTv(str!!)
            setResult(ActivityResult.DONE.value)
            onBackPressed()
        }


    }
}
