package com.evrodor.dingcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrodor.dingcare.user.ui.activity.LoginRegisterActivity;
import com.evrodor.dingcare.view.CycleViewpager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;
import testing.Wait;

/**
 * The program's start, as Android runs it: the manifest's application, then its launcher activity.
 * Also the README's start command, which prints the screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void withNoUserSignedInTheWelcomeScreenShows() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BoxApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());

        Robolectric.buildActivity(LaunchActivity.class, launch).setup();
        Intent next = Wait.next(app);
        assertEquals(LoginRegisterActivity.class.getName(), next.getComponent().getClassName());

        Activity welcome = Robolectric.buildActivity(LoginRegisterActivity.class, next).setup().get();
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
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
