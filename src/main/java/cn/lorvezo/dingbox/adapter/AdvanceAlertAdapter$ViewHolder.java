package cn.lorvezo.dingbox.adapter;

import android.view.View;
import android.widget.TextView;

/**
 * Caches one row's views in the row's tag, so findViewById runs only on inflation.
 */
class AdvanceAlertAdapter$ViewHolder {
    TextView textView;
    View divider;
}
