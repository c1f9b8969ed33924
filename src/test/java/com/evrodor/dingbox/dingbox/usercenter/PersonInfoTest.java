package com.evrodor.dingbox.dingbox.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.PersonInfo;
import com.evrodor.dingbox.dingbox.net.DingPersonInfoApi;
import com.evrodor.dingbox.dingbox.usercenter.personinfo.ui.activity.PersonInfoActivity;
import com.evrodor.dingbox.dingbox.usercenter.personinfo.ui.fragment.PersonInfoFragment;
import com.evrodor.dingbox.dingbox.usercenter.personinfo.ui.fragment.PersonInfoMobileFragment;
import com.evrodor.dingbox.dingbox.usercenter.personinfo.ui.fragment.PersonNameFragment;
import com.evrodor.dingbox.dingbox.usercenter.ui.activity.UserCenterActivity;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;
import com.evrodor.dingbox.view.WheelView.BirthDayPickDialog;
import com.evrodor.dingbox.view.WheelView.CustomDataPickDialog;
import com.evrodor.dingbox.view.WheelView.CustomDoubleDataPickDialog;
import com.evrodor.dingbox.view.WheelView.WheelView;

import org.junit.Test;

import testing.Wait;

/** Job: person info (PersonInfoActivity -> PersonInfoFragment) from the user centre. */
public class PersonInfoTest extends UserCentreBase {

    /**
     * centre lives across the whole test so the profile can be reopened from it. info is replaced
     * when that happens.
     */
    private UserCenterActivity centre;
    private PersonInfoActivity info;

    @Test
    public void theProfileIsEditedSavedAndShownAgainAfterAReload() {
        home("13800000001");
        openInfo();

        click(R.id.person_name_container);
        Wait.until("the name page", () -> page() instanceof PersonNameFragment);
        type(info, R.id.person_name, " Li Lei ");
        click(R.id.tv_next);
        Wait.until("the info page", () -> page() instanceof PersonInfoFragment && page().getView() != null);
        // The padded name is saved trimmed, so the info page shows it without its outer spaces.
        assertEquals("Li Lei", text(R.id.person_name));

        click(R.id.person_sex_container);
        DialogFragment sex = dialog(CustomDataPickDialog.class);
        // Item 1 of the sex wheel shows here as female and is saved as sex 2 below.
        select(sex, R.id.wheel_view, 1);
        sex.getView().findViewById(R.id.btnSubmit).performClick();
        assertEquals(app.getString(R.string.ding_person_info_sex_famale), text(R.id.person_sex));

        click(R.id.person_birthday_container);
        DialogFragment birthday = dialog(BirthDayPickDialog.class);
        // The wheels count indexes from their first item. Year index 85 from 1900 gives 1985,
        // month index 2 shows as 03, and day index 6 shows as 07, as the displayed date confirms.
        select(birthday, R.id.wheel_view_year, 1985 - 1900);
        select(birthday, R.id.wheel_view_month, 2);
        select(birthday, R.id.wheel_view_day, 6);
        birthday.getView().findViewById(R.id.btnSubmit).performClick();
        assertEquals("1985-03-07", text(R.id.person_birthday));

        click(R.id.person_city_container);
        DialogFragment city = dialog(CustomDoubleDataPickDialog.class);
        // Index 2 of the first wheel and index 1 of the second give the shown pair, separated by
        // three spaces. The server keeps only the second part as the city.
        select(city, R.id.wheel_view_data1, 2);
        select(city, R.id.wheel_view_data2, 1);
        city.getView().findViewById(R.id.btnSubmit).performClick();
        assertEquals("Guangdong   Shenzhen", text(R.id.person_city));

        click(R.id.tv_next);
        // The save ends by finishing the info activity.
        Wait.until("the save", info::isFinishing);
        PersonInfo saved = appOf(UserInfoUtil.getToken(), DingPersonInfoApi.class).getPersonInfo().toBlocking().single().getData();
        assertEquals("Li Lei", saved.getProfileName());
        assertEquals(2, saved.getSex());
        assertEquals("1985-03-07", saved.getBirthday());
        assertEquals("Shenzhen", saved.getCity());

        // The pause lets the finish settle before the user centre is clicked again. The new info
        // activity must then show the saved profile in every field.
        Wait.idle(600);
        centre.findViewById(R.id.frag_btn_user).performClick();
        info = openNext();
        Wait.until("the profile", () -> text(R.id.person_name).equals("Li Lei"));
        assertEquals(app.getString(R.string.ding_person_info_sex_famale), text(R.id.person_sex));
        assertEquals("1985-03-07", text(R.id.person_birthday));
        assertEquals("Guangdong   Shenzhen", text(R.id.person_city));
    }

    @Test
    public void theMobileNumberIsChangedOnlyWithTheRightSmsCode() {
        home("13800000001");
        openInfo();
        click(R.id.person_mobile_container);
        Wait.until("the mobile page", () -> page() instanceof PersonInfoMobileFragment);
        View save = info.findViewById(R.id.tv_next);

        type(info, R.id.person_mobile, "23900000009");
        click(R.id.auth_code);
        // The first number is rejected with the invalid-phone toast.
        assertEquals(app.getString(R.string.ding_person_info_invalid_phone), toast());

        type(info, R.id.person_mobile, "13900000009");
        click(R.id.auth_code);
        Wait.until("the code to be sent", () -> app.getString(R.string.ding_person_info_have_sended_code).equals(toast()));
        // Once the code has been sent, the code button stays disabled.
        assertFalse(info.findViewById(R.id.auth_code).isEnabled());
        String sent = server.smsCode("13900000009");
        // The wrong code is whichever of 0000 and 1111 differs from the sent one, so it never
        // matches by chance. The save button is enabled anyway, and the server's refusal arrives
        // as the wrong-code toast.
        type(info, R.id.person_auth_code, sent.equals("0000") ? "1111" : "0000");
        assertTrue(save.isEnabled());
        save.performClick();
        Wait.until("the wrong code", () -> "验证码错误".equals(toast()));
        assertTrue(page() instanceof PersonInfoMobileFragment);

        // Retyping the sent code on the same page succeeds. The new number then shows on the info
        // page and is stored on the server.
        type(info, R.id.person_auth_code, sent);
        save.performClick();
        Wait.until("the info page", () -> page() instanceof PersonInfoFragment && page().getView() != null);
        assertEquals("13900000009", text(R.id.person_mobile));
        assertEquals("13900000009", appOf(UserInfoUtil.getToken(), DingPersonInfoApi.class).getPersonInfo()
                .toBlocking().single().getData().getMobileNum());
    }

    @Test
    public void theVerifiedNumberIsKeptWhenTheFieldIsEditedAsThePageCloses() {
        home("13800000001");
        openInfo();
        click(R.id.person_mobile_container);
        Wait.until("the mobile page", () -> page() instanceof PersonInfoMobileFragment);
        type(info, R.id.person_mobile, "13900000009");
        click(R.id.auth_code);
        Wait.until("the code to be sent", () -> server.smsCode("13900000009") != null);
        type(info, R.id.person_auth_code, server.smsCode("13900000009"));
        info.findViewById(R.id.tv_next).performClick();
        Wait.until("the check", () -> "验证成功".equals(toast()));
        // After the success toast, the field is edited while the page returns to the info page.
        // The number shown afterwards must still be the verified one.
        type(info, R.id.person_mobile, "13900000008");
        Wait.until("the info page", () -> page() instanceof PersonInfoFragment && page().getView() != null);
        assertEquals("13900000009", text(R.id.person_mobile));
    }

    @Test
    public void anEmptyOrInvalidNameIsRefusedAndAnUnchangedProfileLeavesWithoutSaving() {
        home("13800000001");
        openInfo();
        click(R.id.person_name_container);
        Wait.until("the name page", () -> page() instanceof PersonNameFragment);
        TextView name = (TextView) info.findViewById(R.id.person_name);
        type(info, R.id.person_name, "   ");
        click(R.id.tv_next);
        // A name of only spaces gives the input-error toast, empties the field and keeps the name
        // page open.
        assertEquals(app.getString(R.string.ding_person_info_input_error), toast());
        assertEquals("", name.getText().toString());
        assertTrue(page() instanceof PersonNameFragment);
        type(info, R.id.person_name, "a_b-c");
        // The field filters input as it is typed: underscore and hyphen are dropped, so a_b-c
        // leaves abc.
        assertEquals("abc", name.getText().toString());

        // Backing out discards the typed name, so the name stays empty. With nothing changed, the
        // save button finishes the activity straight away, which the assertion checks without
        // waiting.
        info.onBackPressed();
        Wait.until("the info page", () -> page() instanceof PersonInfoFragment && page().getView() != null);
        assertEquals("", text(R.id.person_name));
        click(R.id.tv_next);
        assertTrue(info.isFinishing());
    }

    /** User centre -> person info, with the profile loaded. */
    private void openInfo() {
        centre = userCentre();
        centre.findViewById(R.id.frag_btn_user).performClick();
        info = openNext();
        // Waits until the cached profile has a name and the info fragment holds the loaded profile
        // in its arguments, so the tests start from loaded values.
        Wait.until("the profile", () -> PersonInfo.getCached().getProfileName() != null
                && page().getArguments().getSerializable(PersonInfoFragment.PERSON_INFO) != null);
    }

    private void click(int id) {
        info.findViewById(id).performClick();
        // Each click is followed by 100 ms of idle time so that the pages and dialogs it triggers
        // can appear.
        Wait.idle(100);
    }

    private Fragment page() {
        return info.getSupportFragmentManager().findFragmentById(R.id.person_fragment_container);
    }

    private String text(int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    private <T extends DialogFragment> T dialog(Class<T> type) {
        // Waits until a dialog of the given type is among the page's child fragments and has its
        // view, then returns it.
        Wait.until("the picker", () -> find(type) != null && find(type).getView() != null);
        return find(type);
    }

    @SuppressWarnings("unchecked")
    private <T> T find(Class<T> type) {
        // Returns the first child fragment of the current page that is of the given type, or null
        // if there is none.
        for (Fragment f : page().getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        return null;
    }

    /** Drags the wheel, as a finger does, until the item at the index is in the middle. */
    private static void select(DialogFragment dialog, int wheelId, int index) {
        WheelView wheel = (WheelView) dialog.getView().findViewById(wheelId);
        // One item's height is taken as 18 sp in pixels times 2.2; dragging by that many pixels
        // moves the wheel by one item.
        float item = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, wheel.getResources().getDisplayMetrics()) * 2.2f;
        float from = 5000;
        // The finger moves up one item height for each step forward. For example, going from item
        // 0 to index 2 gives to = 5000 − 2 × item, and a lower index makes to larger than 5000
        // instead.
        float to = from - (index - wheel.getCurrentItem()) * item;
        long t = SystemClock.uptimeMillis();
        // Down, move and up share the down time t and are stamped 1000 ms apart, which makes a
        // slow drag along a fixed x of 10.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 10, to, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, to, 0));
        Wait.idle(100);
        // After the idle time, the wheel must rest on the requested index.
        assertEquals(index, wheel.getCurrentItem());
    }
}
