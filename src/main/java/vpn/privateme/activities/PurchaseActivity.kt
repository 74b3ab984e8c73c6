/*
 * Shows the purchasable items from PaymentManager.shared in a list and buys the selected one.
 * Selection is kept as a position index in selected_index. updateList and row taps set it, and the
 * buy button passes it to purchase. If the payment manager is still loading when the screen opens,
 * a listener fills the list once the items arrive; otherwise the list is filled at once. A
 * non-cancellable progress HUD covers both the loading wait and the purchase call.
 */
package vpn.privateme.activities

import android.os.Bundle
import android.view.View
import android.widget.AdapterView

import com.kaopiz.kprogresshud.KProgressHUD

import kotlinx.android.synthetic.main.activity_purchase.*

import vpn.privateme.R
import vpn.privateme.Utils.L
import vpn.privateme.Utils.PaymentManager
import vpn.privateme.Utils.PaymentManagerListener
import vpn.privateme.Utils.PaymentManagerPaywall
import vpn.privateme.Utils.PaymentModel
import vpn.privateme.Utils.ServersRepository
import vpn.privateme.adapter.PurchaseAdapter
import vpn.privateme.views.ColorsButtons

class PurchaseActivity : BaseModalActivity() {

    // MARK: - Public local
    var selected_index = -1
    var skuses = listOf<PaymentModel>()

    // MARK: - Public
    lateinit var paymentManager: PaymentManager
    private lateinit var progressDialog: KProgressHUD
    lateinit var purchaseAdapter: PurchaseAdapter // set in updateList

    // MARK: - Setup
    override fun setupLocalization() {
        titleAct.text = L.localize("Purchase title")
        subtitleAct.text = L.localize("Purchase subtitle")
        actionButton.text = L.localize("Buy")
    }

    override fun setupColors() {
        main.setBackgroundResource(ColorsButtons.profileBgColor())
        titleAct.setTextColor(resources.getColor(ColorsButtons.cellTitleColor()))
        subtitleAct.setTextColor(resources.getColor(ColorsButtons.newMessageColor()))
        close.setImageTintList(resources.getColorStateList(ColorsButtons.chevronStateListColor()))
    }

    // MARK: - LifeCycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)


        progressDialog = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)

        close.setOnClickListener {
            onBackPressed()
        }


        actionButton.setOnClickListener {
            if (selected_index != -1) {

                progressDialog.show()
                // The callback receives null on success or an error to show; the selected position
                // is passed as is.
                PaymentManager.shared.purchase(selected_index, this!!, { error ->
                    // Go to success window

                    runOnUiThread {
                        progressDialog.dismiss()

                        if (error != null) {
                            showError(error)
                        } else {
                            showSuccses("Purchased")
                            // After a successful purchase the server list is fetched again.
                            ServersRepository.shared.getServers()
                        }
                    }

                })
            }
        }


        list.setOnItemClickListener { parent: AdapterView<*>?, view: View?, i: Int, l: Long ->
            selected_index = i
            purchaseAdapter.cur = selected_index
            purchaseAdapter.notifyDataSetChanged()
        }

        // While loading, list setup waits for skusGetted on the listener, and the HUD stays up
        // until then.
        if (PaymentManager.shared.isLoading) {
            progressDialog.show()

            PaymentManager.shared.listener = object : PaymentManagerListener {
                override fun skusGetted() {
                    PaymentManager.shared.logPaywall(PaymentManagerPaywall.Banner)


                    updateList()

                    runOnUiThread {
                        progressDialog.dismiss()
                    }
                }
            }
        } else {
            PaymentManager.shared.logPaywall(PaymentManagerPaywall.Banner)
            updateList()
            progressDialog.dismiss()
        }

    }


    fun updateList() {
        skuses = PaymentManager.shared.list()

        // With no items this returns before touching selected_index or the adapter, so a fresh
        // screen keeps -1 and Buy does nothing.
        if (skuses.isEmpty()) return

        // The first item is preselected so Buy works without a tap.
        selected_index = 0

        purchaseAdapter = PurchaseAdapter(
            this,
            R.layout.purchase_cell,
            skuses
        )

        purchaseAdapter.cur = selected_index

        list.setAdapter(purchaseAdapter)
    }

}
