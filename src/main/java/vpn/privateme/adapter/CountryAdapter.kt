/*
 * `shown` starts as the full list and is replaced with each filter result; counts, items and rows
 * all read `shown`, never `countries`. Filtering always searches the original full list, so
 * narrowing and widening the query both work.
 */
package vpn.privateme.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import vpn.privateme.R
import vpn.privateme.Utils.ApiConstants
import vpn.privateme.models.Country
import vpn.privateme.views.ColorsButtons

/**
 * Rows of flag, name and dial code. The filter keeps the countries whose name or dial code holds
 * the text.
 */
class CountryAdapter(private val mContext: Context, private val countries: List<Country>) : BaseAdapter(), Filterable {
    private var shown = countries

    override fun getCount(): Int {
        return shown.size
    }

    override fun getItem(position: Int): Country {
        return shown[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is rebound in full, text colour included, so a scheme change appears on
        // the next bind.
        val view = convertView ?: LayoutInflater.from(mContext).inflate(R.layout.country_picker_cell, parent, false)
        val country = shown[position]
        val color = mContext.getColor(ColorsButtons.cellTitleColor())
        view.findViewById<TextView>(R.id.country_picker_name).apply { text = country.name; setTextColor(color) }
        view.findViewById<TextView>(R.id.country_picker_code).apply { text = country.dialCode; setTextColor(color) }
        // The flag is loaded by ISO code through Glide, which replaces any image left from a
        // recycled row.
        Glide.with(mContext).load(Uri.parse(ApiConstants.imageUrl(country.code))).into(view.findViewById<ImageView>(R.id.country_picker_flag))
        return view
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(text: CharSequence?): FilterResults {
                val results = FilterResults()
                // A null query becomes the empty string, which every name contains, so clearing
                // the filter restores all countries.
                val query = text?.toString() ?: ""
                // Names match without regard to case; dial codes match as substrings, so "33"
                // matches both +33 and +233.
                results.values = countries.filter { it.name.contains(query, true) || it.dialCode.contains(query) }
                return results
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(text: CharSequence?, results: FilterResults) {
                // Filter publishes on the UI thread, so swapping `shown` and notifying stays in
                // order with getView.
                shown = results.values as List<Country>
                notifyDataSetChanged()
            }
        }
    }
}
