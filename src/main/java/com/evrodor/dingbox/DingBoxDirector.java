/*
 * Public entry point of the SDK: a singleton that checks preconditions before handing work to the
 * init, box, bind and plan helpers. Most actions call getErrorCode, which tests initialisation,
 * network, Bluetooth and a bound box in that order. It returns the first failing code, or
 * ALL_RIGHT (-1) when every check passes. On failure the code goes to the matching
 * DingCareCallBack method instead of the helper. init must succeed before other calls, since the
 * init status gates every check. release unbinds the service, releases the helpers and clears the
 * cached login data.
 */
package com.evrodor.dingbox;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.evrodor.boxble.utils.BLESupportChecker;
import com.evrodor.dingbox.common.sharepref.SharedPref;
import com.evrodor.dingbox.outInterface.DingWebViewActivity;
import com.evrodor.dingbox.outInterface.outhelper.BindBoxHelper;
import com.evrodor.dingbox.outInterface.outhelper.BoxHelper;
import com.evrodor.dingbox.outInterface.outhelper.InitHelper;
import com.evrodor.dingbox.outInterface.outhelper.PlanHelper;
import com.evrodor.dingbox.util.dingbox.NetUtil;
import com.evrodor.dingbox.util.dingbox.PermissionUtil;

import java.util.List;

public class DingBoxDirector {

    private InitHelper initHelper = new InitHelper();
    private BoxHelper boxHelper = new BoxHelper();
    private BindBoxHelper bindBoxHelper = new BindBoxHelper();
    private PlanHelper planHelper = new PlanHelper();

    private static DingBoxDirector instance;

    /**
     * Marks that no problem was found; the value lies outside every DING_CARE_* code, which start
     * at 1000.
     */
    private static final int ALL_RIGHT = -1;

    /**
     * 使用指南页面的类型
     */
    public static final int WEB_TYPE_GUIDE = 1;
    /**
     * 历史记录页面的类型
     */
    public static final int WEB_TYPE_RECORD_HISTORY = 2;

    /**
     * Registers the context globally so that DingApplication.getInstance works for the network
     * check and the BoxManager calls below.
     */
    private DingBoxDirector(Context context) {

        DingApplication.setApplicationContext(context);
    }

    /**
     * 检查顶针盒是否可用
     *
     * @return 错误码
     */
    private int getErrorCode() {

        // The order decides which code is reported when several checks fail. For example, with no
        // network and Bluetooth off, the caller gets DING_CARE_NET_ERROR, not
        // DING_CARE_BLUE_CLOSE.
        if (!InitHelper.getInitStatus()) {
            return DingCareCallBack.DING_CARE_NOT_INIT;

        } else if (!NetUtil.netAvailable(DingApplication.getInstance())) {

            return DingCareCallBack.DING_CARE_NET_ERROR;

        } else if (!BLESupportChecker.checkBlueToothEnable()) {

            return DingCareCallBack.DING_CARE_BLUE_CLOSE;

        } else if (!hasBindBox()) {

            return DingCareCallBack.DING_CARE_NO_BOX_BOUND;

        } else {

            return ALL_RIGHT;
        }
    }

    /**
     * 获得的这个是实例单例，context参数最好是Application，如果不是多次传入也不会重新生成这个对象
     * 建议SDK开发者在app的Application的onCreate方法中通过传入Application进行调用
     *
     * @param context context
     * @return DingBoxDirector实例
     */
    public static DingBoxDirector getInstance(Context context) {
        // Only the first call constructs the director and initialises SharedPref, and both receive
        // the application context, so the singleton does not hold an activity.
        if (instance == null) {
            if (context instanceof Application) {
                instance = new DingBoxDirector(context);
                SharedPref.initContext(context);
            } else {
                instance = new DingBoxDirector(context.getApplicationContext());
                SharedPref.initContext(context.getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * 绑定顶针盒
     *
     * @param back DingCareCallBack
     */
    public void bind(@NonNull DingCareCallBack back) {

        // Binding is allowed when every check passes or when only the bound-box check fails, since
        // binding is how a box becomes bound; init, network or Bluetooth failures go to
        // bindResult.
        if (getErrorCode() == -1 || getErrorCode() == DingCareCallBack.DING_CARE_NO_BOX_BOUND) {

            bindBoxHelper.bind(back);

        } else {
            back.bindResult(getErrorCode());
        }

    }

    /**
     * 检查顶针盒依赖所需要的权限
     *
     * @param context Context
     * @return 是否授权 true 已经授权
     */
    public boolean checkPermissions(Context context) {
        return PermissionUtil.checkPermission(context);
    }

    /**
     * 是否有绑定的顶针盒
     *
     * @return 是否绑定 true 有绑定的盒子
     */
    public boolean hasBindBox() {

        // Returns false before initialisation without consulting boxHelper.
        return InitHelper.getInitStatus() && boxHelper.hasBindBox();
    }

    /**
     * 是否有服药计划存在
     *
     * @return 是否有服药计划
     */
    public boolean hasPlan() {
        return InitHelper.getInitStatus() && planHelper.hasPlan();
    }

    /**
     * 初始化
     *
     * @param secret 密码
     * @param userId 用户id
     * @param back   DingCareCallBack
     */
    public void init(String secret, String userId, DingCareCallBack back) {
        // Permissions are checked first; without them initHelper is never called, and initResult
        // receives DING_CARE_INIT_PERMISSION_DENIED.
        if (!checkPermissions(DingApplication.getInstance())) {

            back.initResult(DingCareCallBack.DING_CARE_INIT_PERMISSION_DENIED);

        } else {

            initHelper.init(userId, secret);
            initHelper.start(back);
        }
    }


    /**
     * 制定服药计划
     *
     * @param plans DingMedPlan
     * @param back  DingCareCallBack
     */
    public void makePlan(List<DingMedPlan> plans, DingCareCallBack back) {
        if (getErrorCode() != -1) {

            back.makePlanResult(getErrorCode());

        } else {

            planHelper.sendPlan(plans, back);
        }
    }

    /**
     * 释放DingBox使用的资源
     */
    public void release() {
        // The service is unbound and the helpers are released before the cached user id and token
        // are cleared.
        BoxManager.getInstance(DingApplication.getInstance()).recy();
        initHelper.release();
        boxHelper.release();
        planHelper.release();
        DingManager.getInstance(DingApplication.getInstance()).logOut();
    }

    /**
     * 请求SDK中使用的permission
     *
     * @param context context
     * @return 是否已经获得使用该权限
     */
    public boolean requestPermissions(Activity context) {
        // On API levels below 18 this returns false without checking or requesting anything.
        // Otherwise it returns true only when the permissions are already granted; if not, it
        // starts the request and returns false.
        if (Build.VERSION.SDK_INT >= 18) {
            if (PermissionUtil.checkPermission(context)) {

                return true;
            } else {
                PermissionUtil.startQuestPermissions(context, 11);
                return false;
            }
        }
        return false;
    }

    /**
     * 停止服药计划 可立即终止之前发送的有效的药盒信号
     *
     * @param back DingCareCallBack
     */
    public void stopPlan(DingCareCallBack back) {
        // Besides the shared checks, stopping a plan is refused with DING_CARE_MUST_UPDATE while
        // BoxHelper flags a mandatory update.
        if (getErrorCode() != -1) {

            back.stopPlanResult(getErrorCode());

        } else if (BoxHelper.isMustUpdate()) {
            back.stopPlanResult(DingCareCallBack.DING_CARE_MUST_UPDATE);

        } else {

            planHelper.stopPlan(back);
        }
    }

    /**
     * 解绑顶针盒
     *
     * @param back DingCareCallBack
     */
    public void unBind(DingCareCallBack back) {
        if (getErrorCode() != -1) {
            back.unBindResult(getErrorCode());

        } else {
            bindBoxHelper.unBind(back);
        }
    }

    /**
     * 更新顶针盒
     *
     * @param back DingCareCallBack
     */
    public void update(@NonNull DingCareCallBack back) {
        if (getErrorCode() != -1) {
            back.updateResult(getErrorCode());
        } else {
            boxHelper.update(back);
        }
    }

    /**
     * 跳转到顶针盒的web页面
     *
     * @param type DingBoxDirector.WEB_TYPE_GUIDE,DingBoxDirector.WEB_TYPE_RECORD_HISTORY
     * @param back DingCareCallBack
     */
    public void webViewJump(int type, DingCareCallBack back) {

        // Web pages open even when Bluetooth is off, provided a box is bound. Every other failed check is reported to back.
        if (getErrorCode() == -1 || (getErrorCode() == DingCareCallBack.DING_CARE_BLUE_CLOSE && hasBindBox())) {

            DingWebViewActivity.launch(type);

        } else {
            // Reaching here with DING_CARE_BLUE_CLOSE means Bluetooth is off and no box is bound,
            // so the bound-box failure is reported instead.
            back.webViewJumpResult(getErrorCode() == DingCareCallBack.DING_CARE_BLUE_CLOSE
                    ? DingCareCallBack.DING_CARE_NO_BOX_BOUND : getErrorCode());
        }

    }
}
