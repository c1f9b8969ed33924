/*
 * Acts as a screen-less trampoline from a box reminder to the home screen. With no stored user id
 * it closes at once. Otherwise it starts BoxManager, and only after the start-complete callback
 * does it open HomeActivity, either clearing the existing task or not as the launch extra asks,
 * and then closes itself.
 */
package com.evrodor.dingbox.dingbox.home.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;

public class BoxRemindJumpActivity extends Activity {
    public static final String IS_CLEAR_KEY = "isClearKey";
    private boolean mIsClearTask = false;

    /**
     * setFlags replaces every flag on the intent with the given value. isClearTask travels as an
     * extra and decides how HomeActivity is opened later.
     */
    public static void launch(Context from, int flag, boolean isClearTask) {
        Intent intent = new Intent(from, BoxRemindJumpActivity.class);
        intent.putExtra(IS_CLEAR_KEY, isClearTask);
        intent.setFlags(flag);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsClearTask = getIntent().getBooleanExtra(IS_CLEAR_KEY, false);
        // An empty or null user id means nobody is signed in, so the screen closes without
        // starting the box SDK.
        if (TextUtils.isEmpty(UserInfoUtil.getId())) {
            finish();
        } else {
            BoxManager.getInstance(this).start(new BoxManager.LaunchSDKListener() {
                @Override
                public void onStartComplete() {
                    Log.e("BoxRemindJumpActivity", "isClearTask = " + mIsClearTask);
                    if (mIsClearTask) {
                        // NEW_TASK together with CLEAR_TASK wipes the existing task, so
                        // HomeActivity becomes its only activity.
                        HomeActivity.launch(BoxRemindJumpActivity.this, Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    } else {
                        HomeActivity.launch(BoxRemindJumpActivity.this);
                    }
                    // Finishing after the launch keeps this trampoline out of the back stack.
                    finish();
                }
                @Override
                public void onStart() {
                }
            });
        }


    }
}
