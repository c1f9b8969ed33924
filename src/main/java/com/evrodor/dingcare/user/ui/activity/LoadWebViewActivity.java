/*
 * Shows a web page in a WebView under a toolbar titled from the launch intent. launch puts the url
 * and the title into extras. initViews finds the views, then initData routes the url through
 * BaseConfig.routeUrl and loads it. initListeners ties the WebViewClient and the retry listener to
 * the status layout. The status becomes 0 when a load starts, 3 when a page finishes while
 * progress shows, and 1 on a load or SSL error.
 */
package com.evrodor.dingcare.user.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.lorvezo.mydoctor.base.activity.BaseToolbarActivity;
import cn.lorvezo.mydoctor.base.config.BaseConfig;
import cn.lorvezo.mydoctor.common.widgets.DoctorTextView;
import cn.lorvezo.mydoctor.common.widgets.NetStatusViewLayout;

import com.evrodor.dingcare.R;
import com.umeng.analytics.MobclickAgent;

public class LoadWebViewActivity extends BaseToolbarActivity {
    
    private static final String TAG = LoadWebViewActivity.class.getSimpleName();
    private WebView mWebView;
    private NetStatusViewLayout statusViewLayout;
    
    /**
     * Holds the routed url so that the retry listener reloads the same address.
     */
    private String url;
    /**
     * Set from the intent in onCreateCustomToolBar and compared in onResume and onPause to decide
     * whether to record analytics.
     */
    private String titleString;
    
    @Override
    public void initPageTurnListeners() {
        
    }
    
    /**
     * The keys "url_key" and "title_key" must match the ones read in initData and
     * onCreateCustomToolBar.
     */
    public static void launch(Context context, String title, String url) {
        final Intent intent = new Intent(context, LoadWebViewActivity.class);
        intent.putExtra("url_key", url);
        intent.putExtra("title_key", title);
        context.startActivity(intent);
    }
    
    @Override
    public void initData() {
        // Uses statusViewLayout and mWebView, so initViews must have run first; the raw extra is
        // routed before it is stored and loaded.
        url = BaseConfig.routeUrl(getIntent().getStringExtra("url_key"));
        statusViewLayout.setStatus(0);
        mWebView.loadUrl(url);
    }
    
    @Override
    public void initViews() {
        statusViewLayout = (NetStatusViewLayout) findViewById(R.id.status_layout);
        mWebView = (WebView) findViewById(R.id.load_webview);
        // JavaScript is enabled for the page, and LOAD_NO_CACHE makes each load ignore the cache.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }
    
    @Override
    public void initListeners() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The status changes only while the progress view still shows, and any other state
                // it is in is left as it is.
                if (statusViewLayout.isProgressShowing()) {
                    statusViewLayout.setStatus(3);
                    
                }
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // Setting status 1 gives the user the retry path, which resets the status to 0 and
                // reloads the url.
                statusViewLayout.setStatus(1);
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the url here and returning true keeps link navigation inside this
                // WebView instead of passing it to another app.
                view.loadUrl(url);
                return true;
            }
            
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handler cancels the load on a certificate error, and status 1 then
                // offers a retry.
                super.onReceivedSslError(view, handler, error);
                statusViewLayout.setStatus(1);
            }
        });
        
        statusViewLayout.setRefreshListener(new NetStatusViewLayout.RefreshListener() {
            @Override
            public void onRefreshNet() {
                statusViewLayout.setStatus(0);
                // Dropping the drawing cache before reloading clears the error page drawing left
                // from the failed attempt.
                mWebView.destroyDrawingCache();
                mWebView.loadUrl(url);
            }
        });
    }
    
    @Override
    public int setContentViewId() {
        return R.layout.activity_webview;
    }
    
    @Override
    public void onCreateCustomToolBar(Toolbar toolbar) {
        super.onCreateCustomToolBar(toolbar);
        titleString = getIntent().getStringExtra("title_key");
        toolbar.collapseActionView();
        getLayoutInflater().inflate(R.layout.base_button_toolbar, toolbar);
        final DoctorTextView mTitle = (DoctorTextView) toolbar.findViewById(R.id.tool_bar_title);
        mTitle.setText(titleString);
        toolbar.setNavigationIcon(R.drawable.selector_btn_back_grey);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish closes the screen directly and does not step back through the WebView's
                // history.
                finish();
            }
        });
        toolbar.setNavigationIcon(R.drawable.selector_btn_back_grey);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check, with the field cleared after teardown, keeps a destroyed WebView from
        // being used again; loading is stopped before destroy.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView.removeAllViews();
            mWebView = null;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking named "Questions" runs only when the title equals the customquestion
        // string, and onPause repeats the same test so that each start is paired with an end.
        if (titleString.equals(getString(R.string.customquestion))) {
            MobclickAgent.onPageStart("Questions");
            MobclickAgent.onResume(this);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if (titleString.equals(getString(R.string.customquestion))) {
            MobclickAgent.onPageEnd("Questions");
            MobclickAgent.onPause(this);
        }
    }
}
