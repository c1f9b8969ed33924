package cn.lorvezo.dingbox.adapter;

import cn.lorvezo.dingbox.ui.base.BaseDialogFragment;
import cn.lorvezo.dingbox.ui.dialog.DingAlertDialog$DialogListener;
import cn.lorvezo.dingbox.ui.plan.AddOrEditDrugListFragment;

/**
 * Removes the row's plan when the dialog reports onCancel. If that leaves no plans, the fragment
 * is taken out of edit mode.
 */
class AddOrEditDrugListAdapter$DeleteClickListener$ConfirmListener implements DingAlertDialog$DialogListener {

    final AddOrEditDrugListAdapter$DeleteClickListener parent;

    AddOrEditDrugListAdapter$DeleteClickListener$ConfirmListener(
            AddOrEditDrugListAdapter$DeleteClickListener deleteClickListener) {
        parent = deleteClickListener;
    }

    @Override
    public void onConfirm(BaseDialogFragment baseDialogFragment) {
    }

    @Override
    public void onCancel(BaseDialogFragment baseDialogFragment) {
        baseDialogFragment.removeSelf();
        // The index comes from the holder when the callback runs, not when the click happened.
        parent.adapter.plans.remove(parent.holder.e());
        parent.adapter.c(parent.holder.e());
        if (parent.adapter.plans.isEmpty()) {
            ((AddOrEditDrugListFragment) parent.adapter.fragment).exitEditMode();
        }
    }
}
