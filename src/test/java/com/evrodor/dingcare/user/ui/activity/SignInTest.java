package com.evrodor.dingcare.user.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.evrodor.dingbox.DingManager;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;
import com.evrodor.dingcare.HostTest;
import com.evrodor.dingcare.R;

import org.junit.Test;

import cn.lorvezo.mydoctor.common.utils.UserInfoUtils;
import testing.Wait;

/**
 * Sign in (welcome screen -> LoginActivity -> user/login -> user/view), the launch with a saved
 * session, and the forced re-login. Each ends at the hand-over to the box module, whose licence
 * check refuses the key the host gives: the box does not open.
 */
public class SignInTest extends HostTest {

    private static final String MOBILE = "13800000001";

    @Test
    public void signingInSavesTheSessionAndStopsAtTheBoxLicenceCheck() {
        // The id the server assigns is what the app should later save as its user id.
        int id = server.addUser(MOBILE, PASSWORD_MD5);
        signIn(MOBILE, id);
        assertFalse(UserInfoUtils.isTokenEmpty());
        // Idling the main looper for 300 ms lets any queued start or callback land before the test
        // asserts that no activity was started.
        Wait.idle(300);
        assertNull(shadowOf(app).getNextStartedActivity());
        // A null secret shows the box module's init did not pass.
        assertNull(DingManager.getInstance(app).getSecret());
    }

    @Test
    public void aWrongPasswordToastsAndAnUnknownNumberOffersToRegister() {
        server.addUser(MOBILE, PASSWORD_MD5);
        LoginRegisterActivity welcome = start();
        tap(welcome, R.id.login_btn);
        LoginActivity login = openNext();
        type(login, R.id.phonenumber_et, MOBILE);
        // The number is registered, but this password differs from the registered one, so the
        // server refuses it and no token is saved.
        type(login, R.id.password_et, "654321");
        tap(login, R.id.login_btn);
        waitToast(R.string.toast_password_error);
        assertTrue(UserInfoUtils.isTokenEmpty());

        // This number was never added to the server, which answers with the not-registered dialog
        // instead of a password error.
        type(login, R.id.phonenumber_et, "13900000009");
        type(login, R.id.password_et, PASSWORD);
        tap(login, R.id.login_btn);
        Dialog notRegistered = waitDialog(R.id.fragment_alertdialog_layout_message,
                app.getString(R.string.toast_phone_num_not_register));
        // The dialog's first button leads to the register screen, checked through the next started
        // intent.
        tap(notRegistered.findViewById(R.id.fragment_alertdialog_layout_button1));
        assertEquals(RegisterActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(UserInfoUtils.isTokenEmpty());
    }

    @Test
    public void emptyOrMalformedFieldsSendNoRequest() {
        LoginRegisterActivity welcome = start();
        tap(welcome, R.id.login_btn);
        LoginActivity login = openNext();
        // The button stays disabled until both fields hold text: a phone number alone still leaves
        // it disabled.
        assertFalse(login.findViewById(R.id.login_btn).isEnabled());
        type(login, R.id.phonenumber_et, MOBILE);
        assertFalse(login.findViewById(R.id.login_btn).isEnabled());

        // Seven digits pass the enabled check but fail the client-side number check, so the toast
        // comes without a request.
        type(login, R.id.phonenumber_et, "1380000");
        type(login, R.id.password_et, PASSWORD);
        assertTrue(login.findViewById(R.id.login_btn).isEnabled());
        tap(login, R.id.login_btn);
        assertEquals(app.getString(R.string.toast_phone_number_error), toast());

        type(login, R.id.phonenumber_et, MOBILE);
        // A three-character password is likewise refused on the client.
        type(login, R.id.password_et, "123");
        tap(login, R.id.login_btn);
        assertEquals(app.getString(R.string.toast_password_input_error), toast());
        Wait.idle(300);
        assertNull(dialog()); // an unknown number sent to the server would bring the not-registered dialog
    }

    @Test
    public void theLaunchWithASavedSessionFetchesTheUserAndStopsAtTheBoxLicenceCheck() {
        int id = server.addUser(MOBILE, PASSWORD_MD5);
        signIn(MOBILE, id);
        // Clearing the saved user id makes the launch fetch it from the server again. The check
        // after the launch expects the registered id back.
        UserInfoUtils.setUserId("");

        // The refusal reaches the main thread's uncaught-exception handler (on a phone: the app stops).
        Throwable[] crash = new Throwable[1];
        // The handler is swapped on the test's own thread so the refusal is captured instead of
        // failing the run. The finally block puts the previous handler back for later tests.
        Thread main = Thread.currentThread();
        Thread.UncaughtExceptionHandler before = main.getUncaughtExceptionHandler();
        main.setUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            launch();
            Wait.until("the launch to reach the hand-over", () -> crash[0] != null);
        } finally {
            main.setUncaughtExceptionHandler(before);
        }
        assertEquals(String.valueOf(id), UserInfoUtils.getUserId());
        // The refusal may be wrapped, so the check walks the whole cause chain for a
        // SecurityException.
        assertTrue(causedBy(crash[0], SecurityException.class));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(DingManager.getInstance(app).getSecret());
    }

    /**
     * Walks t, then its cause, and so on until null, returning true at the first instance of the
     * class. For example, a RuntimeException wrapping a SecurityException gives true on the second
     * step. A null t gives false.
     */
    private static boolean causedBy(Throwable t, Class<?> cause) {
        for (; t != null; t = t.getCause()) {
            if (cause.isInstance(t)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aSessionTheServerNoLongerKnowsForcesASignInAgain() {
        UserInfoUtils.setToken("0123456789abcdef0123456789abcdef");
        UserInfoUtils.setUserId("1000");
        DingManager.getInstance(app); // the box module's store, holding the box token of that session
        // A box token is cached as well, so the later check can show the re-login clears it.
        UserInfoUtil.cacheToken("0123456789abcdef");
        launch();
        Intent relogin = next();
        assertEquals(LoginActivity.class.getName(), relogin.getComponent().getClassName());
        // The unauth extra marks this start as a forced re-login rather than a normal one.
        assertTrue(relogin.getBooleanExtra("unauth", false));
        assertTrue(UserInfoUtils.isTokenEmpty());
        assertEquals(app.getString(R.string.common_token_unauthorized), toast());
        // Only once LoginActivity has opened is the box module's cached token found empty.
        open(relogin);
        assertTrue(UserInfoUtil.getToken().isEmpty());
    }

    @Test
    public void aLaunchWithoutTheNetworkBeforeTheUserIdWasSavedOpensTheWelcomeScreen() {
        UserInfoUtils.setToken("0123456789abcdef0123456789abcdef");   // signed in, user id not fetched yet
        serverDown();                                       // nothing answers at its address
        launch();
        // With no server answering, the user id cannot be fetched, and the launch falls back to
        // the welcome screen.
        assertEquals(LoginRegisterActivity.class.getName(), next().getComponent().getClassName());
    }
}
