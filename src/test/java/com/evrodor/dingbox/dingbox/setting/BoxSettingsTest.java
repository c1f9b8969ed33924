/*
 * Checks the box settings pages through BoundBoxTest's setup. Most tests bind the box with
 * homeWithBoundBox, open SettingActivity with openSettings and tap SettingFragment's rows, then
 * check the views, the box's counters, or the database rows kept by hwid. saveBoxName is shared by
 * the two rename tests: one lets the save complete, and one destroys the settings while the
 * server's reply is still queued on the main thread; nickname reads the saved name back. The web
 * page tests read the loaded URL and the Token header from the shadow WebView.
 */
package com.evrodor.dingbox.dingbox.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrodor.dingbox.DingSyncService;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.base.database.dingboxdb.DeviceInfoDBController;
import com.evrodor.dingbox.base.uibase.dialog.DingAlertDialog;
import com.evrodor.dingbox.dingbox.box.SearchBindActivity;
import com.evrodor.dingbox.dingbox.home.ui.HomeActivity;
import com.evrodor.dingbox.outInterface.DingWebViewActivity;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import standin.box.StandInBox;
import testing.Wait;

/**
 * Box settings from the box home: the home's box icon opens SettingActivity with SettingFragment,
 * which shows the battery and firmware state, and from where the box is renamed, found, its help
 * page opened and the box unbound; the box web pages load with the user's Token header.
 */
public class BoxSettingsTest extends BoundBoxTest {

    @Test
    public void settingsShowTheBatteryAndThatTheFirmwareIsLatest() {
        homeWithBoundBox(false);
        SettingActivity settings = openSettings();

        ImageView battery = (ImageView) settings.findViewById(R.id.frag_setting_battery_icon);
        // The battery set in homeWithBoxInRange shows as ding_battery_4, checked through the
        // resource the drawable was created from.
        assertEquals(R.drawable.ding_battery_4, shadowOf(battery.getDrawable()).getCreatedFromResId());
        TextView prompt = (TextView) settings.findViewById(R.id.frag_setting_tv_version_prompt);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(settings.getString(R.string.ding_setting_version_latest), prompt.getText().toString());
        // With the firmware latest, the upgrade button is disabled.
        assertFalse(settings.findViewById(R.id.frag_setting_btn_version).isEnabled());
        assertEquals(StandInBox.DEFAULT_MAC, ((TextView) settings.findViewById(R.id.frag_setting_tv_mac)).getText().toString());
    }

    @Test
    public void settingsOpenedWithNoBoxSayNoBoxIsConnected() {
        // No box is bound here, and the settings are opened directly, not from the home's box
        // icon.
        enterBoxHome("13800000002");
        bindable(DingSyncService.class); // the settings' status bar binds it
        SettingActivity settings = open(new Intent(app, SettingActivity.class));    // as the account page's setting row does
        // The toast uses a custom view, so its message is read from ding_toast_tips.
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(settings.getString(R.string.ding_box_not_connect),
                ((TextView) toast.getView().findViewById(R.id.ding_toast_tips)).getText().toString());
    }

    @Test
    public void theBoxIsRenamed() {
        SettingActivity settings = saveBoxName("Kitchen box");

        // The name reaches the database first, then the settings page, and the rename fragment is
        // gone once it is saved.
        Wait.until("the name to be saved", () -> "Kitchen box".equals(nickname()));
        Wait.until("the settings page to show it", () -> "Kitchen box".equals(
                ((TextView) settings.findViewById(R.id.frag_setting_tv_box_name)).getText().toString()));
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof ModifyBoxNameFragment);
        }
    }

    @Test
    public void leavingTheAppWhileTheNewNameIsSavedClosesTheSettingsWithoutACrash() throws Exception {
        SettingActivity settings = saveBoxName("Kitchen box");
        // the main thread is not idled: the server's reply is saved, then waits there
        for (int i = 0; i < 500 && !"Kitchen box".equals(nickname()); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);

        // the user leaves the app and the system closes the settings; then the reply lands
        Throwable[] crash = new Throwable[1];
        Thread main = Thread.currentThread();
        Thread.UncaughtExceptionHandler before = main.getUncaughtExceptionHandler();
        // The lambda can only write through an array, and the old handler is put back in finally
        // so later tests keep it.
        main.setUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            Instrumentation phone = ShadowInstrumentation.getInstrumentation();
            phone.callActivityOnPause(settings);
            phone.callActivityOnStop(settings);
            phone.callActivityOnDestroy(settings);
            // Idling now runs the queued reply against the destroyed settings; any exception it
            // throws lands in crash.
            Wait.idle(1500);
        } finally {
            main.setUncaughtExceptionHandler(before);
        }
        // No crash, and the name saved before is still there.
        assertNull(crash[0]);
        assertEquals("Kitchen box", nickname());
    }

    /** With a bound box: settings -> box name, the name typed, Save tapped. */
    private SettingActivity saveBoxName(String name) {
        homeWithBoundBox(false);
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.frag_setting_btn_set_box_name).performClick();
        Wait.idle(100);
        // The rename page is the last fragment added.
        ModifyBoxNameFragment rename = (ModifyBoxNameFragment) top(settings);
        ((EditText) rename.getView().findViewById(R.id.frag_modify_name_et)).setText(name);
        rename.getView().findViewById(R.id.tv_next).performClick();
        return settings;
    }

    private String nickname() {
        return BoxDBController.getInstance(app).getBindBoxDeviceByHwid(HWID).getNickname();
    }

    @Test
    public void theBoxIsAskedToSound() {
        homeWithBoundBox(false);
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.frag_setting_btn_find_box).performClick();
        assertEquals(settings.getString(R.string.ding_finding_box2),
                ((TextView) settings.findViewById(R.id.frag_setting_tv_find)).getText().toString());
        // The box counts each find request; exactly one is expected.
        Wait.until("the box to ring", () -> box.getFindBoxCount() == 1);
    }

    @Test
    public void helpOpensTheFaqPageOfTheBoxWithTheToken() {
        homeWithBoundBox(false);
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.frag_setting_btn_help).performClick();
        Wait.idle(100);

        DisplayWebFragment web = (DisplayWebFragment) top(settings);
        WebView view = (WebView) web.getView().findViewById(R.id.frag_web_webview);
        // The help page is the FAQ page under the server from the dingcare.server property, for
        // the bound box's hwid, loaded with the user's token.
        assertEquals(System.getProperty("dingcare.server") + "/web.example/2/faq?hwid=" + HWID,
                shadowOf(view).getLastLoadedUrl());
        assertEquals(UserInfoUtil.getToken(), shadowOf(view).getLastAdditionalHttpHeaders().get("Token"));
    }

    @Test
    public void theHomeHeaderOpensTheHistoryPageWithTheToken() {
        home = enterBoxHome("13800000002");
        home.findViewById(R.id.home_header).performClick();
        DingWebViewActivity page = openNext();

        WebView view = (WebView) page.findViewById(R.id.frag_web_webview);
        // The history page has the same base and the same Token header, but no hwid.
        assertEquals(System.getProperty("dingcare.server") + "/web.example/2/mrecord", shadowOf(view).getLastLoadedUrl());
        assertEquals(UserInfoUtil.getToken(), shadowOf(view).getLastAdditionalHttpHeaders().get("Token"));
    }

    @Test
    public void unbindingRemovesTheBoxEverywhere() {
        homeWithBoundBox(false);
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.frag_setting_btn_unbind).performClick();
        Wait.idle(100);
        // The unbind confirmation is the top fragment, a DingAlertDialog whose Dialog holds the
        // message and the buttons.
        Dialog confirm = ((DingAlertDialog) top(settings)).getDialog();
        // no plan is running on the box (PlanDataHelper.getPlanByStatus finds none)
        assertEquals(settings.getString(R.string.ding_box_unbind_tip2),
                ((TextView) confirm.findViewById(R.id.ding_alertdialog_layout_msg)).getText().toString());
        confirm.findViewById(R.id.ding_alertdialog_layout_okbutton).performClick();

        // Confirming starts HomeActivity and removes the box from the box itself and from both
        // tables.
        Intent back = next();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(box.isBound());
        assertNull(BoxDBController.getInstance(app).getBindBoxDeviceByHwid(HWID));
        assertNull(DeviceInfoDBController.getInstance(app).getInfoByHwid(HWID));
        // The new intent goes to the existing home; once it settles, the box icon leads to
        // SearchBindActivity, since no box is bound.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(home, back);
        Wait.idle(600);
        home.findViewById(R.id.ding_box).performClick();
        assertEquals(SearchBindActivity.class.getName(), next().getComponent().getClassName());
    }
}
