/*
 * Shows language codes in a TV RecyclerView. Each cell shows the localized name, a flag loaded
 * through Glide and a check on the entry that matches L.currentLocale. onBindViewHolder passes
 * each item and the listener to ViewHolder.bind, which also wires the click and makes the cell
 * focusable.
 */
package vpn.privateme.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import vpn.privateme.R
import vpn.privateme.Utils.ApiConstants
import vpn.privateme.Utils.L
import vpn.privateme.Utils.tvFocusable

class TVLanguageAdapter(
    private val listener: OnItemClickListener,
    private var items: List<String>
) : RecyclerView.Adapter<TVLanguageAdapter.ViewHolder>() {
    interface OnItemClickListener {
        fun onItemClick(lang: String)
    }
    private var currentSelected = 0

    class ViewHolder(val view: View): RecyclerView.ViewHolder(view){
        fun bind(item: String, listener: OnItemClickListener?) {
            view.findViewById<TextView>(R.id.name).text = L.localize(item)
            Glide.with(view.context).load(Uri.parse(ApiConstants.imageUrl(item))).into(view.findViewById<ImageView>(R.id.flag))
            // The comparison ignores case, so an item "EN" still matches the current locale "en".
            val isCurrent = L.currentLocale.equals(item, ignoreCase = true)
            view.findViewById<ImageView>(R.id.check).visibility = if (isCurrent) View.VISIBLE else View.INVISIBLE
            // The tag is cleared on every non-matching cell, because a recycled holder could still
            // carry "SELECTED" from an earlier item.
            view.tag = if (isCurrent) "SELECTED" else null
            // The click reports the language string itself, not its position.
            view.setOnClickListener { listener?.onItemClick(item) }
            view.tvFocusable()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.tv_language_cell, parent, false)
        return ViewHolder(view)
    }
    override fun getItemCount(): Int {
        return items.size
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item, listener)
    }
    /**
     * Ids are positions, so they are stable only while the items list is unchanged.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
