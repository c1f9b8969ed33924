/*
 * Stores and reads the signed-in user's id, token, mobile, icon and account keys as strings in
 * SharedPref's default store, each under its own fixed key. The getters default to an empty
 * string. clearUserInfo blanks all seven keys, which makes isTokenEmpty return true afterwards.
 */
package cn.lorvezo.mydoctor.common.utils;

import android.text.TextUtils;

import cn.lorvezo.mydoctor.common.sharepref.SharedPref;

public class UserInfoUtils {

    /**
     * 保存用户id
     */
    public static void setUserId(String userId) {
        SharedPref.putString("user_id", userId);
    }

    /**
     * 获取用户id
     */
    public static String getUserId() {
        return SharedPref.getString("user_id", "");
    }


    /**
     * 保存token
     */
    public static void setToken(String token) {
        SharedPref.putString("token", token);
    }


    /**
     * 获取token
     */
    public static String getToken() {
        return SharedPref.getString("token", "");
    }


    /**
     * 保存accountKey
     */
    public static void setUserAccountKey(String accountKey) {
        SharedPref.putString("user_account_key", accountKey);
    }

    /**
     * 保存用户手机号码
     */
    public static void setUserMobile(String mobile) {
        SharedPref.putString("user_mobile", mobile);
    }

    /**
     * 获取用户手机号码
     */
    public static String getUserMobile() {
        return SharedPref.getString("user_mobile", "");
    }

    /**
     * 保存用户头像
     */
    public static void setUserIcon(String userIcon) {
        SharedPref.putString("user_icon", userIcon);
    }

    /**
     * 设置用户VoIP accountKey
     */
    public static void setAgoraAccountKey(String agoraAccountKey) {
        SharedPref.putString("agora_account_key", agoraAccountKey);
    }

    /**
     * 设置VoIP登陆账户标识符
     */
    public static void setAgoraAccountLoginKey(String agoraAccountLoginKey) {
        SharedPref.putString("agora_account_login_key", agoraAccountLoginKey);
    }

    /**
     * 清除用户信息
     */
    public static void clearUserInfo() {
        // Keys are overwritten with empty strings rather than removed, so the getters then return
        // an empty string, as they would for a missing key.
        setUserId("");
        setUserMobile("");
        setUserAccountKey("");
        setToken("");
        setUserIcon("");

        setAgoraAccountKey("");
        setAgoraAccountLoginKey("");
    }


    /**
     * 判断token是否为空
     */
    public static boolean isTokenEmpty(){
        // True for both null and empty, so a cleared token counts as absent.
        return TextUtils.isEmpty(getToken());
    }

}
