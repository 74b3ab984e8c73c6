/*
 * Shows drawer menu entries in a RecyclerView and reports the DrawerAction of a tapped row to the
 * listener. The caller moves the highlight with updateToSelectedAction. That method stores the row
 * index and rebinds every row, so each row's tint and selected state match the new choice. Rows
 * are made focusable and ask for focus when they are attached, so the drawer can be moved through
 * without touch.
 */
package vpn.privateme.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import vpn.privateme.R
import vpn.privateme.Utils.DrawerAction
import vpn.privateme.Utils.DrawerListObject
import vpn.privateme.Utils.L
import vpn.privateme.Utils.tvFocusable

class DrawerAdapter(
    private val listener: OnItemClickListener,
    private var items: ArrayList<DrawerListObject>
) :
    RecyclerView.Adapter<DrawerAdapter.ViewHolder>() {

    /**
     * Index into items of the highlighted row. It is -1 when updateToSelectedAction finds no item
     * with that action, and then no row is highlighted.
     */
    var currentSelected: Int = 0
    interface OnItemClickListener {
        fun onItemClick(action: DrawerAction)
    }

    fun updateToSelectedAction(action: DrawerAction) {
        currentSelected = items.indexOfFirst { it.action == action }
        // Rebinds every row, because both the old highlighted row and the new one have to change
        // their tint.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.tv_drawer_cell, parent, false)
        return ViewHolder(view)
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Every row asks for focus as it attaches, so focus ends on the row that was attached
        // last.
        holder.view.requestFocus()
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], listener, currentSelected == position)
    }

    override fun getItemId(position: Int): Long = position.toLong()

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: DrawerListObject, listener: OnItemClickListener?, selected: Boolean) {
            view.findViewById<TextView>(R.id.describer).text = L.localize(item.text)
            view.findViewById<ImageView>(R.id.icon).setImageResource(item.icon)
            // The LogOut entry is always tinted red, whether or not it is selected. The other
            // entries get one tint when selected and another when not.
            if (item.action == DrawerAction.LogOut) {
                view.findViewById<ImageView>(R.id.icon)
                    .setImageTintList(view.context.resources.getColorStateList(R.color.pdlg_color_red))
            } else {
                if (selected) {
                    view.findViewById<ImageView>(R.id.icon)
                        .setImageTintList(view.context.resources.getColorStateList(R.color.rega))
                } else {
                    view.findViewById<ImageView>(R.id.icon)
                        .setImageTintList(view.context.resources.getColorStateList(R.color.chevron_light))
                }
            }
            view.isSelected = selected
            // The click listener is set again on each bind, so a recycled view reports the action
            // of the item it shows now.
            view.setOnClickListener {
                listener?.onItemClick(item.action)
            }
            view.tvFocusable()
        }
    }
}
