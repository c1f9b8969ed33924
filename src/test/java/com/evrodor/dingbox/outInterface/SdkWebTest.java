/*
 * Checks that webViewJump opens DingWebViewActivity with each type's title, the routed URL and the
 * user's token sent as the "Token" header. With Bluetooth off and no box bound, the guide is
 * refused through the callback and no activity starts.
 */
package com.evrodor.dingbox.outInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrodor.dingbox.DingBoxDirector;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.config.DingBoxConfig;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;

import org.junit.Test;

import java.util.Collections;

/** Job: webViewJump(type) -> DingWebViewActivity -> DisplayWebFragment. */
public class SdkWebTest extends SdkTest {

    /**
     * Compares the title view, the last URL the shadow WebView loaded (routed through
     * DingBoxConfig.routeUrl) and the Token header with UserInfoUtil's token.
     */
    private void assertOpens(int type, String title, String url) {
        director.webViewJump(type, callback);
        DingWebViewActivity screen = openNext();
        assertEquals(title, ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        WebView web = (WebView) screen.findViewById(R.id.frag_web_webview);
        assertEquals(DingBoxConfig.routeUrl(url), shadowOf(web).getLastLoadedUrl());
        assertEquals(UserInfoUtil.getToken(), shadowOf(web).getLastAdditionalHttpHeaders().get("Token"));
    }

    @Test
    public void eachTypeOpensItsPage() {
        behindInit("13800000001");
        bindBox();
        assertOpens(DingBoxDirector.WEB_TYPE_GUIDE, app.getString(R.string.ding_webview_title_guide),
                DingBoxConfig.WEB_GUIDE_URL + HWID);
        assertOpens(DingBoxDirector.WEB_TYPE_RECORD_HISTORY, app.getString(R.string.ding_history),
                DingBoxConfig.WEB_HISTORY_URL);
    }

    @Test
    public void withBluetoothOffAndNoBoxBoundTheGuideIsRefused() {
        behindInit("13800000001");
        // No bindBox in this test, so Bluetooth off and no box bound both hold.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        director.webViewJump(DingBoxDirector.WEB_TYPE_GUIDE, callback);
        assertEquals(Collections.singletonList("webViewJump 1005"), results);
        // Null means no activity was started, so nothing opened after the refusal.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
