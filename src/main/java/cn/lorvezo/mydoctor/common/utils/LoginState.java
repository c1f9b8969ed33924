/*
 * Captures the stored token into a private field when an instance is constructed.
 */
package cn.lorvezo.mydoctor.common.utils;

/**
 * 登录类
 */

public class LoginState {
    private String token = UserInfoUtils.getToken();
}
