/*
 * Turns the news items in NewsManager.news into rows for an AdapterView. Each row shows a title, a
 * message, a date, an optional image and a New or Updated label. The list is read again from
 * NewsManager on every access, so the count and the rows always reflect the current contents.
 * Cells are recycled through a ViewHolder kept in the view's tag. Theme colours and the card
 * background are applied again on each bind.
 */
package vpn.privateme.adapter

import android.content.Context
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
import vpn.privateme.Utils.L
import vpn.privateme.Utils.NewsManager
import vpn.privateme.models.News
import vpn.privateme.views.ColorsButtons

class NewsAdapter(private val mContext: Context) : BaseAdapter() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * This is a getter, not a stored copy, so changes in NewsManager.news show up the next time
     * the view asks for the count or for a row.
     */
    private val data: List<News>
        get() = NewsManager.news

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): News {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        var holder: ViewHolder
        // The holder's lateinit fields are all assigned only in this branch. A recycled view gets
        // them through its tag, so it never reaches them before they are set.
        if (convertView == null) {
            holder = ViewHolder()
            convertView = mInflater.inflate(R.layout.news_cell, null)
            holder.hTitleView = convertView.findViewById(R.id.title)
            holder.hMessageView = convertView.findViewById(R.id.message)
            holder.hDateView = convertView.findViewById(R.id.date)
            holder.hImageView = convertView.findViewById(R.id.image)
            holder.hNewView = convertView.findViewById(R.id.newNews)
            holder.hCell = convertView.findViewById(R.id.cell)
            convertView!!.setTag(holder)
        } else {
            holder = convertView.getTag() as ViewHolder
        }

        val item = data[position]

        holder.hTitleView.text = item.title
        holder.hMessageView.text = item.message
        holder.hDateView.text = item.date()
        holder.hCell.setBackgroundResource(ColorsButtons.cardBg())
        holder.hTitleView.setTextColor(mContext.resources.getColor(ColorsButtons.cellTitleColor()))
        holder.hDateView.setTextColor(mContext.resources.getColor(ColorsButtons.cellTitleColor()))

        // The visibility is set on every bind so that a recycled row with an image does not keep
        // showing it for an item that has none. GONE also removes the space the image takes up.
        holder.hImageView.visibility =
            if (data[position].isImagePresent()) View.VISIBLE else View.GONE
        // Glide is only asked to load when an image is present, using the URL from imageUrl parsed
        // as a Uri.
        if (data[position].isImagePresent()) {
            Glide.with(mContext)
                .load(Uri.parse(item.imageUrl()))
                .into(holder.hImageView)
        }

        // An unread item shows the localized New label. Any other item shows Updated.
        holder.hNewView.text = if (item.isUnread()) L.localize("New") else L.localize("Updated")
        return convertView
    }


    class ViewHolder {
        lateinit var hTitleView: TextView
        lateinit var hMessageView: TextView
        lateinit var hDateView: TextView
        lateinit var hImageView: ImageView
        lateinit var hNewView: TextView
        lateinit var hCell: RelativeLayout
    }

}
