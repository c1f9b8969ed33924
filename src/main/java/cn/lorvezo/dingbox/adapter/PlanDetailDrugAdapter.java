/*
 * Shows a plan's Medication entries as a time-grouped list. A row shows the time header and line
 * only when it is first or its time differs from the previous row's, so entries sharing a time
 * must sit next to each other. The status text is compared with string resources to choose colours
 * and an icon. The dose is shown with a "/次" suffix and is doubled when the dose mode is non-zero
 * and both slots are equal.
 */
package cn.lorvezo.dingbox.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.ui.plan.PlanDetailDrugFragment.Medication;

import java.util.ArrayList;

public class PlanDetailDrugAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Medication> medications;
	private LayoutInflater inflater;

	public PlanDetailDrugAdapter(Context context, ArrayList<Medication> medications) {
		this.context = context;
		this.medications = medications;
		this.inflater = LayoutInflater.from(context);
	}

	public Medication getMedication(int position) {
		return medications.get(position);
	}

	/**
	 * Drops the fraction only for whole numbers: 2.0 gives "2", 1.5 gives "1.5".
	 */
	public String formatNumber(double doubleNum) {
		if (doubleNum % 1 == 0) {
			return String.valueOf((long) doubleNum);
		} else {
			return String.valueOf(doubleNum);
		}
	}

	@Override
	public int getCount() {
		return medications.size();
	}

	@Override
	public Object getItem(int position) {
		return getMedication(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * BaseAdapter's default getItemViewType returns 0 and is not overridden here, so this reports
	 * every row as disabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.ding_plan_detail_drug_header_item, null);
			holder.timeLine = convertView.findViewById(R.id.ding_plan_detail_view_time_line);
			holder.topPadding = convertView.findViewById(R.id.ding_plan_detail_top_padding_view);
			holder.timeLayout = (RelativeLayout) convertView.findViewById(R.id.ding_plan_detail_time_layout);
			holder.timeText = (TextView) convertView.findViewById(R.id.ding_plan_detail_tv_header_time);
			holder.statusText = (TextView) convertView.findViewById(R.id.ding_plan_detail_tv_header_status);
			holder.nameText = (TextView) convertView.findViewById(R.id.ding_plan_detail_drug_name);
			holder.numberText = (TextView) convertView.findViewById(R.id.ding_plan_detail_drug_number);
			holder.ruleText = (TextView) convertView.findViewById(R.id.ding_plan_detail_drug_rule);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Medication medication = medications.get(position);

		// The first row always shows its header but has no top padding above it.
		if (position == 0) {
			holder.timeLine.setVisibility(View.VISIBLE);
			holder.topPadding.setVisibility(View.GONE);
			holder.timeLayout.setVisibility(View.VISIBLE);
		} else if (medication.time.equals(medications.get(position - 1).time)) {
			holder.timeLine.setVisibility(View.GONE);
			holder.topPadding.setVisibility(View.GONE);
			holder.timeLayout.setVisibility(View.GONE);
		} else {
			holder.timeLine.setVisibility(View.VISIBLE);
			holder.topPadding.setVisibility(View.VISIBLE);
			holder.timeLayout.setVisibility(View.VISIBLE);
		}

		// The status must equal a resource string exactly, so matching depends on the current
		// locale's text.
		if (context.getString(R.string.ding_plan_detail_state_correct).equals(medication.status)) { // 准确服药
			holder.statusText.setVisibility(View.VISIBLE);
			holder.statusText.setTextColor(context.getResources().getColor(R.color.ding_textcolor_gray_style1));
			holder.timeText.setTextColor(context.getResources().getColor(R.color.ding_textcolor_gray_style1));
			holder.nameText.setTextColor(context.getResources().getColor(R.color.ding_textcolor_gray_style1));
			Drawable drawable = context.getResources().getDrawable(R.drawable.ding_plan_detail_correct_icon);
			// setCompoundDrawables draws nothing unless the drawable has bounds, which is why they
			// are set from its minimum size.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

			holder.statusText.setCompoundDrawables(drawable, null, null, null);
			holder.statusText.setCompoundDrawablePadding(10);
		} else if (context.getString(R.string.ding_plan_detail_state_abnormal).equals(medication.status)) { // 迟服晚服
			holder.statusText.setVisibility(View.VISIBLE);
			holder.statusText.setTextColor(context.getResources().getColor(R.color.ding_blueth_switch));
			holder.timeText.setTextColor(context.getResources().getColor(R.color.ding_textcolor_gray_style1));
			holder.nameText.setTextColor(context.getResources().getColor(R.color.ding_textcolor_gray_style1));
			Drawable drawable = context.getResources().getDrawable(R.drawable.ding_plan_detail_delay_icon);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

			holder.statusText.setCompoundDrawables(drawable, null, null, null);
			holder.statusText.setCompoundDrawablePadding(10);
		} else if (context.getString(R.string.ding_plan_detail_state_forget).equals(medication.status)) { // 忘服漏服
			holder.statusText.setVisibility(View.VISIBLE);
			holder.statusText.setTextColor(context.getResources().getColor(R.color.ding_red));
			holder.timeText.setTextColor(context.getResources().getColor(R.color.ding_textcolor_gray_style1));
			holder.nameText.setTextColor(context.getResources().getColor(R.color.ding_textcolor_gray_style1));
			Drawable drawable = context.getResources().getDrawable(R.drawable.ding_plan_detail_forget_icon);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

			holder.statusText.setCompoundDrawables(drawable, null, null, null);
			holder.statusText.setCompoundDrawablePadding(10);
		} else if (context.getString(R.string.ding_plan_detail_state_unknown).equals(medication.status)) { // 来源不明
			holder.statusText.setVisibility(View.VISIBLE);
			holder.statusText.setTextColor(context.getResources().getColor(R.color.ding_blueth_switch));
			holder.timeText.setTextColor(context.getResources().getColor(R.color.ding_textcolor_gray_style1));
			holder.nameText.setTextColor(context.getResources().getColor(R.color.ding_textcolor_gray_style1));
			Drawable drawable = context.getResources().getDrawable(R.drawable.ding_plan_detail_unknow_icon);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

			holder.statusText.setCompoundDrawables(drawable, null, null, null);
			holder.statusText.setCompoundDrawablePadding(10);
		} else {
			holder.statusText.setVisibility(View.GONE);
			holder.statusText.setTextColor(context.getResources().getColor(R.color.ding_textcolor_gray_style1));
			holder.timeText.setTextColor(context.getResources().getColor(R.color.ding_box_status_retry));
			holder.nameText.setTextColor(context.getResources().getColor(R.color.ding_box_status_retry));
		}
		holder.timeText.setText(medication.time);
		holder.statusText.setText(medication.status);
		holder.nameText.setText(medication.name);
		holder.ruleText.setText(medication.rule);
		// Dose mode 0 shows the stored number as it is.
		if (medication.doseMode == 0) {
			holder.numberText.setText(medication.number + "/次");
		} else {
			// 两个格子相同时用量加倍
			if (medication.firstSlot.equals(medication.secondSlot)) {
				// Example: number "0.5" with equal slots becomes 1.0 and is shown as "1/次".
				double number = Double.parseDouble(medication.number);
				number *= 2;
				String doubleString = formatNumber(number);
				holder.numberText.setText(doubleString + "/次");
			} else {
				holder.numberText.setText(medication.number + "/次");
			}
		}
		return convertView;
	}

	class ViewHolder {
		View timeLine;
		View topPadding;
		RelativeLayout timeLayout;
		TextView timeText;
		TextView statusText;
		TextView nameText;
		TextView numberText;
		TextView ruleText;
	}

}
