/*
 * Feeds a list view with a fixed set of three reminder options taken from string resources,
 * marking the selected row with a drawable on its right and hiding the divider after the last row;
 * setSelectedIndex moves the mark and forces a redraw.
 */
package cn.lorvezo.dingbox.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;

public class AdvanceAlertAdapter extends BaseAdapter {
    private Context context;
    /**
     * Starts at 0 and is not range-checked, so a value outside 0 to 2 leaves every row unmarked.
     */
    private int selectedIndex = 0;
    /**
     * Each string resource id is one row; getCount returns this array's length.
     */
    private int[] options = {R.string.ding_on_time, R.string.ding_5_time, R.string.ding_10_time};

    public AdvanceAlertAdapter(Context context) {
        this.context = context;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return options.length;
    }

    @Override
    public Object getItem(int i) {
        // No item objects are exposed; callers work with the position or with getItemId, which
        // returns that same position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Recycled views keep their ViewHolder in the view tag, so the lookups run only when a
        // view is first inflated.
        if (null == view) {
            view = View.inflate(context, R.layout.ding_item_advance_alert, null);
            viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) view.findViewById(R.id.item_advance_alert_tv);
            viewHolder.divider = view.findViewById(R.id.item_advance_alert_view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        if (selectedIndex == i) {
            // The third argument is the right-hand drawable; passing 0 everywhere clears a mark
            // left on a recycled view.
            viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ding_item_select_icon, 0);
        } else {
            viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // The else branch is required because a recycled view may still have its divider set to
        // GONE.
        if (i == options.length - 1) {
            viewHolder.divider.setVisibility(View.GONE);
        } else {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }
        viewHolder.textView.setText(context.getString(options[i]));
        return view;
    }

    class ViewHolder {
        TextView textView;
        View divider;
    }
}
