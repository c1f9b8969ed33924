/*
 * Backs a RecyclerView of medication plans that are being added or edited, with one extra "add"
 * row after the plans while there are fewer than ten. The plans live in `plans`; view type 0 is
 * the add row and type 1 is a plan row, and both use DrugItemHolder. Tapping a row hands the
 * registered OnItemClickListener either a new default plan or the tapped plan, each given the
 * current plan list. The remove button opens a DingAlertDialog whose ConfirmListener removes the
 * plan. setPlans and that removal path call back into the host fragment, which must be an
 * AddOrEditDrugListFragment.
 */
package cn.lorvezo.dingbox.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.data.bean.MedPlan;
import cn.lorvezo.dingbox.ui.base.BaseDialogFragment;
import cn.lorvezo.dingbox.ui.dialog.DingAlertDialog;
import cn.lorvezo.dingbox.ui.plan.AddOrEditDrugListFragment;

import java.util.ArrayList;
import java.util.List;

public class AddOrEditDrugListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * setPlans replaces this reference with the caller's list, so both share the same list object
     * afterwards.
     */
    ArrayList<MedPlan> plans;
    /**
     * Null until onCreateViewHolder first runs; onBindViewHolder and DeleteClickListener read
     * resources through it afterwards.
     */
    Context context;
    /**
     * setPlans and ConfirmListener cast this to AddOrEditDrugListFragment, so any other fragment
     * type throws ClassCastException there.
     */
    Fragment fragment;
    /**
     * While null, onBindViewHolder attaches no row click handler, so rows do not respond to taps.
     */
    OnItemClickListener itemClickListener;
    /**
     * Read on every bind to show or hide the remove button; change it through setEditMode so that
     * rows rebind.
     */
    public boolean editMode = false;

    public AddOrEditDrugListAdapter(Fragment f) {
        plans = new ArrayList<>();
        fragment = f;
    }

    @Override
    public int getItemCount() {
        // Ten is the cap: 3 plans give a count of 4 (the trailing add row), while 10 or more give
        // exactly the plan count and no add row.
        return plans.size() >= 10 ? plans.size() : plans.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the slot just past the last plan is type 0, and only under the cap; for example, 3
        // plans put type 0 at position 3 and type 1 at 0 to 2.
        return position == plans.size() && plans.size() < 10 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        // The add layout and the plan layout share DrugItemHolder; binding fills the text fields
        // only for type 1.
        return viewType == 0 ? new DrugItemHolder(this, LayoutInflater.from(parent.getContext()).inflate(R.layout.ding_item_add_drug, parent, false)) : new DrugItemHolder(this, LayoutInflater.from(parent.getContext()).inflate(R.layout.ding_item_add_edit_drug, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DrugItemHolder itemHolder = (DrugItemHolder) holder;
        if (getItemViewType(position) == 1) {
            // The plan index comes from holder.e() rather than from the position parameter.
            MedPlan mp = plans.get(holder.e());
            itemHolder.nameText.setText(mp.getMedicineName());
            itemHolder.unitText.setText(context.getResources().getString(R.string.ding_pres_unit, mp.getDosePerTime()));
            itemHolder.rateText.setText(mp.getLoopText());
            itemHolder.doubleFirstText.setVisibility(mp.isFirstDouble() ? View.VISIBLE : View.GONE);
            itemHolder.emptyStomachText.setText(mp.getUsageTypeLabelRes());
            // INVISIBLE keeps the button's space in the layout while it is hidden.
            itemHolder.removeButton.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
            // The divider is hidden under the last plan row only.
            itemHolder.bottomLine.setVisibility(holder.d() == plans.size() - 1 ? View.GONE : View.VISIBLE);
            // A fresh listener that captures this holder is attached on each bind.
            itemHolder.removeButton.setOnClickListener(new DeleteClickListener(this, holder));
        }
        // The click handler is attached to both view types, so the add row reacts as well.
        if (null != itemClickListener)
            itemHolder.itemView.setOnClickListener(new AddOrEditClickListener(this, holder));
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        itemClickListener = l;
    }

    /**
     * A null argument is ignored completely; a non-null list must be an ArrayList, or the cast
     * throws.
     */
    public void setPlans(List<MedPlan> plans) {
        if (null != plans) {
            this.plans = (ArrayList<MedPlan>) plans;
            // The fragment is told whether the list has plans (onDrugListNotEmpty, or exitEditMode
            // when it is empty) before the rows refresh.
            if (!this.plans.isEmpty()) {
                ((AddOrEditDrugListFragment) fragment).onDrugListNotEmpty();
            } else {
                ((AddOrEditDrugListFragment) fragment).exitEditMode();
            }
            notifyDataSetChanged();
        }
    }

    public void setEditMode(boolean editMode) {
        // Unchanged values skip the call to notifyDataSetChanged().
        if (this.editMode != editMode) {
            this.editMode = editMode;
            notifyDataSetChanged();
        }
    }

    public boolean isEditMode() {
        return editMode;
    }

    static class AddOrEditClickListener implements View.OnClickListener {
        final AddOrEditDrugListAdapter adapter;
        final RecyclerView.ViewHolder holder;

        AddOrEditClickListener(AddOrEditDrugListAdapter dragDrugAdapter,
                               RecyclerView.ViewHolder h) {
            adapter = dragDrugAdapter;
            holder = h;
        }

        @Override
        public void onClick(View view) {
            // View type 0 means the add row: the listener gets a default plan through onItemAdded;
            // any other row goes through onItemEdited.
            if (adapter.getItemViewType(holder.e()) == 0) {
                MedPlan medPlan = MedPlan.createDefault();
                //set other medPlans to medPlan
                medPlan.setOtherMedPlansExcludingSelf(adapter.plans);
                adapter.itemClickListener.onItemAdded(medPlan);
            } else {
                // The listener receives the value of holder.e() together with the plan from
                // copyPlan(), which has been given the full list through
                // setOtherMedPlansExcludingSelf.
                MedPlan medPlan = adapter.plans.get(holder.e()).copyPlan();
                //set other medPlans to medPlan
                medPlan.setOtherMedPlansExcludingSelf(adapter.plans);
                adapter.itemClickListener.onItemEdited(holder.e(), medPlan);
            }
        }
    }

    static class DeleteClickListener implements View.OnClickListener {

        final RecyclerView.ViewHolder holder;
        final AddOrEditDrugListAdapter adapter;

        DeleteClickListener(AddOrEditDrugListAdapter dragListAdapter,
                            RecyclerView.ViewHolder holder) {
            adapter = dragListAdapter;
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            // The dialog is shown through the fragment's activity, so the fragment must be
            // attached when the button is tapped.
            DingAlertDialog.newInstance(true,
                    adapter.context.getString(R.string.ding_remove_drug_tips),
                    new ConfirmListener(this))
                    .show(adapter.fragment.getActivity().getSupportFragmentManager());
        }

        static class ConfirmListener implements DingAlertDialog.DialogListener {

            final DeleteClickListener parent;

            ConfirmListener(
                    DeleteClickListener deleteClickListener) {
                parent = deleteClickListener;
            }

            @Override
            public void onConfirm(BaseDialogFragment baseDialogFragment) {
            }

            @Override
            public void onCancel(BaseDialogFragment baseDialogFragment) {
                // The dialog closes itself, the plan is removed from the list, and the removal is
                // animated; once the list is empty, the fragment leaves edit mode.
                baseDialogFragment.removeSelf();
                parent.adapter.plans.remove(parent.holder.e());
                parent.adapter.notifyItemRemoved(parent.holder.e());
                if (parent.adapter.plans.isEmpty()) {
                    ((AddOrEditDrugListFragment) parent.adapter.fragment).exitEditMode();
                }
            }
        }
    }

    /**
     * The field lookups run for both layouts.
     */
    static class DrugItemHolder extends RecyclerView.ViewHolder {
        final AddOrEditDrugListAdapter adapter;
        TextView doubleFirstText;
        LinearLayout prescriptionItem;
        TextView nameText;
        TextView unitText;
        TextView rateText;
        TextView emptyStomachText;
        ImageView removeButton;
        View bottomLine;

        public DrugItemHolder(AddOrEditDrugListAdapter addOrEditDrugListAdapter,
                              View itemView) {
            super(itemView);
            adapter = addOrEditDrugListAdapter;
            doubleFirstText = (TextView) itemView.findViewById(R.id.med_double_first);
            prescriptionItem = (LinearLayout) itemView.findViewById(R.id.prescription_item);
            nameText = (TextView) itemView.findViewById(R.id.med_name);
            unitText = (TextView) itemView.findViewById(R.id.med_unit);
            rateText = (TextView) itemView.findViewById(R.id.med_plan_rate);
            emptyStomachText = (TextView) itemView.findViewById(R.id.med_empty_stomach);
            removeButton = (ImageView) itemView.findViewById(R.id.prescription_remove);
            bottomLine = itemView.findViewById(R.id.bottom_line);
        }
    }

    /**
     * Host callbacks: onItemAdded comes from the add row, and onItemEdited comes from a plan row
     * with its index.
     */
    public interface OnItemClickListener {
        public void onItemAdded(MedPlan medPlan);

        public void onItemEdited(int position, MedPlan medPlan);

    }
}
