/*
 * Walks the forgot-password flow, whose three fragments are hosted in ForgotPasswordActivity. page
 * waits for each step's fragment to be resumed and returns its view, so typing goes into the step
 * on screen. The SMS code is read from the fake server. The tests check that the new password
 * signs in and the old one no longer does, that an unknown number, a wrong code and a short
 * password are each refused, and that recreating the activity on the code step keeps that step.
 */
package com.evrodor.dingcare.user.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.evrodor.dingcare.HostTest;
import com.evrodor.dingcare.R;
import com.evrodor.dingcare.user.ui.fragment.ForgotPasswordAuthCodeFragment;
import com.evrodor.dingcare.user.ui.fragment.ForgotPasswordDoneFragment;
import com.evrodor.dingcare.user.ui.fragment.ForgotPasswordPhoneFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import cn.lorvezo.mydoctor.common.utils.UserInfoUtils;
import testing.Wait;

/**
 * Forgot password from the login screen: number (user/lost-password action 0), SMS code (action 1),
 * new password (action 2); the new password then signs in.
 */
public class ForgotPasswordTest extends HostTest {

    private static final String MOBILE = "13800000005";
    private static final String NEW_PASSWORD = "abc456";

    private ForgotPasswordActivity openForgotPassword() {
        LoginRegisterActivity welcome = start();
        tap(welcome, R.id.login_btn);
        LoginActivity login = openNext();
        tap(login, R.id.forget_pwd_tv);
        return openNext();
    }

    @Test
    public void aNewPasswordSetWithTheSmsCodeSignsIn() {
        // addUser returns the new user's id, which is compared at the end with the id the app
        // saves.
        int id = server.addUser(MOBILE, PASSWORD_MD5);
        LoginRegisterActivity welcome = start();
        tap(welcome, R.id.login_btn);
        LoginActivity login = openNext();
        tap(login, R.id.forget_pwd_tv);
        // The login screen is kept because, once forgot-password closes, the test signs in on this
        // same activity.
        ForgotPasswordActivity forgot = openNext();

        View step = page(forgot, ForgotPasswordPhoneFragment.class);
        type(step, R.id.phonenumber_et, MOBILE);
        tap(step, R.id.next_step_btn);
        step = page(forgot, ForgotPasswordAuthCodeFragment.class);
        type(step, R.id.auth_code_et, server.smsCode(MOBILE));
        tap(step, R.id.next_step_btn);
        step = page(forgot, ForgotPasswordDoneFragment.class);
        type(step, R.id.new_pass_et, NEW_PASSWORD);
        tap(step, R.id.done_btn);
        // Finishing the done step closes the screen and returns to the login screen.
        Wait.until("the forgot-password screen to close", forgot::isFinishing);

        type(login, R.id.phonenumber_et, MOBILE);
        type(login, R.id.password_et, PASSWORD);
        tap(login, R.id.login_btn);
        // The old password is refused after the reset.
        waitToast(R.string.toast_password_error);
        type(login, R.id.password_et, NEW_PASSWORD);
        tap(login, R.id.login_btn);
        Wait.until("the user id to be saved", () -> String.valueOf(id).equals(UserInfoUtils.getUserId()));
    }

    @Test
    public void anUnknownNumberAWrongCodeAndAShortPasswordAreRefused() {
        server.addUser(MOBILE, PASSWORD_MD5);
        ForgotPasswordActivity forgot = openForgotPassword();
        View step = page(forgot, ForgotPasswordPhoneFragment.class);
        // This number was never added to the server.
        type(step, R.id.phonenumber_et, "13900000009");
        tap(step, R.id.next_step_btn);
        waitToast(R.string.toast_phone_num_not_register);

        // The same step view is reused because the phone fragment stays on screen after the
        // refusal.
        type(step, R.id.phonenumber_et, MOBILE);
        tap(step, R.id.next_step_btn);
        step = page(forgot, ForgotPasswordAuthCodeFragment.class);
        String code = server.smsCode(MOBILE);
        // Picks a code sure to differ from the one sent: "111111" if the sent code is "000000",
        // otherwise "000000".
        type(step, R.id.auth_code_et, "000000".equals(code) ? "111111" : "000000");
        tap(step, R.id.next_step_btn);
        waitToast(R.string.toast_verify_code_error_input_again);

        type(step, R.id.auth_code_et, code);
        tap(step, R.id.next_step_btn);
        step = page(forgot, ForgotPasswordDoneFragment.class);
        type(step, R.id.new_pass_et, "123");
        tap(step, R.id.done_btn);
        // Read at once, so the short password must be refused during the tap itself.
        assertEquals(app.getString(R.string.toast_password_input_error), toast());
        // Gives queued work time to run, so a late finish would show up in the check below.
        Wait.idle(300);
        assertFalse(forgot.isFinishing());
    }

    @Test
    public void turningThePhoneOnTheCodeStepKeepsThatStep() {
        server.addUser(MOBILE, PASSWORD_MD5);
        LoginRegisterActivity welcome = start();
        tap(welcome, R.id.login_btn);
        tap(openNext(), R.id.forget_pwd_tv);
        // The intent is built into an activity by hand rather than through openNext, which keeps
        // the controller that recreate needs.
        ActivityController<ForgotPasswordActivity> forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, next()).setup();
        View step = page(forgot.get(), ForgotPasswordPhoneFragment.class);
        type(step, R.id.phonenumber_et, MOBILE);
        tap(step, R.id.next_step_btn);
        page(forgot.get(), ForgotPasswordAuthCodeFragment.class);
        // Destroys and rebuilds the activity with its saved state, as a configuration change such
        // as rotation does.
        forgot.recreate();
        // After the rebuild the code step must show again, not the phone step.
        page(forgot.get(), ForgotPasswordAuthCodeFragment.class);
    }
}
