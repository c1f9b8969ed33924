/*
 * Shows one of several web pages in a WebView under a title bar, chosen by the page-flag argument.
 * The static factories store the flag and any extra id or ResFamily in the arguments. initViews
 * finds the views and installs the WebView and Chrome clients. initData uses those views to build
 * the URL for the flag and load it with the user's token header. The clients switch between
 * progress bar, page and error view as loading proceeds, turn tel: links into a call prompt and
 * keep in-page links inside the WebView. back lets the host step through web history first.
 */
package com.evrodor.dingbox.dingbox.setting;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.dingboxdb.BoxDBController;
import com.evrodor.dingbox.base.uibase.dialog.DingAlertDialog;
import com.evrodor.dingbox.base.uibase.fragment.BaseDialogFragment;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.config.DingBoxConfig;
import com.evrodor.dingbox.dingbox.net.bean.ResFamily;
import com.evrodor.dingbox.dingbox.usercenter.familyrecord.ui.activity.FamilyRecordListActivity;
import com.evrodor.dingbox.dingbox.usercenter.familyrecord.ui.fragment.FamilyRecordFamilySettingFragment;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;

import java.util.HashMap;
import java.util.Map;

public class DisplayWebFragment extends BaseFragment {

    private static final String TAG = "DisplayWebFragment";

    /**
     * Argument key for one of the page constants below, which initData matches to pick the title
     * and URL.
     */
    public static final String PAGE_FLAG = "page_flag";
    public static final String FAQ_PAGE = "faq";
    public static final String FEEDBACK_PAGE = "feedback";
    public static final String MED_RECORD_HISTORY = "med_record_history";
    public static final String MED_DETAILS = "med_details";
    public static final String RECORD_DETAILS = "record_details";
    public static final String SIM = "sim";
    public static final String GUIDE_PAGE = "guide";
    public static final String MEDICINE_ID = "medicineId";
    public static final String PATIENT_ID = "patientId";
    public static final String PATIENT_NAME = "patientName";
    public static final String RES_FAMILY = "resFamily";

    private ImageView mBack;
    private TextView mTitle, mTitleLeft;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private View mNetworkErrorView;


    /**
     * Starts as an empty string, so the flag checks in shouldOverrideUrlLoading work even before
     * initData has read the arguments.
     */
    private String mFlag = "";
    private String mUrl;
    private BoxInfo mBoxInfo;

    /**
     * For pages that need only their flag; MED_DETAILS and RECORD_DETAILS need the extra arguments
     * set by the factories below.
     */
    public static DisplayWebFragment newInstance(String param) {
        DisplayWebFragment fragment = new DisplayWebFragment();
        Bundle args = new Bundle();
        args.putString(DisplayWebFragment.PAGE_FLAG, param);
        fragment.setArguments(args);
        return fragment;
    }

    public static DisplayWebFragment showMedDetails(int medicineId) {
        DisplayWebFragment fragment = new DisplayWebFragment();
        Bundle args = new Bundle();
        args.putString(DisplayWebFragment.PAGE_FLAG, DisplayWebFragment.MED_DETAILS);
        args.putInt(DisplayWebFragment.MEDICINE_ID, medicineId);
        fragment.setArguments(args);
        return fragment;
    }

    public static DisplayWebFragment showRecordDetails(ResFamily resFamily) {
        DisplayWebFragment fragment = new DisplayWebFragment();
        Bundle args = new Bundle();
        args.putString(DisplayWebFragment.PAGE_FLAG, DisplayWebFragment.RECORD_DETAILS);
        args.putSerializable(DisplayWebFragment.RES_FAMILY, resFamily);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutID() {
        return R.layout.ding_fragment_web;
    }

    /**
     * Each branch sets the title and mUrl for one flag, and an unmatched flag leaves the title
     * empty. FAQ, SIM and GUIDE read the default box record, so one must exist. RECORD_DETAILS
     * needs a ResFamily argument and a FamilyRecordListActivity host.
     */
    @SuppressLint("JavascriptInterface")
    @Override
    public void initData() {
        mBoxInfo = BoxDBController.getInstance(getActivity()).getDefaultDBBoxData();
        mFlag = getArguments().getString(DisplayWebFragment.PAGE_FLAG, "");
        Map<String, String> additionalHttpHeaders = new HashMap<>();
        // Only this first request carries the Token header; links later loaded through
        // shouldOverrideUrlLoading go without it.
        additionalHttpHeaders.put("Token", UserInfoUtil.getToken());

        String title = "";
        if (mFlag.equals(DisplayWebFragment.FAQ_PAGE)) {
            title = getString(R.string.ding_usercenter_help);
            // Colons are removed from the box address before it is appended, e.g.
            // AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
            String formatBoxAddress = mBoxInfo.getBoxAddress().replaceAll(":", "");
            mUrl = DingBoxConfig.WEB_FAQ_URL + formatBoxAddress;
        } else if (mFlag.equals(DisplayWebFragment.FEEDBACK_PAGE)) {
            title = getString(R.string.ding_feedback);
            mUrl = DingBoxConfig.WEB_FEEDBACK_URL;
        } else if (mFlag.equals(DisplayWebFragment.MED_RECORD_HISTORY)) {
            title = getString(R.string.ding_history);
            mUrl = DingBoxConfig.WEB_HISTORY_URL;
        } else if (mFlag.equals(DisplayWebFragment.MED_DETAILS)) {
            title = getString(R.string.ding_med_details);
            // A missing id defaults to 0 and is still appended to the URL.
            int medicineId = getArguments().getInt(DisplayWebFragment.MEDICINE_ID, 0);
            mUrl = DingBoxConfig.WEB_MED_DETAIL_URL + medicineId;
        } else if (mFlag.equals(DisplayWebFragment.RECORD_DETAILS)) {
            final ResFamily resFamily = (ResFamily) getArguments().getSerializable(DisplayWebFragment.RES_FAMILY);
            title = getString(R.string.ding_record_details_title, resFamily.getProfileName());
            // Only this page shows the right-hand title button, which swaps in the family settings
            // screen for the same ResFamily.
            mTitleLeft.setText(R.string.ding_record_details_set);
            mTitleLeft.setVisibility(View.VISIBLE);
            mTitleLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FamilyRecordFamilySettingFragment fragment = new FamilyRecordFamilySettingFragment();
                    fragment.setData(resFamily);
                    ((FamilyRecordListActivity) getActivity()).replaceFragment(fragment);
                }
            });
            mUrl = DingBoxConfig.WEB_RECORD_DETAIL_URL + resFamily.getMemberUserId();
        } else if(mFlag.equals(SIM)){
            title = getString(R.string.ding_webview_title_sim);
            String formatBoxAddress = mBoxInfo.getBoxAddress().replaceAll(":", "");
            mUrl = DingBoxConfig.WEB_SIM_URL + formatBoxAddress;
        } else if (mFlag.equals(GUIDE_PAGE)) {
            title = getString(R.string.ding_webview_title_guide);
            // Unlike FAQ and SIM, the guide page appends getSimpleBoxAddress as returned.
            mUrl = DingBoxConfig.WEB_GUIDE_URL + mBoxInfo.getSimpleBoxAddress();
        }
        mTitle.setText(title);
        // The assembled URL passes through DingBoxConfig.routeUrl before loading.
        mWebView.loadUrl(DingBoxConfig.routeUrl(mUrl), additionalHttpHeaders);
    }

    @Override
    public void initViews(View rootView) {
        mBack = (ImageView) rootView.findViewById(R.id.iv_back);
        mTitle = (TextView) rootView.findViewById(R.id.tv_title);
        mTitleLeft = (TextView) rootView.findViewById(R.id.tv_next);
        mTitleLeft.setVisibility(View.GONE);
        mWebView = (WebView) rootView.findViewById(R.id.frag_web_webview);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.frag_web_progress);
        mNetworkErrorView = rootView.findViewById(R.id.frag_web_fail_layout);
        setClickListener();
        // Pages run with JavaScript on, and LOAD_NO_CACHE makes each load come from the network
        // rather than the cache.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
                // onReceivedError may have shown the error view during this load, so the page is
                // shown only when it did not. The null check covers callbacks that arrive after
                // onDestroyView cleared the field.
                if (mNetworkErrorView.getVisibility() != View.VISIBLE) {
                    if (mWebView != null)
                        mWebView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each new load hides the page and any earlier error view until the load finishes
                // or fails.
                mProgressBar.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                mNetworkErrorView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // The error view stays up until the user taps it, which reloads the page.
                if (mWebView != null) {
                    mWebView.setVisibility(View.GONE);
                    mNetworkErrorView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                //拨打电话处理
                if (url.startsWith("tel:") && url.split(":").length == 2) {
                    // Only a tel: URL with exactly one colon comes here. The number after the
                    // colon is shown in a confirmation dialog, and confirming starts ACTION_CALL
                    // in a new task. Cancelling does nothing in this listener.
                    DingAlertDialog.newInstance(true, url.split(":")[1], getString(R.string.ding_cancel), "呼叫", new DingAlertDialog.DialogListener() {
                        @Override
                        public void onCancleClick(BaseDialogFragment baseDialogFragment) {

                        }

                        @Override
                        public void onOKClick(BaseDialogFragment baseDialogFragment) {
                            baseDialogFragment.finalDismiss();

                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }).finalShow(getActivity().getSupportFragmentManager());
                } else {
                    //在页面链接跳转处理
                    if (mFlag.equals(SIM) && getActivity() != null){
                        // In SIM mode the title follows the link: a URL containing /sim/charge
                        // shows the buy title, and any other link restores the SIM title.
                        if (url.contains("/sim/charge")){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTitle.setText(getString(R.string.ding_webview_title_sim_buy));
                                }
                            });
                        }else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTitle.setText(getString(R.string.ding_webview_title_sim));
                                }
                            });
                        }
                    }
                    // Loading the URL here and returning true keeps navigation inside this WebView
                    // instead of handing it to another app.
                    view.loadUrl(url);
                }
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar is hidden without setting its value; any lower value only updates
                // the progress.
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.setProgress(newProgress);
                }
            }
        });
    }

    /**
     * This screen ignores the connectivity and Bluetooth state changes reported by the base
     * fragment.
     */
    @Override
    public void showDeviceNoConnect() {

    }

    @Override
    public void showNetConnected() {

    }

    @Override
    public void showNetNoConnect() {

    }

    @Override
    public void showBTOpen() {

    }

    @Override
    public void showBTNotOpen() {

    }

    private void setClickListener() {

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // Tapping the error view retries the current page.
        mNetworkErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.reload();
            }
        });
    }

    /**
     * Steps back in the WebView history and returns true when an earlier page exists; false means
     * this WebView has nothing to go back to.
     */
    public boolean back() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops loading, destroys the WebView and nulls the field, so callbacks that check it skip
        // their work.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView.removeAllViews();
            mWebView = null;
        }
    }

}
