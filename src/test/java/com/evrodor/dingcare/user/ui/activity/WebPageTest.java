package com.evrodor.dingcare.user.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.evrodor.dingcare.HostTest;
import com.evrodor.dingcare.R;
import com.evrodor.dingcare.utils.Url;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

import cn.lorvezo.mydoctor.base.config.BaseConfig;

/** The web pages: the terms from the register screen, about from the account page; AboutActivity. */
public class WebPageTest extends HostTest {

    /** The page the screen's WebView loads: the app's own address, routed to the stand-in, which serves it. */
    private static String loaded(LoadWebViewActivity page, String url) throws Exception {
        // Robolectric's WebView shadow records the last URL passed to loadUrl, which is the
        // address after routing.
        String routed = shadowOf((WebView) page.findViewById(R.id.load_webview)).getLastLoadedUrl();
        assertEquals(BaseConfig.routeUrl(url), routed);
        HttpURLConnection c = (HttpURLConnection) new URL(routed).openConnection();
        assertEquals(200, c.getResponseCode());
        // The title is returned rather than the page body, so each caller compares it with its own
        // string resource.
        return ((TextView) page.findViewById(R.id.tool_bar_title)).getText().toString();
    }

    @Test
    public void theTermsOpenFromTheRegisterScreen() throws Exception {
        LoginRegisterActivity welcome = start();
        tap(welcome, R.id.register_btn);
        RegisterActivity register = openNext();
        // The agreement link sits in the auth-code page hosted by RegisterActivity, not in the
        // activity's own layout.
        tap(page(register, com.evrodor.dingcare.user.ui.fragment.RegisterAuthCodeFragment.class), R.id.user_agree_tv);
        assertEquals(app.getString(R.string.registrule), loaded(openNext(), Url.REGISTER_ATTENTION));
    }

    @Test
    public void aboutOpensFromTheAccountPage() throws Exception {
        UserInfoActivity account = openAccountPage("13800000007");
        tap(account, R.id.ding_care_user_info_about);
        assertEquals(app.getString(R.string.user_info_about), loaded(openNext(), Url.ABOUT_US));
    }
}
