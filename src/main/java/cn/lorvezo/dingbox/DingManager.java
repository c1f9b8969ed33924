/*
 * Singleton entry point that stores a token, a user id and a clearTask choice, and starts the box
 * flow. setUserId saves the id in LocalConfig and then launches BoxManager with OpenHomeListener,
 * which opens BoxHomeActivity once the service connects. clearTask is read only inside
 * onConnected, so it must be set before the connection completes to take effect.
 */
package cn.lorvezo.dingbox;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.lorvezo.dingbox.common.LocalConfig;
import cn.lorvezo.dingbox.common.PermissionUtil;
import cn.lorvezo.dingbox.ui.BoxHomeActivity;

/**
 * @function 管理类，单例模式
 */
public class DingManager {

    Context context;
    boolean clearTask = false;

    private static DingManager instance;

    private String token;
    private String userId;

    /**
     * Also hands the application context to DingApplication, whose setter keeps only the first
     * value.
     */
    private DingManager(Context context) {
        this.context = context;
        DingApplication.setContext(context);
    }

    public static DingManager getInstance(Context context) {

        if (instance == null) {
            instance = new DingManager(context.getApplicationContext());
        }

        return instance;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        // The key is checked before the field is assigned.
        PermissionUtil.verifyAppKey(context, token);
        this.token = token;
    }

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Example: with "a" stored and "b" passed, "token_user" is blanked and "b" is saved; with
     * nothing stored, "b" is just saved; with "b" already stored, nothing is written.
     */
    public void setUserId(String userId) {
        this.userId = userId;
        String user = LocalConfig.getStringConfig(context,"user_id");
        if(!TextUtils.isEmpty(user)){
            if(!this.userId.equals(user)){
                LocalConfig.putStringConfig(context,"token_user","");
                LocalConfig.putStringConfig(context,"user_id",this.userId);
            }
        }else{
            LocalConfig.putStringConfig(context,"user_id",this.userId);
        }
        // Every call launches again; BoxManager unbinds its earlier connection first.
        BoxManager.getInstance(context).launch(new OpenHomeListener(this));
    }

    static class OpenHomeListener implements BoxManager.LauchSDKListener {

        final DingManager manager;

        OpenHomeListener(DingManager manager) {
            this.manager = manager;
        }

        @Override
        public void onBinding() {
        }

        @Override
        public void onConnected() {
            Log.e("data", "isClearTask = " + manager.clearTask);
            // NEW_TASK is needed because the context is the application context, not an activity;
            // CLEAR_TASK also empties the existing task first.
            if (manager.clearTask) {
                BoxHomeActivity.startWithFlags(manager.context, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                BoxHomeActivity.startWithFlags(manager.context, Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
    }
}
