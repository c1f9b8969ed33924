/*
 * Shows a one-button confirmation dialog about a medicine reminder. launch passes the medicine
 * name and time as extras. onCreate closes immediately if either is missing or empty; otherwise it
 * fills a formatted message with both values highlighted in one color, and the button closes the
 * screen.
 */
package com.evrodor.dingbox.dingbox.home.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.evrodor.dingbox.R;

public class DialogActivity extends Activity {
    private static final String TAG = "DialogActivity";
    private static final String TAG_MED_NAME = "med_name";
    private static final String TAG_MED_TIME = "med_time";

    private TextView msg;
    private TextView okButton;

    /**
     * setFlags replaces every existing flag on the intent with the given value.
     */
    public static void launch(Context from, int flag, String medName, String medTime) {
        Intent intent = new Intent(from, DialogActivity.class);
        intent.setFlags(flag);
        intent.putExtra(TAG_MED_NAME, medName);
        intent.putExtra(TAG_MED_TIME, medTime);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ding_activity_confirm_dialog);

        String medName = "";
        String medTime = "";
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(TAG_MED_NAME)) {
                medName = intent.getStringExtra(TAG_MED_NAME);
            }
            if (intent.hasExtra(TAG_MED_TIME)) {
                medTime = intent.getStringExtra(TAG_MED_TIME);
            }
        }
        // Closing and returning here skips all view setup, so an empty name or time never reaches
        // the span arithmetic below.
        if (TextUtils.isEmpty(medName) || TextUtils.isEmpty(medTime)) {
            finish();
            return;
        }
        msg = (TextView) findViewById(R.id.ding_alertdialog_layout_msg);
        okButton = (TextView) findViewById(R.id.ding_alertdialog_layout_okbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The highlight offsets below only line up if the formatted message starts with medTime
        // and medName begins four characters after medTime ends.
        String msgStr = getString(R.string.ding_notification_content_text, medTime, medName);
        SpannableString spannableString = new SpannableString(msgStr);
        // For example, medTime "08:00" (length 5) and a three-letter name color the ranges [0,5)
        // and [9,12).
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ding_retry)), 0, medTime.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ding_retry)), medTime.length() + 4,
                medTime.length() + 4 + medName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        msg.setText(spannableString);

        okButton.setText(R.string.ding_i_know);

    }

}
