/*
 * Opens the account page for a user signed in through the host's screens and checks that it shows
 * the number. It then signs out through the confirm dialog and checks that the next screen is the
 * welcome screen and that both the host's token and the box module's token are cleared.
 */
package com.evrodor.dingcare.user.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.evrodor.dingbox.util.dingbox.UserInfoUtil;
import com.evrodor.dingcare.HostTest;
import com.evrodor.dingcare.R;

import org.junit.Test;

import cn.lorvezo.mydoctor.common.utils.UserInfoUtils;

/** The account page the box home opens, and signing out from it (user/logout). */
public class AccountTest extends HostTest {

    private static final String MOBILE = "13800000002";

    @Test
    public void theAccountPageShowsTheNumberAndSigningOutReturnsToTheWelcomeScreen() {
        UserInfoActivity page = openAccountPage(MOBILE);
        assertEquals(MOBILE, ((TextView) page.findViewById(R.id.ding_care_user_info_phone)).getText().toString());

        tap(page, R.id.ding_care_user_info_logout);
        // Waits for the dialog showing the logout message before tapping its OK button, so the tap
        // cannot land on an older dialog.
        tap(waitDialog(R.id.ding_alertdialog_layout_msg, app.getString(R.string.setting_logout_content))
                .findViewById(R.id.ding_alertdialog_layout_okbutton));
        assertEquals(LoginRegisterActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(UserInfoUtils.isTokenEmpty());
        // Signing out must also empty the box module's token, not only the host's.
        assertTrue(UserInfoUtil.getToken().isEmpty());
    }
}
