package com.evrodor.dingbox.outInterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.dingbox.upgrade.DfuService;
import com.evrodor.dingbox.outInterface.outhelper.BoxHelper;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import no.nordicsemi.android.dfu.DfuBaseService;
import standin.box.StandInBox;
import testing.Wait;

/** Job: update() (BoxHelper -> DingUpdateActivity / DingUpdateFragment -> download -> DFU). */
public class SdkUpdateTest extends SdkTest {

    /**
     * Fixed bytes served as the firmware, so the file handed to DFU can be compared with them byte
     * for byte.
     */
    private static final byte[] FIRMWARE = "firmware 1.2 for the stand-in box".getBytes();

    @Test
    public void updateDownloadsTheFirmwareAndHandsItToDfu() throws Exception {
        behindInit("13800000001");
        bindBox();
        // Offered before initBehindTheCheck, so version 12 is already on the server when the SDK
        // looks for it.
        server.setFirmware(12, FIRMWARE, false);
        initBehindTheCheck();

        director.update(callback);
        DingUpdateActivity screen = openNext();
        // A one-element array lets the lambda keep the intent it polled, since a lambda can only
        // capture effectively final locals.
        final Intent[] started = new Intent[1];
        // getNextStartedService takes each started service off the queue, so the wait keeps
        // polling and passes over any other service until a DfuService intent comes up.
        Wait.until("the DFU service to start", () -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(DfuService.class.getName()));
        Intent dfu = started[0];
        assertEquals(StandInBox.DEFAULT_MAC, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The path extra must name a file holding exactly the served bytes, which shows the
        // download wrote the firmware unchanged.
        assertArrayEquals(FIRMWARE, Files.readAllBytes(new File(dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH)).toPath()));
        assertTrue(((DingUpdateFragment) page(screen)).isDownloading());

        // the DFU service reports its end through the library's progress broadcast
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS)));
        // The callback adds each result to results; the wait ends once the update's "update 1000"
        // entry is there.
        Wait.until("the update result", () -> results.contains("update 1000"));
        assertTrue(BoxHelper.isLasted());
        assertTrue(screen.isFinishing());
    }

    /**
     * The dingboxdb package is instrumented so that Robolectric can apply BoxGoneAfterReads to
     * BoxDBController, which is an app class.
     */
    @Test
    @Config(shadows = BoxGoneAfterReads.class, instrumentedPackages = "com.evrodor.dingbox.base.database.dingboxdb")
    public void updateReportsItsOwnResultWhenTheBoxIsGoneBeforeItConnects() {
        behindInit("13800000001");
        bindBox();
        server.setFirmware(12, FIRMWARE, false);
        initBehindTheCheck();
        // Clears the entries left by setup, so the assertion below sees only what update reports.
        results.clear();

        BoxGoneAfterReads.readsLeft = 2;    // the director's check and the cached version; not the connect
        director.update(callback);
        Wait.until("the update result", () -> !results.isEmpty());
        // Exactly one entry: the job reports its result once, as "update 1005".
        assertEquals(Collections.singletonList("update 1005"), results);
    }

    /** The stored box, read as gone once a given number of reads have passed. */
    @Implements(BoxDBController.class)
    public static class BoxGoneAfterReads {
        /**
         * Static, so every shadowed controller shares one count; at Integer.MAX_VALUE the real box
         * is returned for all practical reads.
         */
        static int readsLeft = Integer.MAX_VALUE;
        @RealObject private BoxDBController real;

        @Implementation
        protected BoxInfo getDefaultDBBoxData() {
            // Post-decrement: with readsLeft at 2, the first read sees 2 and the second sees 1, so
            // both get the real box; the third sees 0 and gets null, as does every read after it.
            return readsLeft-- > 0 ? reflector(Stored.class, real).getDefaultDBBoxData() : null;
        }

        @ForType(BoxDBController.class)
        interface Stored {
            @Direct
            BoxInfo getDefaultDBBoxData();
        }
    }
}
