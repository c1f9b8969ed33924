package cn.lorvezo.dingbox.adapter;

import android.support.v7.widget.RecyclerView$ViewHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvezo.dingbox.R$id;

/**
 * container gets one child view per plan, rebuilt on every bind. The buttons step the row's time.
 */
public class MedPlanTimeListAdapter$ViewHolder extends RecyclerView$ViewHolder {
    final MedPlanTimeListAdapter adapter;
    LinearLayout container;
    ImageView cutButton;
    TextView timeText;
    ImageView addButton;

    public MedPlanTimeListAdapter$ViewHolder(MedPlanTimeListAdapter medPlanTimeListAdapter, View view) {
        super(view);
        adapter = medPlanTimeListAdapter;
        container = (LinearLayout) view.findViewById(R$id.med_plan_container);
        timeText = (TextView) view.findViewById(R$id.time_text);
        cutButton = (ImageView) view.findViewById(R$id.time_cut);
        addButton = (ImageView) view.findViewById(R$id.time_add);
    }
}
