package com.evrodor.dingbox.dingbox.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.dingboxdb.DeviceInfoDBController;
import com.evrodor.dingbox.dingbox.box.ForceUpdateActivity;
import com.evrodor.dingbox.dingbox.home.ui.HomeActivity;
import com.evrodor.dingbox.dingbox.setting.BoundBoxTest;
import com.evrodor.dingbox.dingbox.setting.SettingActivity;
import com.evrodor.dingbox.dingbox.setting.SettingFragment;
import com.evrodor.dingbox.dingbox.setting.VersionFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.nordicsemi.android.dfu.DfuBaseService;
import standin.box.StandInBox;
import testing.Wait;

/**
 * Firmware upgrade from the box settings (or, for a box below firmware 9, from its bind): the
 * version check offers a newer firmware (optional or forced), the battery is checked, the firmware
 * is downloaded and its MD5 checked, then handed to the Nordic DFU service, which runs and whose
 * end reaches the page (a success is reported to the server).
 */
public class FirmwareUpgradeTest extends BoundBoxTest {

    /** A DFU package as the DFU library reads it: a zip holding the application image (32 bytes: word-aligned). */
    private static final byte[] FIRMWARE = dfuZip("firmware 1.2 of the stand-in box".getBytes());

    /**
     * Builds the zip in memory with one entry named application.bin holding the given bytes. The
     * bytes are read only after the try block, because closing the ZipOutputStream writes the
     * zip's central directory, without which the archive is incomplete.
     */
    private static byte[] dfuZip(byte[] application) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("application.bin"));
            zip.write(application);
        } catch (IOException e) {
            // Writing to a ByteArrayOutputStream does not fail, so an IOException here means the
            // zip code itself broke. It is rethrown unchecked so that the static initialiser of
            // FIRMWARE can call this method.
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    /** Settings of a box at firmware 1.0 while the server offers 1.2 (forced or not). */
    private SettingActivity settingsOffering(byte[] firmware, boolean force) {
        homeWithBoundBox(false);
        // The server's firmware must be set before openSettings, since the assertions right after
        // opening expect the offer to be shown already. Version 12 is displayed as "1.2", as the
        // label check below confirms.
        server.setFirmware(12, firmware, force);
        SettingActivity settings = openSettings();
        TextView version = (TextView) settings.findViewById(R.id.frag_setting_tv_version);
        assertEquals("1.2", version.getText().toString());
        assertEquals(View.VISIBLE, version.getVisibility());
        // An enabled upgrade button is the precondition that every caller relies on before its
        // performClick.
        assertTrue(settings.findViewById(R.id.frag_setting_btn_version).isEnabled());
        return settings;
    }

    /**
     * Runs the DFU service the page started, as Android would, until the library's error reaches
     * the page: the stand-in box has no DFU bootloader.
     */
    private void runDfuToItsError(Intent dfu, View page) {
        // Creates the service with the intent the page sent and delivers it through startCommand
        // with flags 0 and start id 1, so the DFU library starts its work as if Android had
        // started the service.
        ServiceController<DfuService> service = Robolectric.buildService(DfuService.class, dfu).create().startCommand(0, 1);
        TextView tips = (TextView) page.findViewById(R.id.frag_version_tip);
        // The wait ends only when the page's tip text becomes the failed-update string, which
        // shows that the library's error travelled from the service back to the fragment.
        Wait.until("the DFU to fail", () -> app.getString(R.string.ding_update_failed_tips).equals(tips.getText().toString()));
        assertEquals(View.VISIBLE, page.findViewById(R.id.version_btn_retry).getVisibility());
        // The service is destroyed only after the wait, so it does not outlive the test.
        service.destroy();
    }

    @Test
    public void anOptionalFirmwareIsDownloadedCheckedAndHandedToDfu() throws Exception {
        SettingActivity settings = settingsOffering(FIRMWARE, false);
        settings.findViewById(R.id.frag_setting_btn_version).performClick();

        Intent dfu = dfuStart();
        assertEquals(StandInBox.DEFAULT_MAC, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        File file = new File(dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertArrayEquals(FIRMWARE, Files.readAllBytes(file.toPath()));
        // The version page reports downloading while the DFU is under way, and it stops doing so
        // once the error has reached it.
        assertTrue(((VersionFragment) top(settings)).isDownloading());
        runDfuToItsError(dfu, top(settings).getView());
        assertFalse(((VersionFragment) top(settings)).isDownloading());
    }

    @Test
    public void aForcedFirmwareIsOfferedInTheSettingsAndItsCompletedDfuReported() {
        SettingActivity settings = settingsOffering(FIRMWARE, true);
        settings.findViewById(R.id.frag_setting_btn_version).performClick();
        Intent dfu = dfuStart();

        // the DFU service reports its end through the library's progress broadcast
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS)));
        // The completed progress must move the app to HomeActivity and store firmware version 12,
        // the offered value, for the box under HWID.
        Intent home = next();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(12, DeviceInfoDBController.getInstance(app).getInfoByHwid(HWID).getFirmwareVersion());
    }

    @Test
    public void aDfuCompletedWhileThePageIsPausedIsStillRecorded() {
        SettingActivity settings = settingsOffering(FIRMWARE, false);
        settings.findViewById(R.id.frag_setting_btn_version).performClick();
        Intent dfu = dfuStart();

        ShadowInstrumentation.getInstrumentation().callActivityOnPause(settings);     // e.g. the screen goes off
        // The broadcast arrives between pause and resume. The assertions after resume still
        // require both the move home and the stored version, so the completion is not lost while
        // the page is paused.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS)));
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(settings);
        assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(12, DeviceInfoDBController.getInstance(app).getInfoByHwid(HWID).getFirmwareVersion());
    }

    @Test
    public void aBoxBelowFirmware9IsSentFromItsBindToTheForcedUpgrade() throws Exception {
        // Unlike the other tests, the box here is only in range and not yet bound. The versions
        // given to it are what send the bind to the forced upgrade.
        homeWithBoxInRange();
        box.setVersions(27, 8, 1);
        server.setFirmware(12, FIRMWARE, true);
        // In this case bind() must return 1012, and the next activity opened must be
        // ForceUpdateActivity.
        assertEquals(1012, bind());
        ForceUpdateActivity update = openNext();
        View upgrade = update.findViewById(R.id.forceupdate_btn_retry);
        // The button is waited for because it turns visible only some time after the screen opens.
        Wait.until("the upgrade offer", () -> upgrade.getVisibility() == View.VISIBLE);
        upgrade.performClick();

        Intent dfu = dfuStart();
        assertArrayEquals(FIRMWARE, Files.readAllBytes(new File(dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH)).toPath()));
        // The page that receives the DFU result is taken as the last fragment in the activity's
        // fragment list.
        List<Fragment> pages = update.getSupportFragmentManager().getFragments();
        runDfuToItsError(dfu, pages.get(pages.size() - 1).getView());
    }

    @Test
    public void aLowBatteryBlocksTheUpgradeUnlessTheBoxIsCharging() {
        SettingActivity settings = settingsOffering(FIRMWARE, false);
        box.setBattery(3600, 2, 0);     // about a tenth, not charging
        // With a low battery the click only shows the toast, and the settings page stays on top.
        settings.findViewById(R.id.frag_setting_btn_version).performClick();
        Wait.until("the low battery toast", () -> app.getString(R.string.ding_low_battery_update).equals(toastText()));
        assertTrue(top(settings) instanceof SettingFragment);

        box.setBattery(3600, 1, 0);     // as low, but charging
        // The pause lets the new battery reading reach the app before the second click. Between
        // the two setBattery calls only the second argument changes, from 2 to 1.
        Wait.idle(500);
        settings.findViewById(R.id.frag_setting_btn_version).performClick();
        // This time the version page opens and a DFU start follows, so charging lifts the
        // low-battery block.
        Wait.until("the version page", () -> top(settings) instanceof VersionFragment);
        dfuStart();
    }

    @Test
    public void aDownloadWhoseMd5DiffersEndsAsAFailedUpdate() {
        SettingActivity settings = settingsOffering(FIRMWARE, false);
        // the same file now holds other bytes: the MD5 the version check gave no longer matches
        server.setFirmware(12, "a damaged firmware".getBytes(), false);
        settings.findViewById(R.id.frag_setting_btn_version).performClick();

        // The download still runs and the version page opens. The failure shows as the failed tip
        // with the retry button visible, and the downloading flag is cleared.
        Wait.until("the version page", () -> top(settings) instanceof VersionFragment);
        VersionFragment version = (VersionFragment) top(settings);
        TextView tips = (TextView) version.getView().findViewById(R.id.frag_version_tip);
        Wait.until("the update to fail", () -> app.getString(R.string.ding_update_failed_tips).equals(tips.getText().toString()));
        assertEquals(View.VISIBLE, version.getView().findViewById(R.id.version_btn_retry).getVisibility());
        assertFalse(version.isDownloading());
        // Drains every service the app started from Robolectric's queue. None of them may be
        // DfuService, so a file whose MD5 differs is never handed to DFU.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(DfuService.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    /**
     * Returns null when no toast has been shown yet. Callers therefore put the expected string on
     * the left of equals.
     */
    private String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.ding_toast_tips)).getText().toString();
    }
}
