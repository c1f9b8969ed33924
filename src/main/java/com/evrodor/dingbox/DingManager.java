/*
 * Singleton that holds the logged-in user's id and secret and caches the id and token through
 * UserInfoUtil. cacheUserId keeps the stored token only while the same user logs in again; a
 * different user clears it. startDingBox caches the id and opens BoxRemindJumpActivity as a new
 * task, optionally clearing it as set by clearTask. logOut empties both cached values.
 */
package com.evrodor.dingbox;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evrodor.dingbox.common.sharepref.SharedPref;
import com.evrodor.dingbox.dingbox.home.ui.BoxRemindJumpActivity;
import com.evrodor.dingbox.util.dingbox.DeviceUtil;
import com.evrodor.dingbox.util.dingbox.PermissionUtil;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;

public class DingManager {

    private static DingManager instance;
    /**
     * Read only when startDingBox launches the activity, so set it through clearTask beforehand.
     */
    private boolean isClearTask = false;

    private String mUserId;

    private String mSecret;

    private Context ctx;

    private DingManager(Context ctx) {
        this.ctx = ctx;
        DingApplication.setApplicationContext(ctx);
    }

    /**
     * 获得的这个是实例单例，context参数最好是Application，如果不是多次传入也不会重新生成这个对象
     * 建议SDK开发者在app的Application的onCreate方法中通过传入Application进行调用
     *
     * @param context context
     * @return DingManager实例
     */
    public static DingManager getInstance(Context context) {
        if (instance == null) {
            if (context instanceof Application) {
                instance = new DingManager(context);
                SharedPref.initContext(context);
            } else {
                instance = new DingManager(context.getApplicationContext());
                SharedPref.initContext(context.getApplicationContext());
            }
        }
        return instance;
    }

    public void cacheUserId(String userId) {
        this.mUserId = userId;

        /**
         本地没缓存用户id，或者当前登陆用户与缓存的用户不一致
         **/
        String localId = UserInfoUtil.getId();
        // Example: with cached id "a", a new id "b" stores "b" and empties the token, while a new
        // id "a" changes nothing; with nothing cached, the id is simply stored.
        if (TextUtils.isEmpty(localId)) {
            UserInfoUtil.cacheId(mUserId);
        } else if (!mUserId.equals(localId)) {
            UserInfoUtil.cacheId(mUserId);
            UserInfoUtil.cacheToken("");
        }
    }

    public void clearTask(boolean isClearTask) {
        this.isClearTask = isClearTask;
    }

    public String getSecret() {
        return mSecret;
    }

    public String getUserId() {
        return mUserId;
    }

    public void init(String secret) {
        // The secret is verified and the device id fetched before the secret is stored; the
        // results of both calls are not used here.
        PermissionUtil.verifySecret(ctx, secret);
        DeviceUtil.getDeviceId(ctx);
        this.mSecret = secret;
    }

    /**
     * 清除token和userId
     */
    public void logOut() {
        UserInfoUtil.cacheId("");
        UserInfoUtil.cacheToken("");
    }

    public void startDingBox(String userId) {
        cacheUserId(userId);
        BoxRemindJumpActivity.launch(ctx, Intent.FLAG_ACTIVITY_NEW_TASK, isClearTask);
    }

}
