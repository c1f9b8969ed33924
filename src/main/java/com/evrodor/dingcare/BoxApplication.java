/*
 * Sets up the shared libraries' configuration when the application process starts.
 * attachBaseContext registers two content-provider authorities and an intent that opens the login
 * screen. onCreate then initialises shared preferences and the client id, and stores the static
 * app instance. It also registers the network settings (hosts, token, header agents, HTTP client)
 * and the box display setting. The providers hand back values on request, so library code reads
 * the current token and hosts each time rather than a copy taken at startup.
 */
package com.evrodor.dingcare;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import cn.lorvezo.mydoctor.base.activity.BaseApplication;
import cn.lorvezo.mydoctor.base.config.BaseConfig;
import cn.lorvezo.mydoctor.common.config.AbstractConfigProvider;
import cn.lorvezo.mydoctor.common.config.CommonConfig;
import cn.lorvezo.mydoctor.common.sharepref.SharedPref;
import cn.lorvezo.mydoctor.common.utils.UserInfoUtils;

import com.evrodor.dingbox.config.BoxConfig;
import com.evrodor.dingbox.config.BoxConfigProvider;
import com.evrodor.dingcare.utils.AppEnv;
import com.evrodor.dingcare.utils.Url;
import com.evrodor.dingcare.utils.Utils;

import okhttp3.OkHttpClient;

public class BoxApplication extends BaseApplication {

    public static final String DING_CARE_APP_AUTH =
            "com.mobile.android.evrodor.dingcare.provider.sharedprefer";
    public static final String DING_BOX_APP_AUTH =
            "com.mobile.android.evrodor.dingbox.provider.sharedprefer";
    public static final String PKG_NAME = "com.evrodor.dingcare";
    public static final String CLS_NAME = "com.evrodor.dingcare.user.ui.activity.LoginActivity";

    private static BoxApplication boxApplication;

    public static Context getAppContext() {
        return boxApplication;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Android creates the app's content providers after attachBaseContext and before
        // Application.onCreate, so the authorities are set before any provider can ask for them.
        CommonConfig.setConfigProvider(new AbstractConfigProvider() {

            @Override
            public String getAuthority() {
                return BoxApplication.DING_CARE_APP_AUTH;
            }

            @Override
            public Intent AuthIntent() {
                // Builds an explicit launcher intent for the login activity, with the extra
                // "unauth" set to true so the receiver can tell it was sent back for
                // re-authentication.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.putExtra("unauth", true);
                // CLEAR_TASK only takes effect together with NEW_TASK; together they wipe the
                // current task so the login activity becomes its root and Back cannot return to
                // screens that needed the old login.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName cn = new ComponentName(PKG_NAME, CLS_NAME);
                intent.setComponent(cn);
                return intent;
            }
        });
        com.evrodor.dingbox.config.CommonConfig.config(
                new com.evrodor.dingbox.config.AbstractConfigProvider() {
                    @Override
                    public String getAuthority() {
                        return DING_BOX_APP_AUTH;
                    }
                });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before the provider below is registered, and getToken reads through UserInfoUtils,
        // which may rely on these preferences.
        SharedPref.init(mContext);

        Utils.initCID(mContext);
        boxApplication = this;
        BaseConfig.setProvider(new cn.lorvezo.mydoctor.base.config.AbstractConfigProvider() {
            @Override
            public String getBaseAPI() {
                return Url.USER_HOST;
            }

            @Override
            public String getToken() {
                // Read on every call, so a token saved after login or cleared on logout is seen
                // without registering the provider again.
                return UserInfoUtils.getToken();
            }

            @Override
            public String getHeaderAgent() {
                return AppEnv.APP_HEADER_AGENT;
            }

            @Override
            public int getCurrentScience() {
                return 0;
            }

            @Override
            public String getRegisterAttention() {
                return null;
            }

            @Override
            public boolean isDebug() {
                return false;
            }

            @Override
            public String getLanHaiAPI() {
                return Url.HOST;
            }

            @Override
            public String getLanHaiHeaderAgent() {
                return AppEnv.LANHAI_APP_HEADER_AGENT;
            }

            @Override
            public String getBaseJavaAPI() {
                return "";
            }

            @Override
            public OkHttpClient getOkHttpClient() {
                // Each call builds a new client instance; none is cached here.
                return new OkHttpClient();
            }
        });


        BoxConfig.config(new BoxConfigProvider() {

            @Override
            public boolean IsVisibleUserIcon() {
                // Always true, so the box library is told to show the user icon.
                return true;
            }
        });
    }


}
