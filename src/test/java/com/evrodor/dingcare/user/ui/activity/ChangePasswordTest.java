/*
 * Changes the password from the account page. In the first test a successful change clears the
 * token and opens the welcome screen; then the old password is refused and the new one signs in.
 * The second test tries a wrong old password, the same password and a malformed one, checks each
 * refusal's toast and checks that the user stays signed in.
 */
package com.evrodor.dingcare.user.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrodor.dingcare.HostTest;
import com.evrodor.dingcare.R;

import org.junit.Test;

import cn.lorvezo.mydoctor.common.utils.UserInfoUtils;
import testing.Wait;

/** Change password from the account page (user/update-password): the old password stops working. */
public class ChangePasswordTest extends HostTest {

    private static final String MOBILE = "13800000006";
    private static final String NEW_PASSWORD = "abc456";

    /**
     * The account page's password row opens ResetPwdActivity, which the helper returns.
     */
    private ResetPwdActivity openChangePassword() {
        UserInfoActivity page = openAccountPage(MOBILE);
        tap(page, R.id.ding_care_user_info_password);
        return openNext();
    }

    @Test
    public void aChangedPasswordSignsOutAndOnlyTheNewOneSignsIn() {
        ResetPwdActivity change = openChangePassword();
        type(change, R.id.old_pwd_et, PASSWORD);
        type(change, R.id.new_pwd_et, NEW_PASSWORD);
        tap(change, R.id.btn_submit);
        waitToast(R.string.toast_change_psw_success);
        assertTrue(UserInfoUtils.isTokenEmpty());
        LoginRegisterActivity welcome = openNext();

        tap(welcome, R.id.login_btn);
        LoginActivity login = openNext();
        type(login, R.id.phonenumber_et, MOBILE);
        type(login, R.id.password_et, PASSWORD);
        tap(login, R.id.login_btn);
        waitToast(R.string.toast_password_error);
        type(login, R.id.password_et, NEW_PASSWORD);
        tap(login, R.id.login_btn);
        // userId comes from the shared base and belongs to the user that openAccountPage signed
        // in; saving it again shows that the new password worked.
        Wait.until("the user id to be saved", () -> String.valueOf(userId).equals(UserInfoUtils.getUserId()));
    }

    @Test
    public void aWrongOldPasswordTheSamePasswordOrAMalformedOneIsRefused() {
        ResetPwdActivity change = openChangePassword();
        // Differs from PASSWORD, so the server refuses the old password.
        type(change, R.id.old_pwd_et, "654321");
        type(change, R.id.new_pwd_et, NEW_PASSWORD);
        tap(change, R.id.btn_submit);
        waitToast(R.string.toast_old_pwd_error);

        type(change, R.id.old_pwd_et, PASSWORD);
        type(change, R.id.new_pwd_et, PASSWORD);
        tap(change, R.id.btn_submit);
        waitToast(R.string.toast_reset_psw_same);

        // The old-password field still holds PASSWORD from the step before; only the new password
        // is replaced.
        type(change, R.id.new_pwd_et, "12");
        tap(change, R.id.btn_submit);
        // Read right after the tap with no wait, so this refusal must be shown during the click
        // and the looper idle that tap performs.
        assertEquals(app.getString(R.string.toast_new_pwd_type_error), toast());
        // None of the three refusals signed the user out.
        assertFalse(UserInfoUtils.isTokenEmpty());
    }
}
