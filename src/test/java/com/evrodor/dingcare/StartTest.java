/*
 * Starts the program as Android does and checks where it lands. The test checks that the
 * application is BoxApplication and that the package's launch intent names LaunchActivity. It then
 * builds that activity and follows it to the next screen, which with no user signed in must be
 * LoginRegisterActivity. collectTexts walks the visible view tree depth first and gathers every
 * non-empty text. The test prints those texts and checks the login and register labels, a banner
 * with pages and a visible indicator.
 */
package com.evrodor.dingcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrodor.dingcare.user.ui.activity.LoginRegisterActivity;
import com.evrodor.dingcare.view.CycleViewpager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import testing.AppTest;


/**
 * The program's start, as Android runs it: the manifest's application, then its launcher activity.
 * Also the README's start command, which prints the screen reached.
 */
public class StartTest extends AppTest {

    @Test
    public void withNoUserSignedInTheWelcomeScreenShows() {
        assertTrue(app instanceof BoxApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());

        // setup() runs the activity through create, start and resume; LaunchActivity then starts
        // its own next screen, which openNext opens.
        Robolectric.buildActivity(LaunchActivity.class, launch).setup();
        Activity welcome = openNext();
        assertEquals(LoginRegisterActivity.class, welcome.getClass());
        List<String> texts = new ArrayList<>();
        collectTexts(welcome.getWindow().getDecorView(), texts);
        System.out.println("Screen reached: " + welcome.getClass().getName() + " " + texts);
        assertTrue(texts.contains(app.getString(R.string.login)));
        assertTrue(texts.contains(app.getString(R.string.register)));
        CycleViewpager banner = (CycleViewpager) welcome.findViewById(R.id.banner);
        assertTrue(banner.getAdapter().getCount() > 0);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.banner_indicator).getVisibility());
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not visible is skipped together with its whole subtree, so hidden labels
        // are never collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons extend TextView, so button labels are collected as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
