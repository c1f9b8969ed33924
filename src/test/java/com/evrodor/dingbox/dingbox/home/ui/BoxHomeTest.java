/*
 * Tests the box home (HomeActivity) entered for one user through enterBoxHome. Most tests first
 * set up the server through the module's own API interfaces, using HomeTest's api helper with a
 * user's token, and then call tapTips so that the home's first load sees that data. They then poll
 * the home's views and toasts. Other tests shape connectivity through the ConnectivityManager
 * shadow, drive the lifecycle by hand through ShadowInstrumentation, or read the box service's
 * listener list by reflection to check that a closed home unregisters.
 */
package com.evrodor.dingbox.dingbox.home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evrodor.dingbox.DingBoxService;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.dingbox.box.SearchBindActivity;
import com.evrodor.dingbox.dingbox.net.DingBindApi;
import com.evrodor.dingbox.dingbox.net.DingFamilyApi;
import com.evrodor.dingbox.dingbox.net.bean.ReqFamilyAdd;
import com.evrodor.dingbox.dingbox.net.bean.ReqHwid;
import com.evrodor.dingbox.dingbox.net.bean.ReqUpdateRemoteBindStatus;
import com.evrodor.dingbox.dingbox.setting.SettingActivity;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import testing.Wait;

/**
 * Job: the box home (HomeActivity) the host's hand-over opens: today's reminders, the statistics,
 * the bound box and the family red dot; with nothing set up, the offers to add a reminder and a
 * box; and how it fails without the server or the network.
 */
public class BoxHomeTest extends HomeTest {

    /**
     * This is the signed-in user and also the member whom the second user's family request
     * targets.
     */
    private static final String ME = "13800000001";

    @Test
    public void theHomeShowsTodaysRemindersTheStatisticsTheBoxAndAFamilyRequest() {
        HomeActivity home = enterBoxHome(ME);
        // The plan time is two seconds ahead, so the reminder counts among today's doses.
        addReminder("Aspirin", now() + 2);
        // A box bound on the server makes the box icon lead to the settings, as checked at the
        // end.
        bindBoxElsewhere();
        // A second user with their own box token sends the family request to ME; code 0 is taken
        // as the server accepting it.
        String other = server.grantBoxToken(server.addUser("13800000002", "e14fcd72fc01736928c70c08a0328de5"));
        assertEquals(0, api(other, DingFamilyApi.class).addFamilyMember(new ReqFamilyAdd(ME)).toBlocking().single().getCode());

        // The tips are tapped only after all the data exists, because tapping them starts the
        // home's load.
        tapTips();
        // "0/1" means one dose due today and none taken.
        Wait.until("the statistics", () -> "0/1".equals(text(home, R.id.today_record_progress)));
        assertEquals("0", text(home, R.id.record_count));
        RecyclerView list = (RecyclerView) home.findViewById(R.id.time_list);
        // The list has two rows, with the reminder in the first; the medicine name is read from
        // that first row.
        Wait.until("today's reminder", () -> list.getChildCount() == 2);
        assertEquals("Aspirin", ((TextView) list.getChildAt(0).findViewById(R.id.medicine_name)).getText().toString());
        // The red dot shows because of the pending family request.
        Wait.until("the red dot", () -> home.findViewById(R.id.red_point).getVisibility() == View.VISIBLE);
        assertEquals(SettingActivity.class.getName(), boxIcon(home));
    }

    @Test
    public void withNothingSetUpTheHomeOffersToAddAReminderAndABox() {
        HomeActivity home = enterBoxHome(ME);
        tapTips();
        // The empty page appears when the user has neither reminders nor records.
        Wait.until("the add-reminder page", () -> home.findViewById(R.id.no_record_no_reminder_page).getVisibility() == View.VISIBLE);
        // Idling first gives a late red dot the time to appear before the test checks that it is
        // absent.
        Wait.idle(300);
        assertEquals(View.GONE, home.findViewById(R.id.red_point).getVisibility());
        // With no box bound, the icon leads to the search.
        assertEquals(SearchBindActivity.class.getName(), boxIcon(home));
    }

    @Test
    public void whenTheServerFailsTheHomeSaysSo() {
        enterBoxHome(ME);
        // The server goes down after the home opens but before the tips start its load, so that
        // load is the one that fails.
        serverDown();                                       // nothing answers at its address
        tapTips();
        waitToast("服务器异常");
    }

    @Test
    public void withNoNetworkAndNoTokenTheHomeCloses() {
        // This sets no active network, with both the mobile and the Wi-Fi entries disconnected.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        HomeActivity home = enterBoxHome(ME);
        // The network error banner is already visible when the home opens, before any load.
        assertEquals(View.VISIBLE, home.findViewById(R.id.net_error).getVisibility());

        UserInfoUtil.cacheToken("");                        // no token issued yet
        tapTips();
        waitToast(app.getString(R.string.ding_loginerror_nonet));
        // With no network and no token, the home shows the no-network toast and closes itself.
        assertTrue(home.isFinishing());
    }

    @Test
    public void onAWifiOnlyTabletTheHomeOpensOnline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Wi-Fi network is connected and active, and the mobile entry is null; that missing
        // entry must not make the home show the error banner.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);     // no mobile radio
        HomeActivity home = enterBoxHome(ME);
        assertEquals(View.GONE, home.findViewById(R.id.net_error).getVisibility());
    }

    @Test
    public void aLoadEndingWhileTheUserIsInAnotherAppClosesItsLoadingDialog() {
        HomeActivity home = enterBoxHome(ME);
        Instrumentation phone = ShadowInstrumentation.getInstrumentation();
        // While the server's monitor is held, the home is paused, has its state saved and is
        // stopped, so by the existing comment the load can only end after the home is in the
        // background.
        synchronized (server) {                             // the server is slow to answer
            tapTips();
            phone.callActivityOnPause(home);                // the user switches to another app
            phone.callActivityOnSaveInstanceState(home, new Bundle());
            phone.callActivityOnStop(home);
        }
        // This is the load ending while the home is stopped.
        Wait.until("the home's data", () -> home.findViewById(R.id.no_record_no_reminder_page).getVisibility() == View.VISIBLE);
        Wait.idle(300);
        phone.callActivityOnRestart(home);                  // and comes back
        phone.callActivityOnStart(home);
        phone.callActivityOnResume(home);
        Wait.idle(300);
        // After the home comes back, the loading dialog must not still be attached.
        assertFalse("the loading dialog is still up", home.dingLoaddingDialog.isAdded());
    }

    @Test
    public void aClosedHomeNoLongerListensToTheBox() {
        HomeActivity home = enterBoxHome(ME);
        // The list is read once by reflection; the final count works only because the service
        // removes entries from this same list object.
        List<DingBoxService.BoxStatusListener> listeners = ReflectionHelpers.getField(boxService, "boxStatusListeners");
        // While it is open, the home registers exactly one listener.
        assertEquals(1, homeListeners(listeners));

        home.onBackPressed();                               // the user leaves the box home with the back key
        assertTrue(home.isFinishing());
        Instrumentation phone = ShadowInstrumentation.getInstrumentation();
        // The test drives pause, stop and destroy by hand, because onBackPressed only marks the
        // home as finishing.
        phone.callActivityOnPause(home);
        phone.callActivityOnStop(home);
        phone.callActivityOnDestroy(home);
        assertEquals("listeners of the closed home", 0, homeListeners(listeners));
    }

    /** How many of the box service's listeners belong to a home screen. */
    private static long homeListeners(List<DingBoxService.BoxStatusListener> listeners) {
        // A listener belongs to the home when its class is declared inside HomeActivity, for
        // example as an anonymous or inner class.
        return listeners.stream().filter(l -> l.getClass().getEnclosingClass() == HomeActivity.class).count();
    }

    /** A box the user bound on another phone, through the server's bind endpoints as the bind screen calls them. */
    private static void bindBoxElsewhere() {
        // This calls the same two endpoints as the bind screen, with the current user's token: it
        // asks for the box token for the id, then reports the box as bound, reusing the bind time
        // from that first reply.
        DingBindApi bind = api(UserInfoUtil.getToken(), DingBindApi.class);
        ReqHwid hwid = new ReqHwid();
        hwid.setHwid("C0FFEE000001");
        ReqUpdateRemoteBindStatus bound = new ReqUpdateRemoteBindStatus();
        bound.setHwid("C0FFEE000001");
        bound.setHwProdId("1_27_1");
        bound.setFirmwareVersion("12");
        bound.setBindTime(bind.getBoxToken(hwid).toBlocking().single().getData().getBindTime());
        // A code of 0 is what the test treats as the bind status being accepted.
        assertEquals(0, bind.updateRemoteBindStatus(bound).toBlocking().single().getCode());
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Taps the home's box icon; returns the screen it opens. */
    private String boxIcon(HomeActivity home) {
        // This drains the queue of started activities, so next() after the tap returns the screen
        // the tap opened.
        while (shadowOf(app).getNextStartedActivity() != null) {
            continue;       // what the home opened before (the status bar may ask to switch Bluetooth on)
        }
        home.findViewById(R.id.ding_box).performClick();
        return next().getComponent().getClassName();
    }
}
