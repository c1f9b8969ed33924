package com.evrodor.dingcare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evrodor.dingcare.user.ui.activity.LoginActivity;
import com.evrodor.dingcare.user.ui.activity.LoginRegisterActivity;
import com.evrodor.dingcare.user.ui.activity.UserInfoActivity;
import com.evrodor.dingbox.dingbox.home.ui.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.lorvezo.mydoctor.common.utils.UserInfoUtils;
import testing.BoxTest;
import testing.Wait;

/**
 * What the host app's tests share: the program's start, typing and tapping, what a toast or dialog shows, and
 * the account page, which the box home opens (entered behind the licence check, see BoxTest).
 */
public abstract class HostTest extends BoxTest {

    protected static final String PASSWORD = "123456";
    protected static final String PASSWORD_MD5 = "e10adc3949ba59abbe56e057f20f883e";

    /** Starts the program as the launcher does and returns the screen it reaches. */
    protected <T extends Activity> T start() {
        launch();
        return openNext();
    }

    /** Opens the launcher activity as Android does when the user starts the program. */
    protected LaunchActivity launch() {
        clearStarted();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
    }

    protected static void type(Activity screen, int id, String text) {
        type(screen.getWindow().getDecorView(), id, text);
    }

    protected static void type(View screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected static void tap(Activity screen, int id) {
        tap(screen.findViewById(id));
    }

    protected static void tap(View screen, int id) {
        tap(screen.findViewById(id));
    }

    protected static void tap(View view) {
        view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The text of the last toast the app showed (its own toast layout), or null. */
    protected static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Waits until the app shows a toast with this text. */
    protected void waitToast(int text) {
        String s = app.getString(text);
        Wait.until("toast " + s, () -> s.equals(toast()));
    }

    /** Waits until the activity shows a fragment of this class and returns its view. */
    protected static View page(FragmentActivity screen, Class<? extends Fragment> c) {
        View[] view = new View[1];
        Wait.until(c.getSimpleName(), () -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (c.isInstance(f) && f.isResumed()) {
                    view[0] = f.getView();
                }
            }
            return view[0] != null;
        });
        return view[0];
    }

    /** The dialog shown last, or null. */
    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits until the app shows a dialog with this text in the view of this id, and returns it. */
    protected static Dialog waitDialog(int id, String text) {
        Wait.until("a dialog showing " + text, () -> {
            Dialog d = dialog();
            TextView v = d == null ? null : (TextView) d.findViewById(id);
            return v != null && d.isShowing() && text.equals(v.getText().toString());
        });
        return dialog();
    }

    /** Forgets the activities started so far (the box home may ask to switch Bluetooth on). */
    protected void clearStarted() {
        while (shadowOf(app).getNextStartedActivity() != null) {
            continue;
        }
    }

    /** Signs the registered user in from the program's start; returns the login screen once the user id is saved. */
    protected LoginActivity signIn(String mobile, int userId) {
        LoginRegisterActivity welcome = start();
        tap(welcome, R.id.login_btn);
        LoginActivity login = openNext();
        type(login, R.id.phonenumber_et, mobile);
        type(login, R.id.password_et, PASSWORD);
        tap(login, R.id.login_btn);
        Wait.until("the user id to be saved", () -> String.valueOf(userId).equals(UserInfoUtils.getUserId()));
        assertEquals(mobile, UserInfoUtils.getUserMobile());
        return login;
    }

    /**
     * Opens the account page as a user reaches it: the box home (behind the licence check) for a
     * user who signed in through the host's screens; its user icon opens the page.
     */
    protected UserInfoActivity openAccountPage(String mobile) {
        HomeActivity home = enterBoxHome(mobile);
        signIn(mobile, userId);
        clearStarted();
        tap(home, com.evrodor.dingbox.R.id.btn_home_left);
        return openNext();
    }
}
