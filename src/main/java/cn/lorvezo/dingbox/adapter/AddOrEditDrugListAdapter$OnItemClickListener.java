package cn.lorvezo.dingbox.adapter;

import cn.lorvezo.dingbox.data.bean.MedPlan;

/**
 * Callbacks for tapping the add row or a plan row.
 */
public interface AddOrEditDrugListAdapter$OnItemClickListener {
    public void onItemAdded(MedPlan medPlan);

    /**
     * position is the tapped row's index into the plan list.
     */
    public void onItemEdited(int position, MedPlan medPlan);

}
