package cn.lorvezo.dingbox.adapter;

import android.support.v7.widget.RecyclerView$ViewHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvezo.dingbox.R$id;

/**
 * One holder class for both layouts. With the add-row layout, any id it lacks leaves the matching
 * field null. Binding reads these fields only for plan rows.
 */
class AddOrEditDrugListAdapter$DrugItemHolder extends RecyclerView$ViewHolder {
    final AddOrEditDrugListAdapter adapter;
    TextView doubleFirstText;
    LinearLayout prescriptionItem;
    TextView nameText;
    TextView unitText;
    TextView rateText;
    TextView emptyStomachText;
    ImageView removeButton;
    View bottomLine;

    public AddOrEditDrugListAdapter$DrugItemHolder(AddOrEditDrugListAdapter addOrEditDrugListAdapter,
                                                   View itemView) {
        super(itemView);
        adapter = addOrEditDrugListAdapter;
        doubleFirstText = (TextView) itemView.findViewById(R$id.med_double_first);
        prescriptionItem = (LinearLayout) itemView.findViewById(R$id.prescription_item);
        nameText = (TextView) itemView.findViewById(R$id.med_name);
        unitText = (TextView) itemView.findViewById(R$id.med_unit);
        rateText = (TextView) itemView.findViewById(R$id.med_plan_rate);
        emptyStomachText = (TextView) itemView.findViewById(R$id.med_empty_stomach);
        removeButton = (ImageView) itemView.findViewById(R$id.prescription_remove);
        bottomLine = itemView.findViewById(R$id.bottom_line);
    }
}
