/*
 * Shows the purchase options from PaymentManager.shared.list() in a horizontal list, and a click
 * passes the chosen PaymentModel to TvContainer.openSku. Creating the view also logs the Main
 * paywall, once for each view creation. On each resume the title is localized, and after a short
 * delay on a background coroutine the list scrolls to its start and its first child gets focus.
 */
package vpn.privateme.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pawegio.kandroid.runOnUiThread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import vpn.privateme.R
import vpn.privateme.Utils.L
import vpn.privateme.Utils.PaymentManager
import vpn.privateme.Utils.PaymentManagerPaywall
import vpn.privateme.Utils.PaymentModel
import vpn.privateme.activities.TvContainer
import vpn.privateme.adapter.TVPurchaseAdapter

class TvPurchaseFragment : Fragment() {


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.tv_fragment_purchase, container, false)


        // Create an adapter for the RecyclerView
        val adapter = TVPurchaseAdapter(object : TVPurchaseAdapter.OnItemClickListener {
            override fun onItemClick(skuDetails: PaymentModel) {
                (activity as? TvContainer)?.openSku(skuDetails)
            }

        }, PaymentManager.shared.list())
        // Runs inside onCreateView, so the paywall is logged again whenever the fragment's view is
        // rebuilt, not only when the fragment is first added.
        PaymentManager.shared.logPaywall(PaymentManagerPaywall.Main)

        // Set up the RecyclerView with a horizontal linear layout manager
        val layoutManager = LinearLayoutManager(requireContext())
        // Horizontal orientation places the items side by side, so left and right are the
        // directions that move along the list.
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        view.findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.recycler).adapter = adapter


        return view
    }

    override fun onResume() {
        super.onResume()
        // The 100 ms wait runs on the IO dispatcher, and the view work is then posted to the main
        // thread. The wait gives the list a chance to lay out its children before getChildAt(0) is
        // read; with no children, that call yields null and focus is left alone.
        CoroutineScope(Dispatchers.IO).launch {
            delay(100)
            runOnUiThread {
                if (requireView().findViewById<RecyclerView>(R.id.recycler) == null) return@runOnUiThread
                requireView().findViewById<RecyclerView>(R.id.recycler).smoothScrollToPosition(0)
                requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager?.getChildAt(0)
                    ?.requestFocus()
            }
        }
        // This title is set at once on the main thread, before the delayed block above runs.
        requireView().findViewById<TextView>(R.id.title).text = L.localize("Purchase title")
    }
}
