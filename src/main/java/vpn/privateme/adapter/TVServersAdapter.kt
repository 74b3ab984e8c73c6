/*
 * Lists VPN servers as focusable TV cells, each showing the localized name, flag image and ping
 * icon, plus markers for the optimal server and for servers that need a purchase. Binding reads
 * shared state from outside the adapter: ServersRepository.optimalServer decides the optimal
 * marker, and TvContainer.currentServer decides the green-bordered background. updateList swaps
 * the whole list and rebinds every row, which is also how changes to that shared state reach cells
 * already on screen. Taps go back to the caller through OnItemClickListener with the bound Server.
 */
package vpn.privateme.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.tv_country_cell.view.*
import vpn.privateme.R
import vpn.privateme.Utils.ApiConstants
import vpn.privateme.Utils.L
import vpn.privateme.Utils.ServersRepository
import vpn.privateme.Utils.tvFocusable
import vpn.privateme.activities.TvContainer
import vpn.privateme.models.Server
import vpn.privateme.views.ColorsButtons

class TVServersAdapter(
        private val listener: OnItemClickListener,
        private var items: List<Server>
) :
        RecyclerView.Adapter<TVServersAdapter.ViewHolder>() {

    private var currentSelected = 0

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(
            server: Server,
            listener: OnItemClickListener?,
            currentCheck: Boolean = false
        ) {
            view.countryname.text = L.localize(server.name)
            view.countryping.visibility = View.VISIBLE

            view.countrycheck.visibility = if (currentCheck) View.VISIBLE else View.INVISIBLE
            view.countryOptimal.visibility =
                if (server == ServersRepository.optimalServer.get()) View.VISIBLE else View.GONE
            // The purchase marker is the inverse of canBeUsed: it is hidden for usable servers and
            // shown otherwise.
            view.purchase.visibility = when {
                server.canBeUsed() -> View.GONE
                else -> View.VISIBLE
            }
            view.countryping.setImageResource(
                ColorsButtons.pingListImage(
                    server.pingDescription()
                )
            )
            Glide.with(view.context).load(Uri.parse(ApiConstants.imageUrl(server))).into(view.countryflag)
            // There are three backgrounds: unusable servers get grey whatever the selection, a
            // usable server equal to TvContainer.currentServer gets the green border, and other
            // usable servers get plain white.
            if (server.canBeUsed()) {
                if (server == TvContainer.currentServer) {
                    view.setBackgroundResource(R.drawable.white_filled_green_border_shape)
                } else {
                    view.setBackgroundResource(R.drawable.white_filled_shape)
                }
            } else {
                view.setBackgroundResource(R.drawable.grey_filled_shape)
            }
            view.setOnClickListener { listener?.onItemClick(server) }

            view.tvFocusable()

        }
    }

    /**
     * Replaces the list reference rather than its contents, then rebinds every row, since no
     * changed range is reported.
     */
    fun updateList(list: List<Server>) {
        items = list
        notifyDataSetChanged()
    }

    interface OnItemClickListener {
        fun onItemClick(server: Server)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(
            inflater.inflate(
                R.layout.tv_country_cell,
                parent,
                false
            )
        )
    }

    // bind the data back onto the views.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

}
