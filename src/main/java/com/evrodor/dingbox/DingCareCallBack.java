/*
 * Base class that SDK callers subclass to receive result codes. Every method has an empty body, so
 * a caller overrides only the results it needs. The codes are grouped by thousands: the 1000s are
 * shared status codes used by several operations. The 2000 to 7000 ranges belong, in turn, to the
 * init, bind, make-plan, stop-plan, update and unbind results. DingBoxDirector passes the 1000s
 * codes from its precondition check to whichever method matches the call.
 */
package com.evrodor.dingbox;

public class DingCareCallBack {

    /**
     * webViewJumpResult is called only on failure; a successful jump launches the page instead of
     * reporting this value.
     */
    public static final int DING_CARE_SUCCESS = 1000;

    /**
     * DingBoxDirector's precondition check produces NOT_INIT, NET_ERROR, BLUE_CLOSE and
     * NO_BOX_BOUND, and stopPlan adds MUST_UPDATE.
     */
    public static final int DING_CARE_UNKNOWN = 1001;
    public static final int DING_CARE_NET_ERROR = 1002;
    public static final int DING_CARE_BLUE_CLOSE = 1003;
    public static final int DING_CARE_BOX_DISCONNECT = 1004;
    public static final int DING_CARE_NO_BOX_BOUND = 1005;
    public static final int DING_CARE_MUST_UPDATE = 1006;
    public static final int DING_CARE_NOT_INIT = 1007;

    /**
     * DingBoxDirector reports INIT_PERMISSION_DENIED itself, before the init helper is called.
     */
    public static final int DING_CARE_INIT_GET_TOKEN_ERROR = 2001;
    public static final int DING_CARE_INIT_GET_BOX_ERROR = 2002;
    public static final int DING_CARE_INIT_PLAN_ERROR = 2003;
    public static final int DING_CARE_INIT_RECORD_ERROR = 2004;
    public static final int DING_CARE_INIT_PERMISSION_DENIED = 2005;

    public static final int DING_CARE_BIND_BOX_EXIST = 3001;
    public static final int DING_CARE_BIND_BOX_CANCEL = 3002;

    public static final int DING_CARE_MAKE_PLAN_SAME_MED_ERROR = 4001;
    public static final int DING_CARE_MAKE_PLAN_EMPTY_PLANS_ERROR = 4002;
    public static final int DING_CARE_MAKE_PLAN_DATA_NOT_COMPLETE = 4003;
    public static final int DING_CARE_MAKE_PLAN_TIME_FORMAT_ERROR = 4004;
    public static final int DING_CARE_MAKE_PLAN_DIFF_MED_ONE_HOUR_ERROR = 4005;
    public static final int DING_CARE_MAKE_PLAN_SAME_MED_TWO_HOUR_ERROR = 4006;
    public static final int DING_CARE_MAKE_PLAN_GET_PLAN_FOR_SERVER_ERROR = 4008;
    public static final int DING_CARE_MAKE_PLAN_STOP_PLAN_ERROR = 4009;
    public static final int DING_CARE_MAKE_PLAN_SEND_PLAN_SERVER_ERROR = 4010;
    public static final int DING_CARE_MAKE_PLAN_SEND_PLAN_BOX_ERROR = 4011;
    public static final int DING_CARE_MAKE_PLAN_UPDATE_PLAN_STATUS_ERROR = 4012;

    /**
     * Besides these codes, stopPlanResult can receive MUST_UPDATE from the 1000s group while a
     * mandatory box update is pending.
     */
    public static final int DING_CARE_STOP_PLAN_NO_PLAN_IN_LOCAL = 5001;
    public static final int DING_CARE_STOP_PLAN_SERVER_FAILED = 5002;
    public static final int DING_CARE_STOP_PLAN_BOX_FAILED = 5003;

    public static final int DING_CARE_UPDATE_VERSION_LOW_POWER = 6001;
    public static final int DING_CARE_UPDATE_VERSION_NO_NEED_UPDATE = 6002;
    public static final int DING_CARE_UPDATE_VERSION_CANCEL = 6003;

    public static final int DING_CARE_UNBIND_SERVER_FAILED = 7003;
    public static final int DING_CARE_UNBIND_BOX_FAILED = 7004;

    /**
     * 和顶针盒绑定的结果
     *
     * @param state 结果码
     */
    public void bindResult(int state) {

    }

    /**
     * 网络请求初始化的结果
     *
     * @param state 结果码
     */
    public void initResult(int state) {

    }

    /**
     * 发送服药计划到药盒，结果
     *
     * @param state 结果码
     */
    public void makePlanResult(int state) {

    }

    /**
     * 停止服药计划，结果
     * 结果状态包括：成功，没有本地计划，服务器失败，蓝牙失败
     *
     * @param state 结果码
     */
    public void stopPlanResult(int state) {

    }

    /**
     * 是否和顶针盒解绑，结果
     *
     * @param state 结果码
     */
    public void unBindResult(int state) {

    }

    /**
     * 是否更新顶针盒
     *
     * @param state 结果码
     */
    public void updateResult(int state) {

    }

    /**
     * 无法跳转到WebView界面时的结果
     *
     * @param state 结果码
     */
    public void webViewJumpResult(int state) {

    }

}
