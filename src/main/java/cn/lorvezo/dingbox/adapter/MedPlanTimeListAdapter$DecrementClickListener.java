package cn.lorvezo.dingbox.adapter;

import android.view.View;

import cn.lorvezo.dingbox.common.baseWidget.TimeAdjustPresenter;

/**
 * Moves this row's time one step earlier through its presenter, which is rebuilt on every bind.
 */
class MedPlanTimeListAdapter$DecrementClickListener implements View.OnClickListener {

    final MedPlanTimeListAdapter adapter;
    final TimeAdjustPresenter presenter;

    MedPlanTimeListAdapter$DecrementClickListener(MedPlanTimeListAdapter medPlanTimeListAdapter, TimeAdjustPresenter timeAdjustPresenter) {
        adapter = medPlanTimeListAdapter;
        presenter = timeAdjustPresenter;
    }

    @Override
    public void onClick(View view) {
        this.presenter.decrementTime();
    }
}
