/*
 * Binds news items to TV cards in a RecyclerView. Each card gets title, message and date text in
 * the theme's title color, the theme's card background, an optional image loaded through Glide and
 * a localized New or Updated label. onBindViewHolder calls ViewHolder.bind with the default
 * `selected` value, and bind wires the click to the listener and makes the card focusable.
 */
package vpn.privateme.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import vpn.privateme.R
import vpn.privateme.Utils.L
import vpn.privateme.Utils.tvFocusable
import vpn.privateme.models.News
import vpn.privateme.views.ColorsButtons

class TVNewsAdapter(
    private val listener: OnItemClickListener,
    private var items: List<News>
) : RecyclerView.Adapter<TVNewsAdapter.ViewHolder>() {
    interface OnItemClickListener {
        fun onItemClick(news: News)
    }
    private var currentSelected = 0

    class ViewHolder(val view: View): RecyclerView.ViewHolder(view){
        fun bind(news: News, listener: OnItemClickListener?, selected: Boolean = false) {
            view.findViewById<TextView>(R.id.title).text = news.title
            view.findViewById<TextView>(R.id.message).text = news.message
            view.findViewById<TextView>(R.id.date).text = news.date()
            // Background and text colors are read from ColorsButtons on every bind, so a color
            // scheme change shows on cards bound after it.
            view.findViewById<RelativeLayout>(R.id.cell).setBackgroundResource(ColorsButtons.cardBg())
            view.findViewById<TextView>(R.id.title).setTextColor(view.context.resources.getColor(ColorsButtons.cellTitleColor()))
            view.findViewById<TextView>(R.id.date).setTextColor(view.context.resources.getColor(ColorsButtons.cellTitleColor()))
            view.findViewById<TextView>(R.id.message).setTextColor(view.context.resources.getColor(ColorsButtons.cellTitleColor()))

            // The image loads only when the news reports one. Otherwise the view is GONE, so it
            // takes no space and a recycled card shows no leftover picture.
            view.findViewById<ImageView>(R.id.image).visibility = if (news.isImagePresent()) {
                Glide.with(view.context).load(Uri.parse(news.imageUrl())).into(view.findViewById<ImageView>(R.id.image))
                View.VISIBLE
            } else {
                View.GONE
            }

            // Unread news gets the localized "New" label, and every other item gets "Updated", so
            // the label is always set.
            view.findViewById<TextView>(R.id.newNews).text = if (news.isUnread()) {
                L.localize("New")
            } else {
                L.localize("Updated")
            }

            // The click reports the whole News object, so the listener does not need the position.
            view.setOnClickListener { listener?.onItemClick(news) }
            view.tvFocusable()
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.tv_news_cell, parent, false)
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
