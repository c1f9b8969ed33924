/*
 * Drives the QR code path from the search tips. openScanner grants permissions, opens the tips,
 * clicks OK and returns the activity the search screen started for a result. Each test opens
 * DeviceCaptureActivity with that intent and calls handleResult with a zxing Result from decoded.
 * It then hands the capture's result to the search activity with receiveResult, as the framework
 * would. A "MAC:…;SN:…" code leads to binding that box among two advertising; other text brings a
 * refusal dialog whose cancel leaves the tips in place.
 */
package com.evrodor.dingbox.dingbox.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.dingbox.box.BoxBindFragment;
import com.evrodor.dingbox.dingbox.box.HomeSearchBoxTipsFragment;
import com.evrodor.dingbox.dingbox.box.SearchBindTest;
import com.evrodor.dingbox.dingbox.box.SearchBoxFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.box.StandInBox;
import testing.Wait;

/**
 * Job: scan the box's QR code from the search tips (DeviceCaptureActivity). The camera is a
 * device: the test hands the decoded text to the scanner's result handler.
 */
public class ScanCodeTest extends SearchBindTest {

    private ShadowActivity.IntentForResult openScanner() {
        grantPermissions();
        openTips("13800000001");
        current().getView().findViewById(R.id.ding_fragment_firstsearchtips_layout_ok).performClick();
        current().getView().findViewById(R.id.ding_fragment_firstsearchtips_layout_ok).performClick();
        return shadowOf(search).getNextStartedActivityForResult();
    }

    private static Result decoded(String text) {
        // Only the text and the QR_CODE format are filled; raw bytes and result points are null.
        return new Result(text, null, null, BarcodeFormat.QR_CODE);
    }

    @Test
    public void theScannedBoxIsTheOneSearchedForAndBound() {
        ShadowActivity.IntentForResult scan = openScanner();
        StandInBox other = new StandInBox().powerOn();
        // Its MAC with colons removed, C0FFEE000002, is the one in the scanned code.
        StandInBox scanned = new StandInBox("C0:FF:EE:00:00:02", "DingBox_0002").powerOn();
        DeviceCaptureActivity capture = open(scan.intent);
        capture.handleResult(decoded("MAC:C0FFEE000002;SN:DB0002"));
        // A code in the expected form finishes the capture screen straight away.
        assertTrue(capture.isFinishing());

        shadowOf(search).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        Wait.until("the search page", () -> current() instanceof SearchBoxFragment);
        assertEquals(app.getString(R.string.ding_binding_tips),
                ((TextView) current().getView().findViewById(R.id.add_box_tv_tips1)).getText().toString());
        // Both boxes advertise, and only the one named by the code may be bound.
        advertise(other, scanned);
        Wait.until("the bind page", () -> current() instanceof BoxBindFragment);
        Wait.until("the bind to succeed", () -> shows(R.id.frag_box_bind_success_layout));
        assertTrue(scanned.isBound());
        assertFalse(other.isBound());
    }

    @Test
    public void aCodeOfAnotherFormIsRefused() {
        ShadowActivity.IntentForResult scan = openScanner();
        DeviceCaptureActivity capture = open(scan.intent);
        capture.handleResult(decoded("https://shop.example/item?id=42"));
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        // An unrecognised code keeps the capture screen open while the dialog shows.
        assertFalse(capture.isFinishing());

        refused.findViewById(R.id.ding_dialog_barcode_btn_cancel).performClick();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        shadowOf(search).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        Wait.idle(200);
        // After the cancelled scan the tips fragment is still current.
        assertTrue(current() instanceof HomeSearchBoxTipsFragment);
    }
}
