package cn.lorvezo.dingbox.adapter;

import android.support.v7.widget.RecyclerView$ViewHolder;
import android.view.View;

import cn.lorvezo.dingbox.R$string;
import cn.lorvezo.dingbox.ui.dialog.DingAlertDialog;

/**
 * Opens a confirmation dialog before a plan row is removed. It needs adapter.context, which
 * onCreateViewHolder sets.
 */
class AddOrEditDrugListAdapter$DeleteClickListener implements View.OnClickListener {

    final RecyclerView$ViewHolder holder;
    final AddOrEditDrugListAdapter adapter;

    AddOrEditDrugListAdapter$DeleteClickListener(AddOrEditDrugListAdapter dragListAdapter,
                                                 RecyclerView$ViewHolder holder) {
        adapter = dragListAdapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // The prompt text is ding_remove_drug_tips, and ConfirmListener performs the actual
        // removal.
        DingAlertDialog.newInstance(true,
                adapter.context.getString(R$string.ding_remove_drug_tips),
                new AddOrEditDrugListAdapter$DeleteClickListener$ConfirmListener(this))
                .show(adapter.fragment.k().f());
    }

}
