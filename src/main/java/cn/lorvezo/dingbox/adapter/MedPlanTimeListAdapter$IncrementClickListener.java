package cn.lorvezo.dingbox.adapter;

import android.view.View;

import cn.lorvezo.dingbox.common.baseWidget.TimeAdjustPresenter;

/**
 * Moves this row's time one step later through its presenter, which is rebuilt on every bind.
 */
class MedPlanTimeListAdapter$IncrementClickListener implements View.OnClickListener {
    final MedPlanTimeListAdapter adapter;
    final TimeAdjustPresenter presenter;

    MedPlanTimeListAdapter$IncrementClickListener(MedPlanTimeListAdapter medPlanTimeListAdapter,
                                                  TimeAdjustPresenter timePresenter) {
        adapter = medPlanTimeListAdapter;
        presenter = timePresenter;
    }

    @Override
    public void onClick(View view) {
        presenter.incrementTime();
    }
}
