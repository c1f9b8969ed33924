/*
 * Login response whose payload carries a token, plus the screen feedback for a failed login.
 * dealWithWrongCode switches on the code inherited from BaseResponse. Code 1 opens a dialog whose
 * positive button starts registration, codes 2 and 3 each show a toast, and any other code does
 * nothing.
 */
package com.evrodor.dingcare.user.model.response;

import android.content.Context;
import android.view.View;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;
import cn.lorvezo.mydoctor.base.util.ToastUtils;
import cn.lorvezo.mydoctor.common.widgets.dialog.ChooseDialog;

import com.evrodor.dingcare.R;
import com.evrodor.dingcare.user.ui.activity.RegisterActivity;
import com.google.gson.annotations.SerializedName;

import lombok.Data;
import lombok.experimental.Accessors;

public class LoginResponse extends BaseResponse<LoginResponse.Result> {
    /**
     * These values are compared with getCode() in dealWithWrongCode, and no other code there gets
     * any handling.
     */
    public static final int NO_REGISTER = 1;
    public static final int WRONG_PASS = 2;
    public static final int FORBID_LOGIN = 3;
    
    /**
     * Gson fills token from the "token" key, and Lombok adds a getter and a setter that returns
     * the Result.
     */
    @Data
    @Accessors(chain = true)
    public class Result {
        public Result() {
        }
        
        @SerializedName(value = "token")
        private String token;
        
    }
    
    public void dealWithWrongCode(final Context context) {
        switch (getCode()) {
            case NO_REGISTER:
                // The same context builds the dialog and, when the positive button is clicked, is
                // handed to RegisterActivity.launch; the negative button is given no listener.
                new ChooseDialog(context)
                        .setMessage(
                                context.getResources().getString(R.string.toast_phone_num_not_register))
                        .setPositiveButton(context.getString(R.string.register),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        RegisterActivity.launch(context);
                                    }
                                })
                        .setNegativeButton(context.getString(R.string.tryagain), null)
                        .show();
                break;
            case WRONG_PASS:
                // A wrong password and a banned login show only a toast, with no dialog or
                // navigation.
                ToastUtils.getInstance().showResource(R.string.toast_password_error);
                break;
            case FORBID_LOGIN:
                ToastUtils.getInstance().showResource(R.string.toast_ban_login);
                break;
            // Unlisted codes, success included, end here without showing anything.
            default:
        }
    }
}
