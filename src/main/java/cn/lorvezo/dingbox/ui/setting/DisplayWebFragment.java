/*
 * Shows one web page chosen by the page_flag argument: FAQ, feedback, dosing guide or medication
 * history. initData picks the title and URL, appending the box address without colons for the
 * guide and history pages, and loads it with the user token sent as a Token header. A chrome
 * client drives the progress bar and, when loading reaches 100% with no network, swaps the web
 * view for a failure layout that reloads when tapped. The back button finishes the activity for
 * the guide and history pages and pops the back stack for the others. goBackInWeb lets a host step
 * back through web history first.
 */
package cn.lorvezo.dingbox.ui.setting;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.common.LocalConfig;
import cn.lorvezo.dingbox.config.DingBoxConfig;
import cn.lorvezo.dingbox.data.bean.BoxInfo;
import cn.lorvezo.dingbox.data.db.BoxDBController;
import cn.lorvezo.dingbox.ui.base.BaseFragment;
import cn.lorvezo.dingbox.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 设置-FAQ、服用指导、服药历史页面
 */
public class DisplayWebFragment extends BaseFragment {

    private ImageView backButton;
    private TextView titleView;
    WebView webView;
    ProgressBar progressBar;
    View failLayout;
    private String url;
    private BoxInfo boxInfo;
    /**
     * Starts as an empty string so the equals checks in the back handler cannot hit null before
     * initData runs.
     */
    String pageFlag = "";


    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guide and history pages are treated as the whole activity, so back closes it;
                // FAQ and feedback are back-stack entries.
                if (pageFlag.equals("guide") || pageFlag.equals("med_record_history")) {
                    getActivity().finish();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
        failLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                failLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                // Reload keeps the same URL; the Token header is not passed again here.
                webView.reload();
            }
        });
    }

    /**
     * newInstance constructor for creating fragment with arguments
     */
    public static DisplayWebFragment newInstance(String page_flag) {
        DisplayWebFragment fragment = new DisplayWebFragment();
        Bundle args = new Bundle();
        args.putString("page_flag", page_flag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_web;
    }

    @Override
    public void initViews(View contentView) {
        backButton = (ImageView) contentView.findViewById(R.id.iv_back);
        titleView = (TextView) contentView.findViewById(R.id.tv_title);
        webView = (WebView) contentView.findViewById(R.id.frag_web_webview);
        progressBar = (ProgressBar) contentView.findViewById(R.id.frag_web_progress);
        failLayout = contentView.findViewById(R.id.frag_web_fail_layout);

        bindListeners();

        webView.getSettings().setJavaScriptEnabled(true);
        // Turns off caching so each visit fetches the current page from the server.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps link clicks inside this web view instead of handing them to another app.
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    // The callback can arrive after the fragment is detached, and the network
                    // check needs an activity.
                    if (getActivity() == null)
                        return;
                    // Completion with no network is treated as a failed load; with a network,
                    // whatever loaded stays visible.
                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        webView.setVisibility(View.GONE);
                        failLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Shows the bar again when a new load starts after an earlier one hid it.
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
            }
        });
    }

    @Override
    @SuppressLint("JavascriptInterface")
    public void initData() {
        boxInfo = BoxDBController.getInstance().getBoxInfo();
        // An unknown or missing flag matches no branch, so the title stays empty and url keeps its
        // previous value.
        pageFlag = getArguments().getString("page_flag", "");

        String name = "";
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Token", LocalConfig.getStringConfig(getActivity(), "token_user"));
        if (pageFlag.equals("faq")) {
            name = getString(R.string.ding_faq);
            url = DingBoxConfig.faqUrl;
        } else if (pageFlag.equals("feedback")) {
            name = getString(R.string.ding_feedback);
            url = DingBoxConfig.feedbackUrl;
        } else if (pageFlag.equals("guide")) {
            name = getString(R.string.ding_guide);
            // The colons are stripped from the box address, so AA:BB:CC becomes AABBCC before it
            // is appended to the base URL.
            String hwId = boxInfo.getBoxAddress().replaceAll(":", "");
            url = DingBoxConfig.suggestionUrl + hwId;
        } else if (pageFlag.equals("med_record_history")) {
            name = getString(R.string.ding_history);
            String hwId = boxInfo.getBoxAddress().replaceAll(":", "");
            url = DingBoxConfig.planUrl + hwId;
        }
        titleView.setText(name);
        webView.loadUrl(url, extraHeaders);
    }

    /**
     * Returns true only when it used a history step, so the caller knows whether to handle back
     * itself.
     */
    public boolean goBackInWeb() {
        boolean flag = false;
        if (webView.canGoBack()) {
            flag = true;
            webView.goBack();
        }
        return flag;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            // Stops loading before destroy, then clears the field so later null checks skip the
            // released view.
            webView.stopLoading();
            webView.destroy();
            webView.removeAllViews();
            webView = null;
        }
    }
}
