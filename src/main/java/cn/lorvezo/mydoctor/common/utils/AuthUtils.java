/*
 * Reacts to the server codes -100 and 806 by clearing the stored user info, showing an
 * unauthorized toast and opening the configured auth intent.
 */
package cn.lorvezo.mydoctor.common.utils;

import android.content.Context;

import cn.lorvezo.mydoctor.common.R;
import cn.lorvezo.mydoctor.common.config.CommonConfig;
import cn.lorvezo.mydoctor.common.widgets.LorvezoToast;

public class AuthUtils {


    public static void handleAuthError(Context context, int code) {
        switch (code) {
            case -100:
            case 806:
                // Because the token is cleared inside this branch, later error codes arriving
                // after the first one find an empty token and do nothing.
                if (!UserInfoUtils.isTokenEmpty()) {
                    UserInfoUtils.clearUserInfo();
                    LorvezoToast.getInstance(context).showText(R.string.common_token_unauthorized);
                    context.startActivity(CommonConfig.getConfigProvider().AuthIntent());
                }
                break;
        }
    }

}
