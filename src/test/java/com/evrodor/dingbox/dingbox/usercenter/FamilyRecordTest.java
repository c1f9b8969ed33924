package com.evrodor.dingbox.dingbox.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.uibase.dialog.DingAlertDialog;
import com.evrodor.dingbox.dingbox.net.DingFamilyApi;
import com.evrodor.dingbox.dingbox.net.bean.ReqFamilyAdd;
import com.evrodor.dingbox.dingbox.net.bean.ReqFamilyApply;
import com.evrodor.dingbox.dingbox.net.bean.ResFamilyRequest;
import com.evrodor.dingbox.dingbox.setting.DisplayWebFragment;
import com.evrodor.dingbox.dingbox.usercenter.familyrecord.ui.activity.FamilyRecordListActivity;
import com.evrodor.dingbox.dingbox.usercenter.familyrecord.ui.fragment.FamilyRecordAddFamilyFragment;
import com.evrodor.dingbox.dingbox.usercenter.familyrecord.ui.fragment.FamilyRecordFamilySettingFragment;
import com.evrodor.dingbox.dingbox.usercenter.familyrecord.ui.fragment.FamilyRecordListFragment;
import com.evrodor.dingbox.dingbox.usercenter.personinfo.ui.fragment.PersonInfoMobileFragment;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import testing.Wait;

/**
 * Job: family records (FamilyRecordListActivity -> FamilyRecordListFragment) from the user centre.
 * Another user is a second account on the stand-in server whose app sends its requests.
 */
public class FamilyRecordTest extends UserCentreBase {

    /**
     * The account the app logs in as, followed by the second account's mobile. Both are eleven
     * digits, which the mobile fields accept.
     */
    private static final String ME = "13800000001";
    private static final String OTHER = "13800000002";

    /**
     * Set by openFamily so the teardown can end the activity. It stays null when a test fails
     * before the page opens.
     */
    private ActivityController<FamilyRecordListActivity> controller;
    private FamilyRecordListActivity family;

    /** The user leaves the page (its list reloads every 10 s while it lives). */
    @After
    public void leaveFamily() {
        if (controller != null) {
            // Pause, stop and destroy run in lifecycle order, so the page's periodic reload ends
            // together with the test.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aRequestFromAnotherUserIsAcceptedAndTheyBecomeAMember() {
        home(ME);
        // The request is filed before the page opens, so the first load already finds it.
        request(OTHER, ME);
        openFamily();
        RecyclerView list = list();
        // The single row is the pending request: its name is the other account's mobile, and its
        // action is the request label.
        Wait.until("the request row", () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals(OTHER, text(row, R.id.name));
        assertEquals(app.getString(R.string.ding_person_info_add_family_request), text(row, R.id.action));

        row.findViewById(R.id.accept).performClick();
        // After accepting, the list must settle on one item of view type 1 with one child, which
        // is the member row replacing the request row. Checking only the count would also pass
        // while the request row is still shown, since that is one row too.
        Wait.until("the member row", () -> list.getAdapter().getItemCount() == 1
                && list.getAdapter().getItemViewType(0) == 1 && list.getChildCount() == 1);
        assertEquals(OTHER, text(list.getChildAt(0), R.id.name));
        // Asked with the app's own token, the server must now list exactly one family member.
        assertEquals(1, appOf(UserInfoUtil.getToken(), DingFamilyApi.class).getFamilyList().toBlocking().single().getData().size());
    }

    @Test
    public void aRefusedRequestLeavesNoMember() {
        home(ME);
        request(OTHER, ME);
        openFamily();
        Wait.until("the request row", () -> list().getChildCount() == 1);
        list().getChildAt(0).findViewById(R.id.refuse).performClick();
        // Refusing empties the list, so the page shows its no-record container. The server's
        // member list and apply list must then both be empty.
        Wait.until("the empty page", () -> shows(R.id.no_record_container));
        DingFamilyApi mine = appOf(UserInfoUtil.getToken(), DingFamilyApi.class);
        assertTrue(mine.getFamilyList().toBlocking().single().getData().isEmpty());
        assertTrue(mine.getMemberApplyList().toBlocking().single().getData().isEmpty());
    }

    @Test
    public void aMemberIsAddedByMobileNumber() {
        home(ME);
        // The other account exists on the server but files no request. Its token is kept to read
        // what that account receives.
        String other = token(OTHER);
        openFamily();
        Wait.until("the empty page", () -> shows(R.id.no_record_container));
        // On the empty page the tv_next button leads to the add page, where the same id is the add
        // button.
        family.findViewById(R.id.tv_next).performClick();
        Wait.until("the add page", () -> page() instanceof FamilyRecordAddFamilyFragment);
        View add = family.findViewById(R.id.tv_next);
        // A ten-digit number keeps the add button disabled. An eleven-digit number enables it, but
        // the one typed next is still refused with the invalid-phone toast when clicked.
        type(family, R.id.family_mobile, "2380000000");
        assertFalse(add.isEnabled());
        type(family, R.id.family_mobile, "23800000002");
        add.performClick();
        assertEquals(app.getString(R.string.ding_person_info_invalid_phone), toast());

        type(family, R.id.family_mobile, OTHER);
        assertTrue(add.isEnabled());
        add.performClick();
        // With a valid number the add returns to the list. The list holds the sent request, marked
        // as waiting for verification and shown without the accept and refuse buttons.
        Wait.until("the list again", () -> page() instanceof FamilyRecordListFragment && list().getChildCount() == 1);
        assertEquals(app.getString(R.string.ding_person_info_add_family_wait_verify), toast());
        assertEquals(app.getString(R.string.ding_person_info_add_family_wait_verify), text(list().getChildAt(0), R.id.action));
        assertEquals(View.GONE, list().getChildAt(0).findViewById(R.id.accept_refuse_container).getVisibility());

        List<ResFamilyRequest> received = appOf(other, DingFamilyApi.class).getMemberApplyList().toBlocking().single().getData();
        assertEquals(1, received.size());
        // Seen from the other account, the request is not one it sent, so isSender is false.
        assertFalse(received.get(0).isSender());
    }

    @Test
    public void aMembersNoticesAreSwitchedOffAndTheMemberDeleted() {
        home(ME);
        String other = request(OTHER, ME);
        DingFamilyApi mine = appOf(UserInfoUtil.getToken(), DingFamilyApi.class);
        // The first pending request is accepted through the API rather than the page, so the list
        // opens with the member already in it.
        int applyId = mine.getMemberApplyList().toBlocking().single().getData().get(0).familyApplyId;
        assertEquals(0, mine.acceptOrRefuseMemberApply(new ReqFamilyApply().accept(applyId)).toBlocking().single().getCode());
        openFamily();
        Wait.until("the member row", () -> list().getChildCount() == 1);
        // Clicking the member opens its record in DisplayWebFragment, whose tv_next leads on to
        // the member's settings.
        list().getChildAt(0).performClick();
        Wait.until("the record page", () -> page() instanceof DisplayWebFragment);
        family.findViewById(R.id.tv_next).performClick();
        Wait.until("the member's settings", () -> page() instanceof FamilyRecordFamilySettingFragment);
        CheckedTextView notices = (CheckedTextView) family.findViewById(R.id.family_record_notify);
        // The switch is waited on until it reads checked, because notices start switched on once
        // the setting has loaded.
        Wait.until("the setting", notices::isChecked);
        notices.performClick();
        Wait.until("notices off", () -> !notices.isChecked());
        int otherId = mine.getFamilyList().toBlocking().single().getData().get(0).memberUserId;
        // The member's notify setting on the server, looked up by memberUserId, must read 0 after
        // the switch is turned off.
        assertEquals(0, mine.getFamilyNotifySet(otherId).toBlocking().single().getData().enableNotification);

        family.findViewById(R.id.family_del).performClick();
        Wait.idle(100);
        DingAlertDialog confirm = null;
        // Finds the confirmation dialog among the activity's fragments after the delete click. The
        // loop keeps the last DingAlertDialog it meets.
        for (Fragment f : family.getSupportFragmentManager().getFragments()) {
            confirm = f instanceof DingAlertDialog ? (DingAlertDialog) f : confirm;
        }
        confirm.getView().findViewById(R.id.ding_alertdialog_layout_okbutton).performClick();
        // Confirming returns to the empty list. The deletion also shows on the other account,
        // whose own family list must be empty as well.
        Wait.until("the empty list", () -> page() instanceof FamilyRecordListFragment && shows(R.id.no_record_container));
        assertTrue(appOf(other, DingFamilyApi.class).getFamilyList().toBlocking().single().getData().isEmpty());
    }

    /** A second user with this mobile asks the given mobile to join their family; returns their token. */
    private String request(String from, String to) {
        String token = token(from);
        // The add request must answer with code 0 before the token is handed back.
        assertEquals(0, appOf(token, DingFamilyApi.class).addFamilyMember(new ReqFamilyAdd(to)).toBlocking().single().getCode());
        return token;
    }

    private String token(String mobile) {
        // Each second account is created with the same fixed second argument to addUser, and the
        // server then grants it a box token.
        return server.grantBoxToken(server.addUser(mobile, "e10adc3949ba59abbe56e057f20f883e"));
    }

    /**
     * User centre -> family records. With no verified mobile yet, the page first asks for it:
     * the user's own number, confirmed with the SMS code; then the list shows.
     */
    private void openFamily() {
        userCentre().findViewById(R.id.frag_usercenter_btn_family).performClick();
        // next() returns the intent the click started. setup() takes the activity through create,
        // start and resume and makes it visible.
        controller = Robolectric.buildActivity(FamilyRecordListActivity.class, next()).setup();
        family = controller.get();
        // Without a verified mobile, the first page shown is the mobile form.
        assertTrue(page() instanceof PersonInfoMobileFragment);
        type(family, R.id.person_mobile, ME);
        family.findViewById(R.id.auth_code).performClick();
        // The wait requires both that the server holds the code and that the loading dialog is
        // gone, so the code request has finished before the form is filled in.
        Wait.until("the SMS code, its request done", () -> server.smsCode(ME) != null
                && page().getChildFragmentManager().findFragmentByTag("DingLoaddingDialog") == null);
        type(family, R.id.person_auth_code, server.smsCode(ME));
        family.findViewById(R.id.tv_next).performClick();
        // The list fragment must also have its view before callers look for rows.
        Wait.until("the family list", () -> page() instanceof FamilyRecordListFragment && page().getView() != null);
    }

    private Fragment page() {
        // Returns the fragment currently in the record container, which each step of the flow
        // swaps.
        return family.getSupportFragmentManager().findFragmentById(R.id.record_fragment_container);
    }

    private RecyclerView list() {
        return (RecyclerView) family.findViewById(R.id.record_list);
    }

    private boolean shows(int id) {
        // Returns false when the view is missing from the layout as well as when it is hidden.
        View v = family.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
