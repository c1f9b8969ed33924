package com.evrodor.dingbox.dingbox.usercenter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.evrodor.dingbox.DingSyncService;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.netbase.retrofit.BaseRetrofitFactory;
import com.evrodor.dingbox.config.DingBoxConfig;
import com.evrodor.dingbox.dingbox.box.BoxBindFragment;
import com.evrodor.dingbox.dingbox.box.SearchBindActivity;
import com.evrodor.dingbox.dingbox.home.ui.HomeActivity;
import com.evrodor.dingbox.dingbox.usercenter.ui.activity.UserCenterActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import standin.box.StandInBox;
import testing.BoxTest;
import testing.Wait;

/**
 * Base of the user-centre tests: the user on the box home, who taps the user button. Also what
 * the tests need around it: the status bar's sync service reachable by bindService, a box bound
 * through the app's own search-and-bind screens, the text of the last toast, and the app of
 * another user (the module's own API interfaces, sent with that user's token).
 */
public abstract class UserCentreBase extends BoxTest {

    protected HomeActivity home;

    /** Signs the user in behind the licence check and opens the box home. */
    protected HomeActivity home(String mobile) {
        home = enterBoxHome(mobile);
        bindable(DingSyncService.class);
        return home;
    }

    /** Home -> the user button -> the user centre. */
    protected UserCenterActivity userCentre() {
        Wait.idle(600);
        home.findViewById(R.id.btn_user).performClick();
        UserCenterActivity centre = openNext();
        Wait.idle(600);     // the centre ignores taps within 500 ms of the last one
        return centre;
    }

    /** Binds a stand-in box as the user does: home -> box icon -> search tips -> search -> bind. */
    protected StandInBox bindBox() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        StandInBox box = new StandInBox().powerOn();
        home.findViewById(R.id.ding_box).performClick();
        final SearchBindActivity search = openNext();
        View tips = page(search).getView();
        tips.findViewById(R.id.ding_fragment_firstsearchtips_layout_ok).performClick();
        tips.findViewById(R.id.tv_next).performClick();
        Wait.until("the scan", () -> boxService.getBleManager().isScanningDevices());
        box.advertise();
        Wait.until("the bind page", () -> page(search) instanceof BoxBindFragment);
        Wait.until("the bind to succeed", () ->
                page(search).getView().findViewById(R.id.frag_box_bind_success_layout).getVisibility() == View.VISIBLE);
        page(search).getView().findViewById(R.id.forceupdate_btn_retry).performClick();
        home = open(next());
        return box;
    }

    private static Fragment page(SearchBindActivity search) {
        return search.getSupportFragmentManager().findFragmentById(R.id.ding_searchbindactivity_framelayout);
    }

    /**
     * The user taps into a text field and types. (Robolectric's activity keeps its own record of
     * the focused view, which the app reads to hide the keyboard: it is given the window's.)
     */
    protected static void type(Activity activity, int id, String text) {
        TextView field = (TextView) activity.findViewById(id);
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
        field.setText(text);
    }

    /** The text of the last toast the app showed (the module's toasts carry their own view). */
    protected static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.ding_toast_tips)).getText().toString();
    }

    /** The box API as the app of another user calls it: the module's own interface, with that user's token. */
    protected <T> T appOf(final String token, Class<T> api) {
        return new BaseRetrofitFactory() {
            @Override
            protected OkHttpClient getClient() {
                return new OkHttpClient.Builder().addInterceptor(chain ->
                        chain.proceed(chain.request().newBuilder().header("Token", token).build())).build();
            }

            @Override
            protected String getHost() {
                return DingBoxConfig.HOST;
            }
        }.create().create(api);
    }
}
