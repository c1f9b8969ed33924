package com.evrodor.dingbox.outInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.dingbox.net.bean.ResBindBox;

import org.junit.Test;

import standin.box.StandInBox;
import testing.Wait;

/** Jobs: bind() through the QR screens, unBind(). */
public class SdkBindTest extends SdkTest {

    @Test
    public void bindScansTheBoxCodeAndBindsTheBox() {
        behindInit("13800000001");
        assertFalse(director.hasBindBox());
        StandInBox box = bindBox();
        assertTrue(box.isBound());
        assertTrue(director.hasBindBox());
        // The token the box keeps after binding must match the one stored locally for HWID, so
        // both sides hold the same binding.
        assertEquals(box.getBoundBoxToken(), BoxDBController.getInstance(app).getBindBoxDeviceByHwid(HWID).getMboxToken());
    }

    @Test
    public void unBindFreesTheBoxOnTheBoxAndTheServer() {
        behindInit("13800000001");
        StandInBox box = bindBox();
        director.unBind(callback);
        Wait.until("the unbind result", () -> results.contains("unBind 1000"));
        assertFalse(box.isBound());
        assertFalse(director.hasBindBox());
    }

    @Test
    public void unBindOfABoxOutOfReachKeepsTheUsersOtherBox() {
        behindInit("13800000001");
        StandInBox box = bindBox();
        ResBindBox other = new ResBindBox();
        other.setHwid("C0FFEE000002");
        other.setHwProdId("1_27_1");
        other.setMboxToken(server.bindBox("C0FFEE000002", userId));
        BoxDBController.getInstance(app).inertDevice(other);
        // Dropping the connection and waiting until the service sees it makes unBind run with the
        // bound box out of reach; it still answers 1000 and removes only the HWID record.
        box.dropConnection();
        Wait.until("the box out of reach", () -> !boxService.isConnectted());
        director.unBind(callback);
        Wait.until("the unbind result", () -> results.contains("unBind 1000"));
        assertNull(BoxDBController.getInstance(app).getBindBoxDeviceByHwid(HWID));
        assertNotNull(BoxDBController.getInstance(app).getBindBoxDeviceByHwid("C0FFEE000002"));
    }

    @Test
    public void aScannedCodeOfABoxNotFoundEndsOnTheRetryPage() {
        behindInit("13800000001");
        // The scanned code names C0FFEE000009 while the only advertising box is C0FFEE000001, so
        // the search finds no match and the QR screen ends on the status page's retry view.
        StandInBox box = new StandInBox().powerOn();     // advertises as C0:FF:EE:00:00:01
        director.bind(callback);
        DingQRCodeActivity qr = openNext();
        scan(qr, "MAC:C0FFEE000009;SN:0009");
        Wait.until("the scan", () -> boxService.getBleManager().isScanningDevices());
        box.advertise();
        Wait.until("the retry page", () -> page(qr) instanceof DingCheckBoxStatusFragment
                && page(qr).getView().findViewById(R.id.layout_search_failure).getVisibility() == View.VISIBLE);
        View status = page(qr).getView();
        assertEquals(View.VISIBLE, status.findViewById(R.id.layout_exception).getVisibility());
        assertEquals(app.getString(R.string.ding_check_retry_title),
                ((TextView) status.findViewById(R.id.tv_exception)).getText().toString());
        assertFalse(box.isBound());
    }
}
