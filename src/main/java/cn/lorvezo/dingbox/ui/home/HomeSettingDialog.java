/*
 * Bottom sheet of actions: change plan, drug notes, plan history, settings, stop plans and cancel.
 * newInstance packs whether plans exist plus a caller tag. onCreate reads the tag before initViews
 * uses it to pick the stop-plans handler, where "home" drives BoxHomeActivity and "planDetail"
 * drives PlanDetailActivity. The plans flag enables or disables the plan items. Several actions
 * check the box connection through BoxManager first and show a toast when it is missing. Every
 * action that goes ahead closes the sheet with removeSelf.
 */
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

import cn.lorvezo.dingbox.BoxManager;
import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.data.db.BoxDBController;
import cn.lorvezo.dingbox.data.db.DeviceInfoDBController;
import cn.lorvezo.dingbox.ui.BoxHomeActivity;
import cn.lorvezo.dingbox.ui.base.BaseDialogFragment;
import cn.lorvezo.dingbox.ui.dialog.DingToast;
import cn.lorvezo.dingbox.ui.plan.DrugPlanActivity;
import cn.lorvezo.dingbox.ui.plan.PlanDetailActivity;
import cn.lorvezo.dingbox.ui.setting.SettingActivity;

public class HomeSettingDialog extends BaseDialogFragment {
	private TextView changePlanView;
	private TextView drugNoteView;
	private TextView settingView;
	private TextView planHistoryView;
	private TextView stopPlansView;
	private TextView cancelView;
	/**
	 * Set in onCreate from the arguments. It must be non-null before initViews and any click,
	 * since it is compared with equals.
	 */
	String callTag;

	private boolean hasPlans = false;
	/**
	 * Read by callers through isPlanEditable. Change plan sets it true. Notes, history and
	 * settings set it false only when the tag is "planDetail".
	 */
	boolean planEditable = true;

	public static HomeSettingDialog newInstance(boolean hasPlans, String tag) {
		HomeSettingDialog dialog = new HomeSettingDialog();
		Bundle bundle = new Bundle();
		bundle.putBoolean("isExistPlans_key", hasPlans);
		bundle.putString("call_tag_key", tag);
		dialog.setArguments(bundle);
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

		// Any other tag leaves stop plans without a click handler.
		if (callTag.equals("home")) {
			stopPlansView.setOnClickListener(new HomeStopPlansClickListener(this));
		} else if (callTag.equals("planDetail")) {
			stopPlansView.setOnClickListener(new PlanDetailStopPlansClickListener(this));
		}

		changePlanView.setOnClickListener(new ChangePlanClickListener(this));

		drugNoteView.setOnClickListener(new DrugNoteClickListener(this));

		planHistoryView.setOnClickListener(new PlanHistoryClickListener(this));

		settingView.setOnClickListener(new SettingClickListener(this));

		cancelView.setOnClickListener(new CancelClickListener(this));

		// Without the flag, hasPlans stays false and the plan items stay disabled.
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
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle must run before onCreateDialog builds the dialog, so it is called here.
		setStyle(STYLE_NO_TITLE, R.style.Dialog_Transparent_Bottom);
		callTag = getArguments().getString("call_tag_key");
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Show the dialog at the bottom of the page.
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();

		// Anchors the window to the bottom edge, and a tap outside cancels it.
		params.gravity = Gravity.BOTTOM;
		window.setAttributes(params);
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The dialog window exists by onStart. Setting its width to the full screen width makes
		// the sheet span edge to edge.
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams p = window.getAttributes();
		p.dimAmount = 0.4f; //背景透明度，范围：[0.0，1.0]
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

	static class HomeStopPlansClickListener implements View.OnClickListener {
	    final HomeSettingDialog dialog;

	    HomeStopPlansClickListener(HomeSettingDialog dialog) {
	        this.dialog = dialog;
	    }

	    @Override
	    public void onClick(View v) {
	        // Stopping plans needs a live connection. With the "home" tag, the host activity must
	        // be BoxHomeActivity for the cast.
	        if (BoxManager.getInstance(this.dialog.getActivity()).getService().isConnected()) {
	            ((BoxHomeActivity) this.dialog.getActivity()).showStopPlanDialog();
	            this.dialog.removeSelf();
	            return;
	        }
	        DingToast.makeToast(1, this.dialog.getString(R.string.ding_box_not_connect), 300).show();
	    }
	}

	static class PlanDetailStopPlansClickListener implements View.OnClickListener {
	    final HomeSettingDialog dialog;

	    PlanDetailStopPlansClickListener(HomeSettingDialog dialog) {
	        this.dialog = dialog;
	    }

	    @Override
	    public void onClick(View v) {
	        // Same connection check as the home handler, but with a PlanDetailActivity host.
	        if (BoxManager.getInstance(this.dialog.getActivity()).getService().isConnected()) {
	            ((PlanDetailActivity) this.dialog.getActivity()).hasBackStack();
	            this.dialog.removeSelf();
	            return;
	        }
	        DingToast.makeToast(1, this.dialog.getString(R.string.ding_box_not_connect), 300).show();
	    }
	}

	static class ChangePlanClickListener implements View.OnClickListener {
	    final HomeSettingDialog dialog;

	    ChangePlanClickListener(HomeSettingDialog dialog) {
	        this.dialog = dialog;
	    }

	    @Override
	    public void onClick(View v) {
	        // Changing the plan needs a live connection. Only on success does it open
	        // DrugPlanActivity, close the sheet and mark plans editable.
	        if (BoxManager.getInstance(this.dialog.getActivity()).getService().isConnected()) {
	            DrugPlanActivity.startView(this.dialog.getActivity());
	            this.dialog.removeSelf();
	            this.dialog.planEditable = true;
	            return;
	        }
	        DingToast.makeToast(1, this.dialog.getString(R.string.ding_box_not_connect), 300).show();
	    }
	}

	static class DrugNoteClickListener implements View.OnClickListener {
	    final HomeSettingDialog dialog;

	    DrugNoteClickListener(HomeSettingDialog dialog) {
	        this.dialog = dialog;
	    }

	    @Override
	    public void onClick(View v) {
	        // Opens SettingActivity with selector 1 without any connection check.
	        SettingActivity.start(this.dialog.getActivity(), 1);
	        this.dialog.removeSelf();
	        if (this.dialog.callTag.equals("planDetail")) {
	            this.dialog.planEditable = false;
	        }
	    }
	}

	static class PlanHistoryClickListener implements View.OnClickListener {
	    final HomeSettingDialog dialog;

	    PlanHistoryClickListener(HomeSettingDialog dialog) {
	        this.dialog = dialog;
	    }

	    @Override
	    public void onClick(View v) {
	        // Opens SettingActivity with selector 3 without any connection check.
	        SettingActivity.start(this.dialog.getActivity(), 3);
	        this.dialog.removeSelf();
	        if (this.dialog.callTag.equals("planDetail")) {
	            this.dialog.planEditable = false;
	        }
	    }
	}

	static class SettingClickListener implements View.OnClickListener {
	    final HomeSettingDialog dialog;

	    SettingClickListener(HomeSettingDialog dialog) {
	        this.dialog = dialog;
	    }

	    @Override
	    public void onClick(View v) {
	        // Settings needs a stored box record and device info found by that box's hardware id.
	        // If either is missing, the toast depends on whether the service is still connecting,
	        // and the sheet stays open.
	        if (BoxDBController.getInstance().getBoxInfo() == null || DeviceInfoDBController.getInstance().queryByHwid(BoxDBController.getInstance().getBoxInfo().getHwid()) == null) {
	            if (BoxManager.getInstance(this.dialog.getActivity()).getService().isConnecting()) {
	                DingToast.showBottomToast(this.dialog.getString(R.string.ding_connectting));
	            } else {
	                DingToast.showBottomToast(this.dialog.getString(R.string.ding_addmed_noconnect));
	            }
	        } else {
	            SettingActivity.start(this.dialog.getActivity());
	            this.dialog.removeSelf();
	            if (this.dialog.callTag.equals("planDetail")) {
	                this.dialog.planEditable = false;
	            }
	        }
	    }
	}

	static class CancelClickListener implements View.OnClickListener {
	    final HomeSettingDialog dialog;

	    CancelClickListener(HomeSettingDialog dialog) {
	        this.dialog = dialog;
	    }

	    @Override
	    public void onClick(View v) {
	        // Closes the sheet without changing planEditable.
	        this.dialog.removeSelf();
	    }
	}
}
