/*
 * Supplies a list of colour schemes from ColorSchemeManager.list to an AdapterView, one row per
 * scheme, and marks the scheme that is currently active. Each row reuses the language cell layout:
 * its title shows the localized scheme name, its flag image shows a preview drawable, and its
 * check mark appears only on the active scheme. Views are recycled through a ViewHolder kept in
 * the view's tag. The check marks only update when the list asks for rows again.
 */
package vpn.privateme.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import vpn.privateme.R
import vpn.privateme.Utils.ColorSchemeManager
import vpn.privateme.Utils.ColorSchemeType
import vpn.privateme.Utils.L
import vpn.privateme.views.ColorsButtons

class ColorSchemeAdapter(private val mContext: Context) : BaseAdapter() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    override fun getCount(): Int {
        return ColorSchemeManager.list.size
    }

    override fun getItem(position: Int): ColorSchemeType {
        return ColorSchemeManager.list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * A new row is inflated only when there is no recycled view. The holder is stored as the tag
     * so that a recycled view can skip the findViewById lookups.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        var holder: ViewHolder
        if (convertView == null) {
            holder = ViewHolder()
            convertView = mInflater.inflate(R.layout.language_cell, null)
            holder.name = convertView.findViewById(R.id.language_cell_title)
            holder.check = convertView.findViewById(R.id.language_cell_check)
            holder.flag = convertView.findViewById(R.id.language_cell_flag)

            convertView!!.setTag(holder)
        } else {
            holder = convertView.getTag() as ViewHolder
        }

        // The title colour is set on every bind, not only at inflation, so that recycled rows
        // follow the theme that is active now.
        holder.name?.setTextColor(mContext.getColor(ColorsButtons.cellTitleColor()))
        val type = ColorSchemeManager.list[position]
        holder.name!!.setText(L.localize(type.toString()))

        // This when has no else branch, so it must cover every ColorSchemeType value. A new scheme
        // type will not compile until it gets a preview drawable here.
        var resourceFlag = when (type) {
            ColorSchemeType.Light -> R.drawable.ligth_scheme
            ColorSchemeType.Dark -> R.drawable.dark_scheme
        }
        holder.flag?.setImageResource(resourceFlag)

        // The check uses identity (===), so only the very instance held as currentScheme shows the
        // mark. Every other row is set to INVISIBLE, which also clears a mark left on a recycled
        // view.
        holder.check!!.visibility =
            if (type === ColorSchemeManager.shared.currentScheme) View.VISIBLE else View.INVISIBLE
        return convertView
    }

    class ViewHolder {
        var name: TextView? = null
        var flag: ImageView? = null
        var check: ImageView? = null
    }

}
