/*
 * Runs the box bind and unbind flows and reports each result through a
 * DingCareSafeCallBackDelegate. Both flows first start the service through ServiceHelper and do
 * their work in its onStart callback. bind reports an already bound default box at once. Otherwise
 * it registers a one-shot local receiver and opens DingQRCodeActivity, and the flow ends when
 * bindSuccess or bindCancel broadcasts one of the two actions. unBind runs UnBindBoxProcessor and
 * maps its outcome onto DingCareCallBack result codes.
 */
package com.evrodor.dingbox.outInterface.outhelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.DingCareCallBack;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.boxprocessor.ProcessorErrorCode;
import com.evrodor.dingbox.boxprocessor.UnBindBoxProcessor;
import com.evrodor.dingbox.outInterface.DingCareSafeCallBackDelegate;
import com.evrodor.dingbox.outInterface.DingQRCodeActivity;

/**
 * 盒子绑定及解除绑定
 */

public class BindBoxHelper {

    /**
     * Actions sent by bindSuccess and bindCancel and heard by the receiver from
     * dingBinderResultCallBack; LocalBroadcastManager delivers them only inside this process.
     */
    public static final String ACTION_BIND_SUCCESS = "com.evrodor.dingbox.utils.BindBoxHelper_success";
    public static final String ACTION_BIND_CANCEL = "com.evrodor.dingbox.utils.BindBoxHelper_cancel";

    //盒子绑定
    public void bind(final DingCareCallBack dingCareCallBack) {

        // The caller's callback is wrapped once and captured by the service callback, so every
        // result of this bind call goes through the same delegate.
        final DingCareSafeCallBackDelegate dingCareSafeCallBackDelegate = new DingCareSafeCallBackDelegate(dingCareCallBack);
        ServiceHelper.startService(new ServiceHelper.ServiceCallBack() {
            @Override
            public void onStart() {
                //检测盒子绑定情况
                BoxInfo boxInfo = BoxDBController.getInstance(DingApplication.getInstance()).getDefaultDBBoxData();
                // A default box row in the local database counts as an existing binding, so the QR
                // screen is not opened and the exists code is reported instead.
                if (boxInfo != null) {
                    // 盒子已绑定
                    dingCareSafeCallBackDelegate.bindResult(DingCareCallBack.DING_CARE_BIND_BOX_EXIST);
                } else {
                    // The receiver is registered before the QR screen launches, so a success or
                    // cancel broadcast sent from that screen already has a listener.
                    dingBinderResultCallBack(dingCareSafeCallBackDelegate);
                    DingQRCodeActivity.launch(DingApplication.getInstance());
                }
            }
        });
    }

    //绑定结果回调
    private void dingBinderResultCallBack(final DingCareSafeCallBackDelegate dingCareSafeCallBackDelegate) {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_BIND_SUCCESS);
        intentFilter.addAction(ACTION_BIND_CANCEL);
        // Each call registers a new receiver, and LocalBroadcastManager delivers a broadcast to
        // every matching receiver, so binds that are pending together all get the same result.
        LocalBroadcastManager.getInstance(DingApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter admits only the two actions, so anything other than
                // ACTION_BIND_SUCCESS is reported as a cancel.
                if (intent.getAction().equals(ACTION_BIND_SUCCESS)) {
                    dingCareSafeCallBackDelegate.bindResult(DingCareCallBack.DING_CARE_SUCCESS);
                } else {
                    dingCareSafeCallBackDelegate.bindResult(DingCareCallBack.DING_CARE_BIND_BOX_CANCEL);
                }
                // Unregistering after the first broadcast makes the receiver one-shot, so a later
                // bind result reaches only receivers registered by later bind calls.
                LocalBroadcastManager.getInstance(DingApplication.getInstance()).unregisterReceiver(this);
            }
        }, intentFilter);

    }

    /**
     * Static, so the bind screen can report without a helper instance; LocalBroadcastManager hands
     * the intent to registered receivers on the main thread.
     */
    public static void bindSuccess() {
        Intent intent = new Intent(ACTION_BIND_SUCCESS);
        LocalBroadcastManager.getInstance(DingApplication.getInstance()).sendBroadcast(intent);
    }

    public static void bindCancel() {
        Intent intent = new Intent(ACTION_BIND_CANCEL);
        LocalBroadcastManager.getInstance(DingApplication.getInstance()).sendBroadcast(intent);
    }


    //解除绑定
    public void unBind(final DingCareCallBack unBindCallBack) {

        final DingCareSafeCallBackDelegate dingCareSafeCallBackDelegate = new DingCareSafeCallBackDelegate(unBindCallBack);
        ServiceHelper.startService(new ServiceHelper.ServiceCallBack() {
            @Override
            public void onStart() {
                //启动解绑定定盒子流程
                UnBindBoxProcessor processor = new UnBindBoxProcessor(DingApplication.getInstance(), new UnBindBoxProcessor.UnBindBoxListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess() {
                        dingCareSafeCallBackDelegate.unBindResult(DingCareCallBack.DING_CARE_SUCCESS);
                    }

                    @Override
                    public void onFail(int errCode, int errSubCode) {
                        // 801、802 为盒子返回的特定错误码
                        if (errCode == ProcessorErrorCode.ERRORCODE_UNBINDBOX_REMOTEFAIL) {
                            dingCareSafeCallBackDelegate.unBindResult(DingCareCallBack.DING_CARE_UNBIND_SERVER_FAILED);
                        } else if (errCode == ProcessorErrorCode.ERRORCODE_UNBINDBOX_LOCALDEVICEFAIL) {
                            dingCareSafeCallBackDelegate.unBindResult(DingCareCallBack.DING_CARE_UNBIND_BOX_FAILED);
                        } else {
                            dingCareSafeCallBackDelegate.unBindResult(DingCareCallBack.DING_CARE_UNKNOWN);
                        }
                    }
                });
                processor.start();
            }
        });
    }

}
