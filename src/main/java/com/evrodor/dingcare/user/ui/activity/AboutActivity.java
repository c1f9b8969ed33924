/*
 * About screen built on BaseToolbarActivity: it supplies the activity_about layout, writes a fixed
 * version label into one text view, and fills the toolbar with a title and a back button. Its
 * page-turn, data and listener hooks are left empty.
 */
package com.evrodor.dingcare.user.ui.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import cn.lorvezo.mydoctor.base.activity.BaseToolbarActivity;
import cn.lorvezo.mydoctor.common.widgets.DoctorTextView;

import com.evrodor.dingcare.R;

public class AboutActivity extends BaseToolbarActivity {

    private TextView mText_version;

    @Override
    public void initPageTurnListeners() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void initViews() {

        // findViewById finds this view only once the activity_about layout is in place; the
        // version text is a literal, not read from the installed package.
        mText_version = (TextView) findViewById(R.id.ding_care_about_version_code);
        mText_version.setText("V2.0.0.1001");

    }

    @Override
    public void initListeners() {

    }

    @Override
    public int setContentViewId() {
        return R.layout.activity_about;
    }


    @Override
    public void onCreateCustomToolBar(Toolbar toolbar) {
        super.onCreateCustomToolBar(toolbar);
        toolbar.collapseActionView();
        // Inflating base_button_toolbar into the toolbar provides the tool_bar_title view that is
        // looked up on the next line.
        getLayoutInflater().inflate(R.layout.base_button_toolbar, toolbar);
        final DoctorTextView mTitle = (DoctorTextView) toolbar.findViewById(R.id.tool_bar_title);
        mTitle.setText(getString(R.string.user_info_about));
        // Back navigation goes through onBackPressed, so it behaves the same as the system back
        // key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setNavigationIcon(R.drawable.selector_btn_back_grey);
    }
}
