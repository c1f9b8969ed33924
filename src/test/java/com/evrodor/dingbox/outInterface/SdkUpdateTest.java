package com.evrodor.dingbox.outInterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrodor.dingbox.dingbox.upgrade.DfuService;
import com.evrodor.dingbox.outInterface.outhelper.BoxHelper;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import no.nordicsemi.android.dfu.DfuBaseService;
import standin.box.StandInBox;
import testing.Wait;

/** Job: update() (BoxHelper -> DingUpdateActivity / DingUpdateFragment -> download -> DFU). */
public class SdkUpdateTest extends SdkTest {

    private static final byte[] FIRMWARE = "firmware 1.2 for the stand-in box".getBytes();

    @Test
    public void updateDownloadsTheFirmwareAndHandsItToDfu() throws Exception {
        behindInit("13800000001");
        bindBox();
        server.setFirmware(12, FIRMWARE, false);
        initBehindTheCheck();

        director.update(callback);
        DingUpdateActivity screen = openNext();
        final Intent[] started = new Intent[1];
        Wait.until("the DFU service to start", () -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(DfuService.class.getName()));
        Intent dfu = started[0];
        assertEquals(StandInBox.DEFAULT_MAC, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertArrayEquals(FIRMWARE, Files.readAllBytes(new File(dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH)).toPath()));
        assertTrue(((DingUpdateFragment) page(screen)).isDownloading());

        // the DFU service reports its end through the library's progress broadcast
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS)));
        Wait.until("the update result", () -> results.contains("update 1000"));
        assertTrue(BoxHelper.isLasted());
        assertTrue(screen.isFinishing());
    }
}
