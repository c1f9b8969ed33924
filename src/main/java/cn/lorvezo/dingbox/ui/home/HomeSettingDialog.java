package cn.lorvezo.dingbox.ui.home;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.ui.base.BaseDialogFragment;

/**
 * Bottom sheet of plan actions opened from home ("home") or plan detail ("planDetail"). callTag
 * picks the stop-plans handler.
 */
public class HomeSettingDialog extends BaseDialogFragment {
	private TextView changePlanView;
	private TextView drugNoteView;
	private TextView settingView;
	private TextView planHistoryView;
	private TextView stopPlansView;
	private TextView cancelView;
	/**
	 * Read from "call_tag_key". initViews calls equals on it, so it must be non-null.
	 */
	String callTag;

	private boolean hasPlans = false;
	/**
	 * Cleared by the note, history and settings actions when opened from plan detail, and set
	 * again by change plan.
	 */
	boolean planEditable = true;

	public static HomeSettingDialog newInstance(boolean hasPlans, String tag) {
		HomeSettingDialog dialog = new HomeSettingDialog();
		Bundle bundle = new Bundle();
		bundle.putBoolean("isExistPlans_key", hasPlans);
		bundle.putString("call_tag_key", tag);
		dialog.g(bundle);
		return dialog;
	}

	@Override
	public int getLayoutId() {
		return R.layout.ding_activity_home_setting_dialog;
	}

	@Override
	public void initViews(View rootView) {
		changePlanView = (TextView) rootView.findViewById(R.id.ding_activity_home_setting_dialog_changeplan);
		drugNoteView = (TextView) rootView.findViewById(R.id.ding_activity_home_setting_dialog_drugnote);
		planHistoryView = (TextView) rootView.findViewById(R.id.ding_activity_home_setting_dialog_planhistory);
		stopPlansView = (TextView) rootView.findViewById(R.id.ding_activity_home_setting_dialog_stopplans);
		settingView = (TextView) rootView.findViewById(R.id.ding_activity_home_setting_dialog_setting);
		cancelView = (TextView) rootView.findViewById(R.id.ding_activity_home_setting_dialog_cancel);

		// Any other tag leaves stop-plans without a click handler.
		if (callTag.equals("home")) {
			stopPlansView.setOnClickListener(new HomeSettingDialog$1(this));
		} else if (callTag.equals("planDetail")) {
			stopPlansView.setOnClickListener(new HomeSettingDialog$2(this));
		}

		changePlanView.setOnClickListener(new HomeSettingDialog$3(this));

		drugNoteView.setOnClickListener(new HomeSettingDialog$4(this));

		planHistoryView.setOnClickListener(new HomeSettingDialog$5(this));

		settingView.setOnClickListener(new HomeSettingDialog$6(this));

		cancelView.setOnClickListener(new HomeSettingDialog$7(this));

		// Without plans, the plan-dependent actions are disabled. History, settings and cancel
		// stay usable.
		if (getArguments() != null)
			hasPlans = getArguments().getBoolean("isExistPlans_key", false);

		if (!hasPlans) {
			changePlanView.setEnabled(false);
			drugNoteView.setEnabled(false);
			stopPlansView.setEnabled(false);
		} else {
			changePlanView.setEnabled(true);
			drugNoteView.setEnabled(true);
			stopPlansView.setEnabled(true);
		}
	}

	@Override
	public void a(@Nullable Bundle savedInstanceState) {
		super.a(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Dialog_Transparent_Bottom);
		// Arguments are read without a null check, so the dialog must be created through
		// newInstance.
		callTag = getArguments().getString("call_tag_key");
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Show the dialog at the bottom of the page.
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();

		params.gravity = Gravity.BOTTOM;
		window.setAttributes(params);
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	@Override
	public void e() {
		super.e();

		Window window = getDialog().getWindow();
		WindowManager.LayoutParams p = window.getAttributes();
		p.dimAmount = 0.4f; //背景透明度，范围：[0.0，1.0]
		// Full screen width, so the sheet spans the bottom edge.
		p.width = getResources().getDisplayMetrics().widthPixels;
		window.setAttributes(p);
	}

	@Override
	public void bindListeners() {

	}

	@Override
	public void loadData() {

	}

	public boolean isPlanEditable(){
		return planEditable;
	}
}
