/*
 * Stores and reads the logged-in user's id and token as strings in SharedPref under two fixed
 * keys. Each getter reads the key that its matching cache method writes, so a value is available
 * only after the cache method has run.
 */
package com.evrodor.dingbox.util.dingbox;

import com.evrodor.dingbox.common.sharepref.SharedPref;

public class UserInfoUtil {

    /**
     * 用户的id及token
     */
    private static final String USER_ID_KEY = "localconfig_user_id";
    private static final String TOKEN_USER_KEY = "localconfig_token_user";

    /**
     * 缓存用户登录id
     *
     * @param id 用户的id
     */

    public static void cacheId(String id) {

        SharedPref.setString(USER_ID_KEY, id);
    }

    /**
     * 缓存用户登录token
     *
     * @param token 用户的token
     */

    public static void cacheToken(String token) {

        SharedPref.setString(TOKEN_USER_KEY, token);
    }

    public static String getId() {

        return SharedPref.getString(USER_ID_KEY);
    }

    public static String getToken() {

        return SharedPref.getString(TOKEN_USER_KEY);
    }

}
