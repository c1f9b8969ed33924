/*
 * Walks registration from the welcome screen. toPasswordStep enters the number, asks for a code,
 * reads that code from the fake server, ticks the terms and reaches the password fragment.
 * toInviteStep sets a matching password and reaches the invite-code fragment. The tests cover
 * several cases: skipping ends with the user saved and signed in but no activity started; a given
 * invite code is stored on the server; the server failing at skip leaves the skip button usable
 * and no user saved; a registered number is offered sign-in; wrong or unsent codes are refused;
 * bad passwords are not sent.
 */
package com.evrodor.dingcare.user.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.evrodor.dingbox.DingManager;
import com.evrodor.dingcare.HostTest;
import com.evrodor.dingcare.R;
import com.evrodor.dingcare.user.ui.fragment.RegisterAuthCodeFragment;
import com.evrodor.dingcare.user.ui.fragment.RegisterDoneFragment;
import com.evrodor.dingcare.user.ui.fragment.RegisterInviteCodeFragment;

import org.junit.Test;

import cn.lorvezo.mydoctor.common.utils.UserInfoUtils;
import testing.Wait;

/**
 * Register: welcome screen -> RegisterActivity -> SMS code (user/register action 0, then 1) ->
 * password (user/register/init-password) -> invite code (skip, or front/register/add-invite-code)
 * -> user/view -> hand-over to the box module, whose licence check refuses the key the host gives.
 */
public class RegisterTest extends HostTest {

    private static final String MOBILE = "13800000003";

    /** From the program's start to the password step: number, SMS code from the server, terms accepted. */
    private RegisterActivity toPasswordStep(String mobile) {
        // With no user signed in, start reaches the welcome screen.
        LoginRegisterActivity welcome = start();
        tap(welcome, R.id.register_btn);
        RegisterActivity register = openNext();
        View step = page(register, RegisterAuthCodeFragment.class);
        type(step, R.id.phonenumber_et, mobile);
        // The resend button also sends the first code; waiting for its toast ensures the server
        // has a code before smsCode reads it.
        tap(step, R.id.resend_code_btn);
        waitToast(R.string.authcode_sended);
        type(step, R.id.auth_code_et, server.smsCode(mobile));
        tap(step, R.id.id_agree_cb);
        tap(step, R.id.next_step_btn);
        // Waits for the password fragment to be resumed; the activity is returned so callers can
        // look up the steps that follow.
        page(register, RegisterDoneFragment.class);
        return register;
    }

    /** On to the invite-code step: the password set. */
    private View toInviteStep(String mobile) {
        RegisterActivity register = toPasswordStep(mobile);
        // Looked up again to get the password fragment's view for typing.
        View step = page(register, RegisterDoneFragment.class);
        type(step, R.id.password_et, PASSWORD);
        type(step, R.id.another_password_et, PASSWORD);
        tap(step, R.id.register_done);
        return page(register, RegisterInviteCodeFragment.class);
    }

    @Test
    public void registeringSetsThePasswordAndStopsAtTheBoxLicenceCheck() {
        tap(toInviteStep(MOBILE), R.id.invite_code_skip);
        // The user id is saved asynchronously after skip, so the test waits for it.
        Wait.until("the new user's id to be saved", () -> !UserInfoUtils.getUserId().isEmpty());
        assertEquals(MOBILE, UserInfoUtils.getUserMobile());
        assertFalse(UserInfoUtils.isTokenEmpty());
        assertEquals(app.getString(R.string.register_success), toast());
        Wait.idle(300);
        // After idling, still no activity has started and DingManager holds no secret, so the
        // hand-over stopped at the licence check.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(DingManager.getInstance(app).getSecret());
    }

    @Test
    public void anInviteCodeGivenAtRegisterIsKept() {
        View step = toInviteStep(MOBILE);
        type(step, R.id.invite_code_et, "AB12CD");
        tap(step, R.id.commit_invite_code);
        Wait.until("the new user's id to be saved", () -> !UserInfoUtils.getUserId().isEmpty());
        // The server records the invite code against the number.
        assertEquals("AB12CD", server.inviteCode(MOBILE));
    }

    @Test
    public void whenTheUserInfoCannotBeFetchedAfterSkipTheUserIsToldAndCanTapSkipAgain() {
        View step = toInviteStep(MOBILE);
        serverDown();                                       // nothing answers at its address
        // The button is looked up before the tap so that its state can be checked afterwards.
        View skip = step.findViewById(R.id.invite_code_skip);
        tap(skip);
        waitToast(R.string.api_invalid_error_tips);
        // The skip button stays enabled for another try, and no user id was saved because the user
        // info could not be fetched.
        assertTrue(skip.isEnabled());
        assertTrue(UserInfoUtils.getUserId().isEmpty());
    }

    @Test
    public void aRegisteredNumberIsOfferedSignInAndAWrongOrUnsentCodeIsRefused() {
        server.addUser(MOBILE, PASSWORD_MD5);
        LoginRegisterActivity welcome = start();
        tap(welcome, R.id.register_btn);
        RegisterActivity register = openNext();
        View step = page(register, RegisterAuthCodeFragment.class);
        type(step, R.id.phonenumber_et, MOBILE);
        tap(step, R.id.resend_code_btn);
        // For a number already registered, a dialog offers sign-in instead of sending a code; its
        // second button opens LoginActivity with the number in PHONE_INIT.
        Dialog offer = waitDialog(R.id.fragment_alertdialog_layout_message,
                app.getString(R.string.toast_phone_num_have_registered));
        tap(offer.findViewById(R.id.fragment_alertdialog_layout_button2));
        Intent login = next();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(MOBILE, login.getStringExtra(LoginActivity.PHONE_INIT));

        // No code has been sent to this number yet, so any code typed now is refused as invalid.
        String other = "13800000004";
        type(step, R.id.phonenumber_et, other);
        type(step, R.id.auth_code_et, "123456");
        tap(step, R.id.id_agree_cb);
        tap(step, R.id.next_step_btn);
        waitToast(R.string.toast_verify_code_invalid);

        tap(step, R.id.resend_code_btn);
        waitToast(R.string.authcode_sended);
        // After a real code is sent, the same trick picks a code that differs from it, which gives
        // the input-again refusal.
        type(step, R.id.auth_code_et, "000000".equals(server.smsCode(other)) ? "111111" : "000000");
        tap(step, R.id.next_step_btn);
        waitToast(R.string.toast_verify_code_error_input_again);
        // None of these attempts signed anyone in.
        assertTrue(UserInfoUtils.isTokenEmpty());
    }

    @Test
    public void aShortEmptyOrUnmatchedPasswordIsNotSent() {
        RegisterActivity register = toPasswordStep(MOBILE);
        View step = page(register, RegisterDoneFragment.class);
        // With both password fields empty, the done button starts disabled.
        assertFalse(step.findViewById(R.id.register_done).isEnabled());
        type(step, R.id.password_et, "123");
        type(step, R.id.another_password_et, "123");
        tap(step, R.id.register_done);
        // "123" is refused on the screen during the tap, before any request.
        assertEquals(app.getString(R.string.toast_password_input_error), toast());
        type(step, R.id.password_et, PASSWORD);
        type(step, R.id.another_password_et, "654321");
        tap(step, R.id.register_done);
        assertEquals(app.getString(R.string.password_not_same), toast());
        Wait.idle(300);
        // Neither refused password created a user.
        assertTrue(UserInfoUtils.getUserId().isEmpty());
    }
}
