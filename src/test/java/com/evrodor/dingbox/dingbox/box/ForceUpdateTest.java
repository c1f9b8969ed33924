/*
 * Tests that a box found by the search, whose versions are (27, 8, 1), goes to ForceUpdateActivity
 * instead of being bound, without the app connecting to it. Each test takes the intent the search
 * starts, opens it, and then waits on the update page's upgrade button, which appears once the
 * version check has finished. The cases change only what the server offers: a newer firmware,
 * which removes the way back; no firmware, so back leaves the page; or no server at all, so the
 * check fails and the retry runs it again.
 */
package com.evrodor.dingbox.dingbox.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.dingbox.setting.VersionFragment;

import org.junit.Test;

import standin.box.StandInBox;
import testing.Wait;

/** Job: a box whose firmware is below 9 is sent to the forced update before any bind. */
public class ForceUpdateTest extends SearchBindTest {

    @Test
    public void aBoxWithOldFirmwareOpensTheForcedUpdate() {
        grantPermissions();
        openTips("13800000001");
        // The firmware is registered before the search, so the version check the update page
        // starts finds something newer.
        server.setFirmware(10, new byte[]{1, 2, 3}, false);
        StandInBox box = new StandInBox().powerOn();
        box.setVersions(27, 8, 1);
        addDevice();
        advertise(box);
        Intent next = next();
        assertEquals(ForceUpdateActivity.class.getName(), next.getComponent().getClassName());
        // The redirect happens before any connection to the box.
        assertFalse(box.isConnected());

        ForceUpdateActivity update = open(next);
        Fragment page = update.getSupportFragmentManager().findFragmentById(R.id.ding_activity_forceupdate);
        assertTrue(page instanceof ForceUpdateFragment);
        View upgrade = page.getView().findViewById(R.id.forceupdate_btn_retry);
        // The button turns visible once the version check is done.
        Wait.until("the version check", () -> upgrade.getVisibility() == View.VISIBLE);
        assertFalse(((ForceUpdateFragment) page).isCanbak());  // no way back but the upgrade
    }

    @Test
    public void whenTheServerHasNoNewerFirmwareBackLeavesTheUpdatePage() {
        grantPermissions();
        openTips("13800000001");
        StandInBox box = new StandInBox().powerOn();       // the server offers no firmware
        box.setVersions(27, 8, 1);
        addDevice();
        advertise(box);
        ForceUpdateActivity update = open(next());
        View checked = update.findViewById(R.id.forceupdate_btn_retry);
        Wait.until("the version check", () -> checked.getVisibility() == View.VISIBLE);

        // With nothing to upgrade to, back must finish the page.
        update.onBackPressed();
        assertTrue("back leaves the page", update.isFinishing());
    }

    @Test
    public void afterAFailedVersionCheckRetryChecksAgain() {
        grantPermissions();
        openTips("13800000001");
        StandInBox box = new StandInBox().powerOn();
        box.setVersions(27, 8, 1);
        addDevice();
        advertise(box);
        Intent next = next();
        // The server goes down after the redirect intent is taken but before the page opens, so
        // the check the page starts on creation fails.
        serverDown();                                       // nothing answers at its address

        ForceUpdateActivity update = open(next);
        ForceUpdateFragment page = (ForceUpdateFragment) update.getSupportFragmentManager().findFragmentById(R.id.ding_activity_forceupdate);
        // isCanbak turning true is the sign that the check failed.
        Wait.until("the check to fail", page::isCanbak);
        page.getView().findViewById(R.id.forceupdate_btn_retry).performClick();
        Wait.until("the second check to fail", page::isCanbak);
        // A short idle lets any page the retry might open be added before the fragments are
        // inspected, and the failed checks must open no VersionFragment.
        Wait.idle(300);
        for (Fragment f : update.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof VersionFragment);
        }
    }
}
