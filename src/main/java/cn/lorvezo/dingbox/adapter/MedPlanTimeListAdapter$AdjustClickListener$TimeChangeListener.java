package cn.lorvezo.dingbox.adapter;

import cn.lorvezo.dingbox.data.bean.MedPlanTimeItem;
import cn.lorvezo.dingbox.ui.plan.AdjustTimeDialog$OnItemTimeChange;

import java.util.ArrayList;

/**
 * Lets AdjustTimeDialog see the other rows and replace the whole item list.
 */
class MedPlanTimeListAdapter$AdjustClickListener$TimeChangeListener implements AdjustTimeDialog$OnItemTimeChange {

    final MedPlanTimeListAdapter$AdjustClickListener parent;

    MedPlanTimeListAdapter$AdjustClickListener$TimeChangeListener(MedPlanTimeListAdapter$AdjustClickListener adjustClickListener) {
        parent = adjustClickListener;
    }

    @Override
    public ArrayList<MedPlanTimeItem> getTimeItems() {
        // A new list without the tapped row, so the dialog's list is separate from the adapter's.
        ArrayList arrayList = new ArrayList();
        arrayList.addAll(parent.adapter.items);
        arrayList.remove(parent.holder.e());
        return arrayList;
    }

    @Override
    public void applyTimeItems(ArrayList<MedPlanTimeItem> arrayList) {
        // The adapter and updateHelper keep the same list instance.
        parent.adapter.items = arrayList;
        parent.adapter.updateHelper.setTimeItems(arrayList);
        parent.adapter.c();
    }
}
