package cn.lorvezo.dingbox.ui.plan;

import cn.lorvezo.dingbox.data.bean.PlanDetailDate;
import cn.lorvezo.dingbox.data.response.BaseResponse;
import cn.lorvezo.dingbox.ui.dialog.DingProgressTipsDialog;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

class PlanDetailActivity$2 extends Subscriber<BaseResponse<List<PlanDetailDate>>> {
    final PlanDetailActivity activity;
    final DingProgressTipsDialog dialog;

    PlanDetailActivity$2(PlanDetailActivity planDetailActivity, DingProgressTipsDialog dingProgressTipsDialog) {
        this.activity = planDetailActivity;
        this.dialog = dingProgressTipsDialog;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        // On a request error the dates from the cache stay on screen.
        this.dialog.removeSelf();
        e.printStackTrace();
    }

    @Override
    public void onNext(BaseResponse<List<PlanDetailDate>> listBaseResponse) {
        // Only code 0 updates the view and the cache.
        if (listBaseResponse.getCode() == 0) {
            this.activity.dateFragment.setData((ArrayList)listBaseResponse.getData());
            // Same "Date" key that onStart reads back for the cached display.
            String data = this.activity.gson.toJson(listBaseResponse.getData());
            this.activity.prefsEditor.putString("Date", data);
            // commit writes synchronously, so the cache is on disk before the dialog closes.
            this.activity.prefsEditor.commit();
            this.dialog.removeSelf();
        }
    }

}
