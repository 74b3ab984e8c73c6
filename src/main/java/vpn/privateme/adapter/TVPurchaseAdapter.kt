/*
 * Shows purchase options on a TV screen as a list, with one cell per PaymentModel. Each cell shows
 * the price and a label taken from the subscription period. onCreateViewHolder inflates a cell,
 * and onBindViewHolder passes the item at that position and the adapter's listener to
 * ViewHolder.bind. Tapping a cell hands that PaymentModel back through OnItemClickListener.
 */
package vpn.privateme.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.tv_purchase_cell.view.*
import vpn.privateme.R
import vpn.privateme.Utils.L
import vpn.privateme.Utils.PaymentModel
import vpn.privateme.Utils.tvFocusable

class TVPurchaseAdapter(
    private val listener: OnItemClickListener,
    private var items: List<PaymentModel>
) :
    RecyclerView.Adapter<TVPurchaseAdapter.ViewHolder>() {

    private var currentSelected = 0

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(
            sku: PaymentModel,
            listener: OnItemClickListener?
        ) {
            view.findViewById<TextView>(R.id.pPrice).text = sku.price

            // Third char 'Y' marks a yearly plan; otherwise the second char is the month count
            if (sku.subscriptionPeriod[2] == 'Y') {
                view.pHeader.text = L.localize("Year")
                view.pSize.text = L.localize("license")
            } else {
                view.pHeader.text = "${sku.subscriptionPeriod[1]}"
                view.pSize.text = L.localize("month license")
            }

            // The click reports the bound item, and a null listener makes the tap do nothing.
            view.setOnClickListener { listener?.onItemClick(sku) }
            view.tvFocusable()
        }
    }

    interface OnItemClickListener {
        fun onItemClick(skuDetails: PaymentModel)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater.inflate(R.layout.tv_purchase_cell, parent, false))
    }

    // bind the data back onto the views.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

}
