package cn.lorvezo.dingbox;

import android.content.Intent;
import android.util.Log;

import cn.lorvezo.dingbox.ui.BoxHomeActivity;

/**
 * On connect, opens the home screen using clearTask as it stands at that moment.
 */
class DingManager$1 implements BoxManager$LauchSDKListener {

    final DingManager manager;

    DingManager$1(DingManager manager) {
        this.manager = manager;
    }

    @Override
    public void onBinding() {
    }

    @Override
    public void onConnected() {
        Log.e("data", "isClearTask = " + manager.clearTask);
        if (manager.clearTask) {
            // NEW_TASK is required when starting from a non-Activity context. CLEAR_TASK also
            // empties the existing task.
            BoxHomeActivity.startWithFlags(manager.context, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            BoxHomeActivity.startWithFlags(manager.context, Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }
}
