package com.evrodor.dingbox.dingbox.box;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evrodor.dingbox.DingSyncService;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.dingbox.home.ui.HomeActivity;


import standin.box.StandInBox;
import testing.BoxTest;
import testing.Wait;

/**
 * Base of the search-and-bind tests: the user on the box home with no box, who taps the box icon
 * and comes to the search tips (SearchBindActivity).
 */
public abstract class SearchBindTest extends BoxTest {

    protected HomeActivity home;
    protected SearchBindActivity search;

    /** The permissions the box screens ask for, granted. */
    protected void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
    }

    /** Home (no box yet) -> box icon -> the search tips. */
    protected SearchBindActivity openTips(String mobile) {
        home = enterBoxHome(mobile);
        home.findViewById(R.id.ding_box).performClick();
        search = openNext();
        return search;
    }

    /** On the tips: OK to the second step, then "add a device", which starts the search. */
    protected void addDevice() {
        View tips = current().getView();
        tips.findViewById(R.id.ding_fragment_firstsearchtips_layout_ok).performClick();
        tips.findViewById(R.id.tv_next).performClick();
        Wait.until("the search page", () -> current() instanceof SearchBoxFragment);
    }

    /** Waits until the search scans, then lets the boxes advertise. */
    protected void advertise(StandInBox... boxes) {
        Wait.until("the scan", () -> boxService.getBleManager().isScanningDevices());
        for (StandInBox b : boxes) {
            b.advertise();
        }
    }

    /** The page on top in the search screen. */
    protected Fragment current() {
        return search.getSupportFragmentManager().findFragmentById(R.id.ding_searchbindactivity_framelayout);
    }

    protected boolean shows(int id) {
        View v = current().getView().findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }
}
