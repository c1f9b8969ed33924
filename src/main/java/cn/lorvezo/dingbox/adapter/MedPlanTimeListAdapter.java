/*
 * Lists the day's dose times as rows; each row stacks its plans in a container and shows a time
 * with plus and minus buttons. Each bind creates a TimeStepPresenter with a 15-minute step, and
 * its canChangeTo accepts a time only inside the bounds from getMinTime and getMaxTime, which
 * depend on the neighbouring rows, then writes that time onto the item and its plans. Tapping the
 * plan container opens AdjustTimeDialog; its listener receives the other rows and, on apply,
 * replaces the list and passes it to the MedPlanUpdateDataHelper. setItems must run before the
 * list is shown.
 */
package cn.lorvezo.dingbox.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.common.baseWidget.TimeAdjustPresenter;
import cn.lorvezo.dingbox.data.bean.MedPlan;
import cn.lorvezo.dingbox.data.bean.MedPlanTimeItem;
import cn.lorvezo.dingbox.data.bean.MedPlanUpdateDataHelper;
import cn.lorvezo.dingbox.ui.dialog.DingToast;
import cn.lorvezo.dingbox.ui.plan.AdjustTimeDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class MedPlanTimeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Fragment fragment;
    private LayoutInflater inflater;
    ArrayList<MedPlanTimeItem> items;
    /**
     * Uses the "HH:mm" pattern to build time labels and to parse the clamp limits, with the
     * default time zone and locale.
     */
    SimpleDateFormat timeFormat;
    /**
     * Receives the whole new list when the adjust dialog applies its changes.
     */
    MedPlanUpdateDataHelper updateHelper;

    public MedPlanTimeListAdapter(Fragment fragment, MedPlanUpdateDataHelper updateHelper) {
        this.updateHelper = updateHelper;
        this.timeFormat = new SimpleDateFormat("HH:mm");
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(fragment.getContext());
    }

    @Override
    public int getItemCount() {
        // Precondition: items is null until setItems runs, and a call before that throws
        // NullPointerException.
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = this.inflater.inflate(R.layout.ding_med_plan_time_item, parent, false);
        return new ViewHolder(this, inflate);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        MedPlanTimeItem medPlanTimeItem = this.items.get(position);
        // The container is cleared first because a recycled holder still contains the plan views
        // of its previous row.
        viewHolder.container.removeAllViews();
        for (MedPlan medPlan : medPlanTimeItem.getPlans()) {
            View inflate = this.inflater.inflate(R.layout.ding_med_plan_one_time
                    , viewHolder.container, false);
            TextView name = (TextView) inflate.findViewById(R.id.med_name);
            TextView unit = (TextView) inflate.findViewById(R.id.drug_num_str);
            // The separator line is hidden on the first plan view of each row.
            if (medPlanTimeItem.getPlans().indexOf(medPlan) == 0) {
                inflate.findViewById(R.id.h_line).setVisibility(View.GONE);
            }
            TextView label = (TextView) inflate.findViewById(R.id.drug_type_str);
            unit.setText(medPlan.getDoseText());
            label.setText(medPlan.getUsageTypeLabelRes());
            name.setText(medPlan.getMedicineName());
            viewHolder.container.addView(inflate);
        }
        // The presenter and listeners are rebuilt on every bind, so the bounds and writes use
        // holder.e() at the moment of a click.
        TimeAdjustPresenter dayPresenter = new TimeStepPresenter(this, viewHolder.timeText, holder);
        dayPresenter.setTime(medPlanTimeItem.getTimeMillis());
        viewHolder.addButton.setOnClickListener(new IncrementClickListener(this, dayPresenter));
        viewHolder.cutButton.setOnClickListener(new DecrementClickListener(this, dayPresenter));
        viewHolder.container.setOnClickListener(new AdjustClickListener(this, holder));
    }

    /**
     * The list is stored by reference; the adjust dialog's listener later replaces it.
     */
    public void setItems(ArrayList<MedPlanTimeItem> arrayList) {
        this.items = arrayList;
        notifyDataSetChanged();
    }

    /**
     * Gives the earliest time allowed for the row: the previous item's time plus 1 h, plus another
     * hour if the two items share a plan; for example, a previous item at 08:00 sharing a plan
     * gives 10:00.
     */
    public long getMinTime(RecyclerView.ViewHolder viewHolder) {
        // The first row wraps to the last item minus a day, so a last item at 22:00 with no shared
        // plan gives 23:00 of the day before, which the clamp then lifts.
        if (viewHolder.e() == 0) {
            MedPlanTimeItem medPlanTimeItem = this.items.get(this.items.size() - 1);
            MedPlanTimeItem medPlanTimeItem2 = this.items.get(0);
            // 3600000 ms is one hour.
            long toleranceTime = 3600000L;
            long time = (medPlanTimeItem.getTimeMillis() - 86400000) + toleranceTime;
            // The loop stops at the first shared plan, so the extra hour is added once at most.
            Iterator<MedPlan> it = medPlanTimeItem.getPlans().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (medPlanTimeItem2.getPlans().contains(it.next())) {
                    time = toleranceTime + time;
                    break;
                }
            }
            try {
                // The result is never earlier than the value parsed from "00:00" with timeFormat;
                // a parse failure returns 0 instead.
                return Math.max(time, this.timeFormat.parse("00:00").getTime());
            } catch (ParseException e) {
                e.printStackTrace();
                return 0;
            }
        }
        MedPlanTimeItem medPlanTimeItem3 = this.items.get(viewHolder.e() - 1);
        MedPlanTimeItem medPlanTimeItem4 = this.items.get(viewHolder.e());
        long toleranceTime2 = 3600000L;
        long time2 = medPlanTimeItem3.getTimeMillis() + toleranceTime2;
        Iterator<MedPlan> it2 = medPlanTimeItem3.getPlans().iterator();
        while (true) {
            if (!it2.hasNext()) {
                break;
            } else if (medPlanTimeItem4.getPlans().contains(it2.next())) {
                time2 += toleranceTime2;
                break;
            }
        }
        return time2;
    }

    /**
     * The mirror of getMinTime: the next item's time minus 1 h, minus another hour if they share a
     * plan; for example, a next item at 12:00 sharing a plan gives 10:00.
     */
    public long getMaxTime(RecyclerView.ViewHolder viewHolder) {
        // The last row wraps to the first item plus a day minus the tolerance, capped at the value
        // parsed from "23:45".
        if (viewHolder.e() == getItemCount() - 1) {
            MedPlanTimeItem medPlanTimeItem = this.items.get(0);
            MedPlanTimeItem medPlanTimeItem2 = this.items.get(viewHolder.e());
            long toleranceTime = 3600000L;
            long time = (medPlanTimeItem.getTimeMillis() + 86400000) - toleranceTime;
            Iterator<MedPlan> it = medPlanTimeItem.getPlans().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (medPlanTimeItem2.getPlans().contains(it.next())) {
                    time -= toleranceTime;
                    break;
                }
            }
            try {
                return Math.min(time, this.timeFormat.parse("23:45").getTime());
            } catch (ParseException e) {
                e.printStackTrace();
                return 0;
            }
        }
        MedPlanTimeItem medPlanTimeItem3 = this.items.get(viewHolder.e() + 1);
        MedPlanTimeItem medPlanTimeItem4 = this.items.get(viewHolder.e());
        long toleranceTime2 = 3600000L;
        long time2 = medPlanTimeItem3.getTimeMillis() - toleranceTime2;
        Iterator<MedPlan> it2 = medPlanTimeItem3.getPlans().iterator();
        while (true) {
            if (!it2.hasNext()) {
                break;
            } else if (medPlanTimeItem4.getPlans().contains(it2.next())) {
                time2 -= toleranceTime2;
                break;
            }
        }
        return time2;
    }

    static class AdjustClickListener implements View.OnClickListener {
        final MedPlanTimeListAdapter adapter;
        final RecyclerView.ViewHolder holder;

        AdjustClickListener(MedPlanTimeListAdapter medPlanTimeListAdapter,
                            RecyclerView.ViewHolder viewHolder) {
            adapter = medPlanTimeListAdapter;
            holder = viewHolder;
        }

        @Override
        public void onClick(View view) {
            // The dialog receives the tapped row's plans and is shown in the fragment's child
            // fragment manager, and its listener is set after show.
            final AdjustTimeDialog adjustTimeDialog = AdjustTimeDialog.newInstance();
            adjustTimeDialog.updatePlans(adapter.items.get(holder.e()).getPlans());
            adjustTimeDialog.show(adapter.fragment.getChildFragmentManager(), AdjustTimeDialog.class.getSimpleName());
            adjustTimeDialog.setTimeChangeListener(new TimeChangeListener(this));
        }

        static class TimeChangeListener implements AdjustTimeDialog.OnItemTimeChange {

            final AdjustClickListener parent;

            TimeChangeListener(AdjustClickListener adjustClickListener) {
                parent = adjustClickListener;
            }

            @Override
            public ArrayList<MedPlanTimeItem> getTimeItems() {
                // A separate list is built so that removing the tapped row does not touch
                // adapter.items.
                ArrayList arrayList = new ArrayList();
                arrayList.addAll(parent.adapter.items);
                arrayList.remove(parent.holder.e());
                return arrayList;
            }

            @Override
            public void applyTimeItems(ArrayList<MedPlanTimeItem> arrayList) {
                // From here on, the adapter and the update helper hold the same list object.
                parent.adapter.items = arrayList;
                parent.adapter.updateHelper.setTimeItems(arrayList);
                parent.adapter.notifyDataSetChanged();
            }
        }
    }

    static class DecrementClickListener implements View.OnClickListener {

        final MedPlanTimeListAdapter adapter;
        final TimeAdjustPresenter presenter;

        DecrementClickListener(MedPlanTimeListAdapter medPlanTimeListAdapter, TimeAdjustPresenter timeAdjustPresenter) {
            adapter = medPlanTimeListAdapter;
            presenter = timeAdjustPresenter;
        }

        @Override
        public void onClick(View view) {
            this.presenter.decrementTime();
        }
    }

    static class IncrementClickListener implements View.OnClickListener {
        final MedPlanTimeListAdapter adapter;
        final TimeAdjustPresenter presenter;

        IncrementClickListener(MedPlanTimeListAdapter medPlanTimeListAdapter,
                               TimeAdjustPresenter timePresenter) {
            adapter = medPlanTimeListAdapter;
            presenter = timePresenter;
        }

        @Override
        public void onClick(View view) {
            presenter.incrementTime();
        }
    }

    static class TimeStepPresenter extends TimeAdjustPresenter {
        final MedPlanTimeListAdapter adapter;
        final RecyclerView.ViewHolder holder;

        TimeStepPresenter(MedPlanTimeListAdapter medPlanTimeListAdapter,
                          TextView textView, RecyclerView.ViewHolder viewHolder) {
            super(textView);
            adapter = medPlanTimeListAdapter;
            holder = viewHolder;
        }

        @Override
        public int getStepMinutes() {
            // The presenter reports a 15-minute step size.
            return 15;
        }

        @Override
        public boolean canChangeTo(long timeMillis) {
            // Breaking either bound shows a toast and rejects the time without changing any state.
            if (timeMillis < this.adapter.getMinTime(this.holder) || timeMillis > this.adapter.getMaxTime(this.holder)) {
                DingToast.showToastRes(R.string.ding_time_cross_tips);
                return false;
            }

            // An accepted time is written, together with its "HH:mm" label, to every plan in the
            // item and then to the item itself, before returning true.
            MedPlanTimeItem item = this.adapter.items.get(this.holder.e());
            String label = this.adapter.timeFormat.format(
                    new Date(timeMillis));
            for (MedPlan plan : item.getPlans()) {
                plan.setCurrentTimeMill(timeMillis);
                plan.setCurrentTimeStr(label);
            }

            item.setTimeMillis(timeMillis);
            item.setLabel(label);

            return true;
        }
    }

    /**
     * Holds the plan container, the time label, and the minus (cut) and plus (add) buttons of one
     * time row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final MedPlanTimeListAdapter adapter;
        LinearLayout container;
        ImageView cutButton;
        TextView timeText;
        ImageView addButton;

        public ViewHolder(MedPlanTimeListAdapter medPlanTimeListAdapter, View view) {
            super(view);
            adapter = medPlanTimeListAdapter;
            container = (LinearLayout) view.findViewById(R.id.med_plan_container);
            timeText = (TextView) view.findViewById(R.id.time_text);
            cutButton = (ImageView) view.findViewById(R.id.time_cut);
            addButton = (ImageView) view.findViewById(R.id.time_add);
        }
    }
}
