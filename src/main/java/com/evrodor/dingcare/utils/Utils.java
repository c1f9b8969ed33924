package com.evrodor.dingcare.utils;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.lorvezo.mydoctor.common.sharepref.SharedPref;

import java.util.UUID;

public class Utils {

    /**
     * Gives this installation a client id (stored under "cid") the first time the app runs.
     */
    public static void initCID(Context context) {
        if (TextUtils.isEmpty(SharedPref.getString("cid"))) {
            SharedPref.putString("cid", UUID.randomUUID().toString().replace("-", ""));
        }
    }

    /**
     * A mainland mobile number: 11 digits starting with 1.
     */
    public static boolean isChinaMobileNumber(String mobile) {
        return mobile != null && mobile.matches("1\\d{10}");
    }

    /**
     * A password is 6 to 16 letters or digits.
     */
    public static boolean checkPassword(String password) {
        return password != null && password.matches("[A-Za-z0-9]{6,16}");
    }

    public static void hideSoftKeyboard(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().peekDecorView();
        }
        if (view != null) {
            InputMethodManager imm =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
