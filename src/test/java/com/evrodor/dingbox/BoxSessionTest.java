package com.evrodor.dingbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.evrodor.dingbox.dingbox.home.ui.BoxRemindJumpActivity;
import com.evrodor.dingbox.dingbox.home.ui.HomeActivity;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import testing.BoxTest;
import testing.Wait;

/**
 * Job: the host's hand-over of its user to the box module (DingManager.startDingBox, cacheUserId,
 * clearTask, logOut) and what BoxRemindJumpActivity makes of it.
 */
public class BoxSessionTest extends BoxTest {

    @Test
    public void aChangedUserDoesNotInheritTheTokenAndTheLicenceServerRefusesANewOne() {
        enterBoxHome("13800000001");
        Wait.idle(300);     // the home shows its first-run tips: the next home loads at once
        DingManager.getInstance(app).startDingBox(String.valueOf(userId + 1));
        assertEquals("", UserInfoUtil.getToken());
        assertEquals(String.valueOf(userId + 1), UserInfoUtil.getId());

        open(next());       // BoxRemindJumpActivity
        HomeActivity home = openNext();
        // The home asks the licence server (POST sdk/achieve-user-token) for the new user's token: refused.
        String refused = app.getString(R.string.ding_loginerror);
        Wait.until("the sign-in error", () -> ShadowToast.getLatestToast() != null && refused.equals(((TextView)
                ShadowToast.getLatestToast().getView().findViewById(R.id.ding_toast_tips)).getText().toString()));
        assertEquals("", UserInfoUtil.getToken());
        assertFalse(home.isFinishing());
    }

    @Test
    public void clearTaskDecidesWhetherTheHomeReplacesTheHostsScreens() {
        enterBoxHome("13800000001");
        DingManager manager = DingManager.getInstance(app);
        manager.clearTask(false);
        manager.startDingBox(String.valueOf(userId));
        open(next());
        assertEquals(0, next().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);

        manager.clearTask(true);
        manager.startDingBox(String.valueOf(userId));
        open(next());
        assertTrue((next().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void afterLogOutTheBoxOpensForNobody() {
        DingManager manager = DingManager.getInstance(app);
        manager.cacheUserId("1000");                // the user the host handed over, with a box token
        UserInfoUtil.cacheToken("0badf00d");
        manager.logOut();
        assertEquals("", UserInfoUtil.getToken());
        assertEquals("", UserInfoUtil.getId());

        BoxRemindJumpActivity.launch(app, Intent.FLAG_ACTIVITY_NEW_TASK, false);
        Activity jump = open(next());
        assertTrue(jump.isFinishing());
        Wait.idle(300);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
