/*
 * Opens a screen holding DisplayWebFragment. The int passed to launch becomes a string page type
 * in the intent, and initViews hands that type to the fragment.
 */
package com.evrodor.dingbox.outInterface;

import android.content.Intent;

import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.dingbox.setting.DisplayWebFragment;

/**
 * @描述 webview页面
 */
public class DingWebViewActivity extends BaseActivity {

    public static final String TYPE = "type";
    private static final String GUIDE_PAGE = "guide";
    private static final String MED_RECORD_HISTORY = "med_record_history";

    /**
     * 1 maps to "guide" and 2 to "med_record_history"; any other value starts nothing. The
     * activity is started from the application context, so NEW_TASK is required.
     */
    public static void launch(int type) {
        Intent intent = new Intent(DingApplication.getInstance(), DingWebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (type == 1) {
            intent.putExtra(TYPE, GUIDE_PAGE);
            DingApplication.getInstance().startActivity(intent);
        } else if (type == 2) {
            intent.putExtra(TYPE, MED_RECORD_HISTORY);
            DingApplication.getInstance().startActivity(intent);
        }
    }

    @Override
    public int getContentLayoutID() {
        return R.layout.ding_activity_webview;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initViews() {
        // A missing extra yields null, which is passed unchanged to
        // DisplayWebFragment.newInstance.
        String type = getIntent().getStringExtra(TYPE);
        placeFirstFragment(R.id.fragment_container, DisplayWebFragment.newInstance(type));
    }
}
