/*
 * Shows one medicine row in a reminder form: each constructor inflates the row layout and caches
 * its four child views, and setData then fills them from a MedicineBeanForAll and wires the delete
 * icon back to the editing fragment. setData must follow construction, because it writes into the
 * cached views.
 */
package com.evrodor.dingbox.dingbox.reminder.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.dingbox.reminder.bean.MedicineBeanForAll;
import com.evrodor.dingbox.dingbox.reminder.ui.AddOrEditReminderFragment;

public class MedicineItemView extends LinearLayout {
    private ImageView medicineDel;
    private TextView medicineName;
    private TextView medicineProducer;
    private TextView drugNum;

    public MedicineItemView(Context context) {
        super(context);
        init();
    }

    public MedicineItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MedicineItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates without attaching (false) and then adds the result itself, so the layout's root
     * becomes the single child of this LinearLayout; all three constructors run this.
     */
    public void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.ding_medicine_item, this, false);
        medicineDel = (ImageView) view.findViewById(R.id.del_medicine);
        medicineName = (TextView) view.findViewById(R.id.medicine_name);
        medicineProducer = (TextView) view.findViewById(R.id.medicine_producer);
        drugNum = (TextView) view.findViewById(R.id.medicine_drug_num);
        addView(view);
    }

    public void setData(final MedicineBeanForAll medicineBeanForAll, final AddOrEditReminderFragment reminderFragment) {
        medicineName.setText(medicineBeanForAll.getMedicineName());
        // An empty or null vendor name hides the producer line with GONE, so it takes no space in
        // the row.
        if (!TextUtils.isEmpty(medicineBeanForAll.getVenderName())) {
            medicineProducer.setVisibility(VISIBLE);
            medicineProducer.setText(medicineBeanForAll.getVenderName());
        } else {
            medicineProducer.setVisibility(GONE);
        }
        // The listener captures this bean, so a later setData call replaces it and the icon then
        // deletes whichever medicine was bound last.
        medicineDel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                reminderFragment.delMedicine(medicineBeanForAll);
            }
        });
        // The dose is shown with a prefix, e.g. a dose of 2 gives "X 2".
        drugNum.setText("X " + medicineBeanForAll.getDosePerTime());
    }
}
