package com.evrodor.dingbox.dingbox.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.PersonInfo;
import com.evrodor.dingbox.config.DingBoxConfig;
import com.evrodor.dingbox.dingbox.net.DingFamilyApi;
import com.evrodor.dingbox.dingbox.net.DingPersonInfoApi;
import com.evrodor.dingbox.dingbox.net.bean.ReqFamilyAdd;
import com.evrodor.dingbox.dingbox.setting.DisplayWebFragment;
import com.evrodor.dingbox.dingbox.setting.SettingActivity;
import com.evrodor.dingbox.dingbox.usercenter.familyrecord.ui.activity.FamilyRecordListActivity;
import com.evrodor.dingbox.dingbox.usercenter.personinfo.ui.activity.PersonInfoActivity;
import com.evrodor.dingbox.dingbox.usercenter.ui.activity.UserCenterActivity;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;
import com.evrodor.dingbox.view.CheckBoxPreference;

import org.junit.Test;

import standin.box.StandInBox;
import testing.Wait;

/** Job: the user centre (UserCenterActivity -> UserCenterFragment), from the box home. */
public class UserCentreTest extends UserCentreBase {

    @Test
    public void theUserCentreLeadsToPersonInfoHistoryFamilyAndBoxSettings() {
        home("13800000001");
        bindBox();
        UserCenterActivity centre = userCentre();

        // Each of these taps only starts an activity, so next() reads the intent it started and
        // the assert checks the target class without opening that screen.
        centre.findViewById(R.id.frag_btn_user).performClick();
        assertEquals(PersonInfoActivity.class.getName(), next().getComponent().getClassName());
        // Idling 600 ms between taps keeps each one past the centre's 500 ms guard, so the
        // following tap is not ignored.
        Wait.idle(600);
        centre.findViewById(R.id.frag_usercenter_btn_family).performClick();
        assertEquals(FamilyRecordListActivity.class.getName(), next().getComponent().getClassName());
        Wait.idle(600);
        centre.findViewById(R.id.frag_usercenter_btn_box_setting).performClick();
        assertEquals(SettingActivity.class.getName(), next().getComponent().getClassName());
        Wait.idle(600);
        // This entry starts no activity: it places a DisplayWebFragment in the centre's own
        // container, flagged MED_RECORD_HISTORY, whose web view loads the routed history URL.
        centre.findViewById(R.id.frag_usercenter_btn_med_record).performClick();
        // A short idle gives the fragment change time to land before the container is read.
        Wait.idle(100);
        Fragment page = centre.getSupportFragmentManager().findFragmentById(R.id.ding_activity_usercenter);
        assertTrue(page instanceof DisplayWebFragment);
        assertEquals(DisplayWebFragment.MED_RECORD_HISTORY, page.getArguments().getString(DisplayWebFragment.PAGE_FLAG));
        WebView web = (WebView) page.getView().findViewById(R.id.frag_web_webview);
        assertEquals(DingBoxConfig.routeUrl(DingBoxConfig.WEB_HISTORY_URL), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theQuietModeSwitchSilencesTheBoxAndSoundsItAgain() {
        home("13800000001");
        StandInBox box = bindBox();
        UserCenterActivity centre = userCentre();
        // Quiet mode is checked in three places: the box's audio, the server's profile and the
        // locally cached PersonInfo, with 1 for on and 0 for off.
        CheckBoxPreference quiet = (CheckBoxPreference) centre.findViewById(R.id.frag_usercenter_btn_silence_mode);
        assertFalse(quiet.isChecked());
        assertTrue(box.isAudioOn());

        quiet.performClick();
        // The wait covers both the box's audio and the switch, since either may change after the
        // other.
        Wait.until("the box to go quiet", () -> !box.isAudioOn() && quiet.isChecked());
        assertEquals(1, profile().getQuietMode());
        assertEquals(1, PersonInfo.getCached().getQuietMode());

        // Waits past the centre's tap guard so the second tap counts.
        Wait.idle(600);
        quiet.performClick();
        Wait.until("the box to sound again", () -> box.isAudioOn() && !quiet.isChecked());
        assertEquals(0, profile().getQuietMode());
    }

    @Test
    public void aFamilyRequestFromAnotherUserShowsTheRedDot() {
        // No box is bound here; the red dot is driven by a family request waiting on the server.
        home("13800000001");
        UserCenterActivity centre = userCentre();
        // An extra idle lets the centre settle before the dot is checked hidden.
        Wait.idle(500);
        assertEquals(View.GONE, centre.findViewById(R.id.red_point).getVisibility());

        String other = server.grantBoxToken(server.addUser("13800000002", "e14fcd72fc01736928c70c08a0328de5"));
        assertEquals(0, appOf(other, DingFamilyApi.class).addFamilyMember(new ReqFamilyAdd("13800000001"))
                .toBlocking().single().getCode());
        // Calling userCentre again taps the user button once more and opens a new centre, and the
        // dot is awaited on that new one.
        UserCenterActivity again = userCentre();
        Wait.until("the red dot", () -> again.findViewById(R.id.red_point).getVisibility() == View.VISIBLE);
    }

    /** The user's profile as the server keeps it. */
    private PersonInfo profile() {
        // Uses the token the module cached for the signed-in user, so the asserts see the server's
        // copy rather than the app's.
        return appOf(UserInfoUtil.getToken(), DingPersonInfoApi.class).getPersonInfo().toBlocking().single().getData();
    }
}
