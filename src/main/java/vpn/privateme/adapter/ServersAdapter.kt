/*
 * Fills an Android list with server rows sorted by ping. Each row shows a flag, a localized name,
 * a ping icon, a check mark for `selected`, a badge for the optimal server and a purchase icon for
 * servers that cannot be used. setList rebuilds the private model list, and getView inflates a
 * country_cell for each position and picks the country or the server sub-layout from the model's
 * flags. getView sets textColor before it calls either setup method, because both of them read it.
 * A tap on the first row's chevron is passed to the ChevronClickerListener.
 */
package vpn.privateme.adapter

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import vpn.privateme.R
import vpn.privateme.Utils.ApiConstants
import vpn.privateme.Utils.ColorSchemeManager
import vpn.privateme.Utils.ColorSchemeType
import vpn.privateme.Utils.L
import vpn.privateme.Utils.ServersRepository
import vpn.privateme.models.Server
import vpn.privateme.views.ColorsButtons

class ServersAdapter(private val context: Context, private val listener: ChevronClickerListener): BaseAdapter() {
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Only setList rebuilds this list, and it does not call notifyDataSetChanged, so the list view
     * refreshes only when the caller triggers that.
     */
    private var dataSource = mutableListOf<SeverListModel>()
    /**
     * Holds the title color for the row being built. getView overwrites it on every call before
     * the setup methods read it, so it only has meaning during that call.
     */
    var textColor = 0
    /**
     * Compared by equality with each row's server to decide which row shows its check mark and
     * gets the selected title color.
     */
    var selected: Server? = null

    /**
     * The two flags pick the row style: a full server or a header gets the country layout, and any
     * other row gets the indented server layout.
     */
    class SeverListModel(val server: Server, val isFullServer: Boolean, val isHeader: Boolean) {
        override fun toString(): String {
            return server.toString()
        }
    }
    override fun getCount(): Int = dataSource.size
    override fun getItem(position: Int): SeverListModel = dataSource[position]
    /**
     * Row ids are just positions, so they change whenever setList reorders the data.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * A new row is inflated on every call and convertView is not reused, so each row starts from
     * the layout defaults. Both sub-layouts are hidden first, and the setup method for the row's
     * kind shows one of them.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view:View
        view = inflater.inflate(R.layout.country_cell, parent, false)
        val model = getItem(position)
        textColor = context.resources.getColor(ColorsButtons.cellTitleColor(model.server == selected))

        view.findViewById<RelativeLayout>(R.id.view).visibility = View.GONE
        view.findViewById<RelativeLayout>(R.id.subview).visibility = View.GONE
        // Only the first row shows the chevron, and only that row gets the click handler that
        // notifies the listener.
        view.findViewById<ImageView>(R.id.chevron).visibility = if (position == 0) {
            view.findViewById<ImageView>(R.id.chevron).setOnClickListener {
                listener.chevronClicked()
            }
            View.VISIBLE
        } else View.GONE
        // One tint list is shared by the chevron and both purchase icons, so they change color
        // together.
        val chevronColor = context.resources.getColorStateList(ColorsButtons.chevronStateListColor())
        view.findViewById<ImageView>(R.id.chevron).imageTintList = chevronColor
        view.findViewById<ImageView>(R.id.purchase).imageTintList = chevronColor
        view.findViewById<ImageView>(R.id.purchaseServer).imageTintList = chevronColor

        if (model.isFullServer || model.isHeader) {
            setupCountryModel(view, model)
            // The country separator is hidden above the first row, so the list has no leading
            // line.
            view.findViewById<View>(R.id.separator_country).visibility = if (position == 0) View.GONE else View.VISIBLE
        } else{
            setupServerModel(view, model)
            // A server row reads its neighbours: the previous row sets the separator and marks the
            // top of a group, and the next row (null past the end) marks the bottom. Example:
            // header at 0 and servers at 1 and 2; row 1 has no separator and gets server_top, and
            // row 2 has no next row and gets server_bot.
            val modelPrevious = dataSource[position-1]
            val modelNext: SeverListModel? = if (dataSource.size > (position+1)) dataSource[position+1] else null
            view.findViewById<View>(R.id.separator_server).visibility = if (modelPrevious.isFullServer || modelPrevious.isHeader) View.GONE else View.VISIBLE
            if (modelPrevious.isHeader) { //this is top server
                view.findViewById<ImageView>(R.id.leftDivider).setBackgroundResource(R.drawable.server_top)
            } else if (modelNext == null||(modelNext!=null && model.isFullServer) || model.isHeader ){
                view.findViewById<ImageView>(R.id.leftDivider).setBackgroundResource(R.drawable.server_bot)

            } else {
                view.findViewById<ImageView>(R.id.leftDivider).setBackgroundResource(R.drawable.server_country)
            }
        }
        return view
    }

    /**
     * A header shows the localized country and hides ping, check, optimal badge and purchase icon.
     * A full server shows its localized name and all of that status.
     */
    private fun setupCountryModel(view: View, listModel: SeverListModel) {
        view.findViewById<RelativeLayout>(R.id.view).visibility = View.VISIBLE
        Glide.with(context).load(Uri.parse(ApiConstants.imageUrl(listModel.server))).into(view.findViewById<ImageView>(R.id.countryflag))
        view.findViewById<TextView>(R.id.countryname).setTextColor(textColor)
        if (listModel.isHeader){
            view.findViewById<TextView>(R.id.countryname).text = L.localize(listModel.server.country)
            view.findViewById<ImageView>(R.id.countryping).visibility = View.GONE
            view.findViewById<ImageView>(R.id.countrycheck).visibility = View.GONE
            view.findViewById<TextView>(R.id.countryOptimal).visibility = View.GONE
            view.findViewById<ImageView>(R.id.purchase).visibility = View.GONE

        } else {
            view.findViewById<TextView>(R.id.countryname).text = L.localize(listModel.server.name)
            view.findViewById<ImageView>(R.id.countryping).visibility = View.VISIBLE
            // INVISIBLE rather than GONE keeps the check's space in the layout whether or not it
            // is shown.
            view.findViewById<ImageView>(R.id.countrycheck).visibility = if (listModel.server == selected) View.VISIBLE else View.INVISIBLE
            // Compared with the repository's optimal server at bind time, so a later change shows
            // only after the row is bound again.
            view.findViewById<TextView>(R.id.countryOptimal).visibility =
                if (listModel.server == ServersRepository.optimalServer.get()) View.VISIBLE
                else View.GONE
            view.findViewById<ImageView>(R.id.purchase).visibility = if (listModel.server.canBeUsed()) {
                View.GONE
            } else {
                View.VISIBLE
            }

            // Usable servers get a fixed background, and unusable ones get one of two fixed
            // backgrounds depending on whether the light color scheme is active.
            if (listModel.server.canBeUsed()) {
                view.findViewById<RelativeLayout>(R.id.view).setBackgroundColor(Color.parseColor("#00ffffff"))
            } else if (ColorSchemeManager.shared.currentScheme == ColorSchemeType.Light) {
                view.findViewById<RelativeLayout>(R.id.view).setBackgroundColor(Color.parseColor("#f5f5f5"))
            } else {
                view.findViewById<RelativeLayout>(R.id.view).setBackgroundColor(Color.parseColor("#636366"))
            }
            view.findViewById<ImageView>(R.id.countryping).setImageResource(ColorsButtons.pingListImage(listModel.server.pingDescription()))
        }
    }

    /**
     * Uses the same status logic as a full-server row, but on the subview's own ids and with a
     * different background for usable servers.
     */
    private fun setupServerModel(view: View, listModel: SeverListModel) {
        view.findViewById<RelativeLayout>(R.id.subview).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.servername).text = L.localize(listModel.server.name)

        if (listModel.server.canBeUsed()) {
            view.findViewById<RelativeLayout>(R.id.subview).setBackgroundColor(Color.parseColor("#33ffffff"))
        } else if (ColorSchemeManager.shared.currentScheme == ColorSchemeType.Light) {
            view.findViewById<RelativeLayout>(R.id.subview).setBackgroundColor(Color.parseColor("#f5f5f5"))
        } else {
            view.findViewById<RelativeLayout>(R.id.subview).setBackgroundColor(Color.parseColor("#636366"))
        }
        view.findViewById<TextView>(R.id.servername).setTextColor(textColor)
        view.findViewById<ImageView>(R.id.servercheck).visibility = if (listModel.server == selected) View.VISIBLE else View.INVISIBLE
        view.findViewById<ImageView>(R.id.purchaseServer).visibility = if (listModel.server.canBeUsed()) {
            View.GONE
        } else {
            View.VISIBLE
        }
        view.findViewById<TextView>(R.id.serverOptimal).visibility =
        if (listModel.server == ServersRepository.optimalServer.get()) View.VISIBLE
        else View.GONE
        view.findViewById<ImageView>(R.id.serverping).setImageResource(ColorsButtons.pingListImage(listModel.server.pingDescription()))

    }

    /**
     * Sorts by ping in ascending order and wraps each server as a full-server row, so every entry
     * built here takes the country layout. sortedBy is stable, so equal pings keep their input
     * order. Example: pings 80, 20, 50 become rows in the order 20, 50, 80.
     */
    fun setList(servers: List<Server>) {
        var sortedServers = servers.sortedBy { it.ping }
        dataSource.clear()
        for (i in 0 until sortedServers.size) {
            dataSource.add(SeverListModel(sortedServers[i], true, false))
        }
    }

    /**
     * Receives taps on the first row's chevron.
     */
    interface ChevronClickerListener {
        fun chevronClicked()
    }

}
