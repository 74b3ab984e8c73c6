/*
 * ArrayAdapter that draws each PaymentModel as a card row and expands the one selected row. The
 * public field cur holds the selected index, which outside code sets. The selected row gets a
 * green card, a white title, three visible bonus panels and a white chevron. Every other row is
 * grey, with a black title, the panels collapsed and a black chevron. Rows are recycled through a
 * ViewHolder kept in the view's tag.
 */
package vpn.privateme.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import vpn.privateme.R;
import vpn.privateme.Utils.L;
import vpn.privateme.Utils.PaymentModel;

public class PurchaseAdapter extends ArrayAdapter<PaymentModel> 
{
    private final Context _context;
    private final int _resource;
    public List<PaymentModel> _data;
    /**
     * -1 matches no position, so by default every row is drawn collapsed.
     */
    public int cur = -1;


    static class ViewHolder {
        public TextView name;
        public ImageView chevron;
        public LinearLayout card;
        public RelativeLayout p1;
        public RelativeLayout p2;
        public RelativeLayout p3;
        public TextView sub_p1;
        public TextView sub_p2;
        public TextView sub_p3;

    }
    Typeface tf;
    public PurchaseAdapter(Context context, int resource, List<PaymentModel> values) {
        super(context, resource, values );
        _context = context;
        _resource = resource;
        // The same list goes to the superclass. getCount and getView read this field directly.
        _data = values;
    }

    @Override
    public int getCount() {
        return _data.size();
    }

    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder cell;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) _context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing parent with false uses the parent's layout params without attaching the row,
            // which the list does itself.
            rowView = inflater.inflate(_resource, parent, false);

            // configure view holder
            cell = new ViewHolder();
            cell.name = rowView.findViewById(R.id.item_location_title); 
            
            cell.card = rowView.findViewById(R.id.item_location_container);
            cell.p1 = rowView.findViewById(R.id.p1);
            cell.p2 = rowView.findViewById(R.id.p2);
            cell.p3 = rowView.findViewById(R.id.p3);

            cell.sub_p1 = rowView.findViewById(R.id.sub_p1);
            cell.sub_p2 = rowView.findViewById(R.id.sub_p2);
            cell.sub_p3 = rowView.findViewById(R.id.sub_p3);

            cell.chevron = rowView.findViewById(R.id.item_location_chevron);


            rowView.setTag(cell);

        } else {
            cell = (ViewHolder) rowView.getTag();
        }

        // Example: with cur = 1, only position 1 is drawn expanded and green. Positions 0 and 2
        // are grey and collapsed.
        boolean isCur = position == cur;
        // fill data
        PaymentModel item = _data.get(position);

        cell.name.setText(item.titleForCell());
        
        
         // The three bonus texts are the same for every row. Only their visibility depends on the
         // selection.
         cell.sub_p1.setText(L.Companion.localize("Purchase bonus 1"));
        cell.sub_p2.setText(L.Companion.localize("Purchase bonus 2"));
        cell.sub_p3.setText(L.Companion.localize("Purchase bonus 3"));
        
       
        
        // Each visual property is set in both branches because a recycled row may still show the
        // state of the row it last held.
        cell.card.setBackgroundResource(isCur ? R.drawable.card_green_shape : R.drawable.card_grey_shape);
        cell.name.setTextColor(Color.parseColor(isCur?"#ffffff":"#000000"));
        
        // GONE, unlike INVISIBLE, takes the panels out of the layout, so collapsed cards shrink to
        // the title line.
        int vis = isCur?View.VISIBLE:View.GONE;
        cell.p1.setVisibility(vis);
        cell.p2.setVisibility(vis);
        cell.p3.setVisibility(vis);
        

        cell.chevron.setImageResource(isCur ? R.drawable.drop_icon_w : R.drawable.drop_icon_b);


        return rowView;
    }
}
