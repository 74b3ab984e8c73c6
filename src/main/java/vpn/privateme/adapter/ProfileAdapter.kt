/*
 * Builds profile menu rows from dataSource for an AdapterView. Each entry's action decides the row
 * layout: None gives a separator row, Version gives a row with only the version text, and any
 * other action gives an icon and title cell in the theme colours. dataSource must be assigned
 * before the adapter is first queried. Views are not recycled, so a fresh row is inflated on every
 * getView call.
 */
package vpn.privateme.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import vpn.privateme.R
import vpn.privateme.Utils.L
import vpn.privateme.Utils.ProfileAction
import vpn.privateme.Utils.ProfileListObject
import vpn.privateme.views.ColorsButtons

class ProfileAdapter(private val context: Context) : BaseAdapter() {
    /**
     * Reading this before it has been assigned throws UninitializedPropertyAccessException, so
     * getCount needs it set before the adapter is attached.
     */
    lateinit var dataSource: List<ProfileListObject>
    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView: View
        val item = dataSource[position]
        // ProfileAction.None marks a separator, so it gets the plain separator layout instead of a
        // menu cell.
        if (item.action !== ProfileAction.None) {
            rowView = inflater.inflate(R.layout.profile_cell, parent, false)!!

            rowView.findViewById<TextView>(R.id.describer).text = L.localize(item.text)
            rowView.findViewById<ImageView>(R.id.icon).setImageResource(item.icon)
            rowView.findViewById<RelativeLayout>(R.id.cell)
                .setBackgroundResource(ColorsButtons.boardUserColor())
            rowView.findViewById<TextView>(R.id.describer)
                .setTextColor(context.resources.getColor(ColorsButtons.cellTitleColor()))

            // LogOut is skipped here, so its icon keeps the tint set in the layout instead of the
            // chevron state list.
            if (item.action !== ProfileAction.LogOut) {
                rowView.findViewById<ImageView>(R.id.icon)
                    .setImageTintList(context.resources.getColorStateList(ColorsButtons.chevronStateListColor()))
            }

            // The Version row hides the cell and shows the raw, unlocalized item text in the
            // version view instead.
            if (item.action === ProfileAction.Version) {
                rowView.findViewById<TextView>(R.id.version).text = item.text
                rowView.findViewById<RelativeLayout>(R.id.cell).visibility = View.GONE
                rowView.findViewById<TextView>(R.id.version).visibility = View.VISIBLE
            } else {
                rowView.findViewById<RelativeLayout>(R.id.cell).visibility = View.VISIBLE
                rowView.findViewById<TextView>(R.id.version).visibility = View.GONE
            }
        } else {
            rowView = inflater.inflate(R.layout.profile_separator_cell, parent, false)
        }

        return rowView
    }
}
