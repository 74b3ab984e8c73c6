/*
 * List adapter that shows one row per language key. Each row has the localized name, a flag image
 * that Glide loads from a URL built from the key, and a check mark. The check shows only on the
 * row whose key matches the current locale, ignoring case. Rows are recycled through a ViewHolder
 * kept in each view's tag.
 */
package vpn.privateme.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import vpn.privateme.R;
import vpn.privateme.Utils.ApiConstants;
import vpn.privateme.Utils.L;
import vpn.privateme.views.ColorsButtons;

public class LanguageAdapter extends BaseAdapter{
    
    private List<String> data = new ArrayList<String>();
    private LayoutInflater mInflater;
    private Context mContext;
    
    static class ViewHolder {
        TextView name;
        ImageView check;
        ImageView flag;
    }
    
    
    /**
     * The list is kept by reference, not copied, so the rows follow the caller's list.
     */
    public LanguageAdapter(Context c, List<String> langs) {
        data = langs;
        mInflater = LayoutInflater.from(c);
        mContext = c;
    }
    
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public String getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // Inflate and look up child views only when there is no recycled row. A reused row gets
        // its holder back from the tag.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.language_cell, null);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.language_cell_title);
            holder.check = convertView.findViewById(R.id.language_cell_check);
            holder.flag = convertView.findViewById(R.id.language_cell_flag);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind because the title color comes from ColorsButtons and a recycled row
        // may hold an older value.
        holder.name.setTextColor(mContext.getColor(ColorsButtons.Companion.cellTitleColor()));
        
        String key = data.get(position);
        holder.name.setText(L.Companion.localize(key));
        Glide.with(mContext).load(Uri.parse(ApiConstants.Companion.imageUrl(key))).into(holder.flag);
        // INVISIBLE keeps the check's space, so names stay aligned. Example: with current locale
        // "EN", the row with key "en" shows the check.
        holder.check.setVisibility(L.Companion.getCurrentLocale().equalsIgnoreCase(key) ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }
}
