/*
 * Builds one week of day cells for a medication plan calendar from a list of PlanDetailDate
 * entries. The constructor stores today's year, month and day as strings, then calls setPlan,
 * which gets the week's day numbers from SpecialCalendar and works out how the week lines up with
 * the plan list. getView turns each cell's date into a millisecond value and compares it with the
 * plan's date range and with today to pick the text colour, background, underline and dot. To do
 * this it calls updateItemState, which maps a cell to its plan entry and writes the status and
 * currentDate fields that getView then reads.
 */
package cn.lorvezo.dingbox.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import com.evrodor.dingbox.base.database.bean.PlanDetailDate;
import cn.lorvezo.dingbox.utils.SpecialCalendar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PlanDetailDateAdapter extends BaseAdapter {

	private String[] days;// 每一天
	private Context context;
	private Resources resources = null;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d");
	private String year = "";
	private String month = "";
	private String day = "";
	private String yearText = "";
	private String monthText = "";
	/**
	 * -1 means no cell is selected; getView compares it with each position.
	 */
	private int selectedIndex = -1;// 选中的索引
	/**
	 * Cell index where plan entry 0 falls in this week, or -1 when the plan began before this week
	 * and cells map through firstPlanIndex instead.
	 */
	private int planStartIndex = -1;
	Date today = new Date();// 当前日期(以取出当日在日历中的位置)
	private ArrayList<PlanDetailDate> planDates;
	/**
	 * Plan index whose date equals the week's first cell; keeps its previous value (initially 0)
	 * when no entry matches.
	 */
	private int firstPlanIndex = 0;
	/**
	 * When true, getYear and getMonth place cells before the month's first weekday in the previous
	 * month.
	 */
	private boolean adjustForPrevMonth;
	private boolean showStatus;
	/**
	 * Scratch state written by updateItemState for the cell being bound and read right after by
	 * getView.
	 */
	String currentDate;
	int status;

	public PlanDetailDateAdapter(Context context, int date, int iMonth, int day, boolean shouldAdjustDateForPrevMonth, boolean showIcons, ArrayList<PlanDetailDate> planDates) {
		this.context = context;
		resources = context.getResources();
		String date1 = dateFormat.format(today);
		this.year = date1.split("-")[0];
		this.month = date1.split("-")[1];
		this.day = date1.split("-")[2];
		setPlan(planDates, date, iMonth, day, shouldAdjustDateForPrevMonth, showIcons);
	}

	/**
	 * Example: with planStartIndex 3, cell 5 maps to plan entry 2 and cell 1 gets status 2; with
	 * planStartIndex -1 and firstPlanIndex 10, cell 4 maps to entry 14.
	 */
	private void updateItemState(int position) {
		if (planStartIndex == -1) {
			if (firstPlanIndex + position < planDates.size()) {
				status = planDates.get(firstPlanIndex + position).getDateStatus();
				currentDate = SpecialCalendar.toTimeMillis(planDates.get(firstPlanIndex + position).getMedicationDate());
			} else {
				status = 2;
				currentDate = SpecialCalendar.toTimeMillis("2016-5-15");
			}
		} else {
			if (position - planStartIndex >= 0) {
				status = planDates.get(position - planStartIndex).getDateStatus();
				currentDate = SpecialCalendar.toTimeMillis(planDates.get(position - planStartIndex).getMedicationDate());
			} else {
				status = 2;
				currentDate = SpecialCalendar.toTimeMillis("2016-5-15");
			}

		}
	}

	/**
	 * Turns SpecialCalendar's weekday into a 0-based cell index (weekday 3 gives 2) and also
	 * stores it as the selection.
	 */
	public int getWeekdayIndex(final int year, final int moth, final int day) {
		int weekday = SpecialCalendar.getWeekday(year, moth, day);
		if (weekday == 7) {
			selectedIndex = 6;
		} else {
			selectedIndex = weekday - 1;
		}
		return selectedIndex;
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	public void setPlan(ArrayList<PlanDetailDate> planDates, int date, int iMonth, int day, boolean shouldAdjustDateForPrevMonth, boolean showIcons) {
		this.planDates = planDates;// 计划日期列表
		this.adjustForPrevMonth = shouldAdjustDateForPrevMonth;
		this.showStatus = showIcons;
		// The year and month texts are kept so that getYear and getMonth can recompute each cell's
		// month, which setPlan's loops below depend on.
		yearText = String.valueOf(date);
		monthText = String.valueOf(iMonth);
		days = SpecialCalendar.getWeekDates(yearText, monthText, Integer.parseInt(String.valueOf(day)));

		int year = getYear(0);
		int month = getMonth(0);
		// 找到日历上第一项在计划列表中的位置
		for (int i = 0; i < this.planDates.size(); i++) {
			String pdate = SpecialCalendar.toTimeMillis(this.planDates.get(i).getMedicationDate());
			String date1 = SpecialCalendar.toTimeMillis(year + "-" + month + "-" + days[0]);
			if (Long.parseLong(pdate) == Long.parseLong(date1)) {
				firstPlanIndex = i;
			} else {
				continue;
			}
			break;

		}
		int planIndex = -1;
		// 找到模板日期列表中第一天在计划日期列表中的位置
		for (int i = 0; i < days.length; i++) {
			String date1 = SpecialCalendar.toTimeMillis(getYear(i) + "-" + getMonth(i) + "-" + days[i]);
			long mdate = Long.parseLong(date1);
			for (int j = 0; j < this.planDates.size(); j++) {
				String pdate = SpecialCalendar.toTimeMillis(this.planDates.get(j).getMedicationDate());
				if (mdate == Long.parseLong(pdate)) {
					planIndex = j;
					break;
				}
			}
			if (planIndex != -1) {
				// Only a match with entry 0 means the plan starts inside this week.
				if (planIndex == 0) {
					// 计划第一天在本周中的位置
					planStartIndex = i;
				} else {
					planStartIndex = -1;
				}
				break;
			}
		}
	}

	public String[] getDays() {
		return days;
	}

	/**
	 * 顯示的截取日期
	 * 
	 * @param day
	 */

	public String getDay(int day) {
		return days[day];
	}



	/**
	 * 某一位置对应的月份
	 * 
	 * @param posion
	 */
	public int getMonth(int posion) {
		// Example: monthText "1", first weekday 4, adjustment on: positions 0 to 2 satisfy posion
		// < 3 and return 12 (month 0 wraps), later positions return 1.
		int currentDay = 0;
		int currentFirstDay = 0;
		currentFirstDay = SpecialCalendar.getFirstWeekday(Integer.parseInt(yearText), Integer.parseInt(monthText));

		currentDay = Integer.parseInt(monthText);

		if (adjustForPrevMonth)
			if (posion < currentFirstDay - 1) {
				int temMonth = Integer.parseInt(monthText) - 1;
				if (temMonth == 0) {
					temMonth = 12;
				}
				return temMonth;
			} else {
				return currentDay;
			}
		else
			return currentDay;
	}

	/**
	 * 某一位置对应的年份
	 * 
	 * @param posion
	 */
	public int getYear(int posion) {
		// Mirrors getMonth. The year drops by one only when the shifted month would be 0, so in
		// the January example positions 0 to 2 get the previous year.
		int currentDay = 0;
		int currentFirstDay = 0;
		currentFirstDay = SpecialCalendar.getFirstWeekday(Integer.parseInt(yearText), Integer.parseInt(monthText));

		currentDay = Integer.parseInt(yearText);

		if (adjustForPrevMonth) {
			if (posion < currentFirstDay - 1) {
				int temMonth = Integer.parseInt(monthText) - 1;
				if (temMonth == 0) {
					return Integer.parseInt(yearText) - 1;
				} else {
					return currentDay;
				}
			} else {
				return currentDay;
			}
		} else {
			return currentDay;
		}
	}

	@Override
	public int getCount() {
		return days.length;
	}

	@Override
	public Object getItem(int position) {
		return getDay(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Holder caches the three child views, so a recycled row skips findViewById.
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.ding_plan_detail_calendar_item, null);
			holder.dayText = (TextView) convertView.findViewById(R.id.ding_plan_detail_tv_calendar);
			holder.lineView = convertView.findViewById(R.id.ding_plan_detail_view_line);
			holder.spotView = (ImageView) convertView.findViewById(R.id.ding_plan_detail_iv_spot);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		holder.dayText.setText(days[position]);
		// The plan range is taken from the first and last entries, so planDates must be non-empty
		// and ordered by date.
		long start_date = Long.parseLong(SpecialCalendar.toTimeMillis(planDates.get(0).getMedicationDate()));
		long end_date = Long.parseLong(SpecialCalendar
				.toTimeMillis(planDates.get(planDates.size() - 1).getMedicationDate()));

		String currentMilliSecond = SpecialCalendar.toTimeMillis(getYear(position) + "-" + getMonth(position) + "-"
				+ days[position]);
		long current_date = Long.parseLong(currentMilliSecond);

		// 设置已计划的日期颜色
		if (start_date <= current_date && current_date <= end_date) {
			holder.lineView.setVisibility(View.VISIBLE);
			updateItemState(position);// 更新日期对应的状态
			String today_date;
			if (showStatus) {
				long currentstamp = Long.parseLong(currentDate);
				// Today comes from the strings captured in the constructor, so it does not move
				// forward while the adapter lives.
				today_date = SpecialCalendar.toTimeMillis(year + "-" + month + "-" + day);
				long today_stamp = Long.parseLong(today_date);
				
				// The selected cell gets a filled circle: blue when it is today, black otherwise.
				if (selectedIndex == position) { // 设置当前选中项
					holder.dayText.setBackgroundColor(0);
					if (today_date.equals(currentMilliSecond)) { // 今天为蓝底，其他为黑底
						holder.dayText.setBackgroundResource(R.drawable.ding_calendar_circle_blue);
					} else {
						holder.dayText.setBackgroundResource(R.drawable.ding_calendar_circle_black);

					}
					holder.dayText.setSelected(true);
					holder.dayText.setTextColor(Color.WHITE);
					// 只有不晚于今天且状态为3的日期才显示小圆点
					if (current_date > today_stamp) {
						holder.spotView.setVisibility(View.INVISIBLE);
					} else {
						if (currentstamp <= today_stamp && status == 3) {
							holder.spotView.setVisibility(View.VISIBLE);
						} else {
							holder.spotView.setVisibility(View.INVISIBLE);
						}
					}
				} else {
					if (current_date <= today_stamp) {
						if (current_date == today_stamp) { // 设置今天
							// Today is drawn as selected when the selected cell's day text equals
							// today's day text. Otherwise today keeps blue text with no
							// background.
							if (selectedIndex >= 0 && days[selectedIndex].equals(day)) {
								holder.dayText.setTextColor(Color.WHITE);
								holder.dayText.setBackgroundResource(R.drawable.ding_calendar_circle_blue);
							} else {
								holder.dayText.setTextColor(resources.getColor(R.color.ding_blue));
								holder.dayText.setBackgroundColor(0);
							}
						} else {
							// 已过去的计划日期字体颜色(无背景)
							holder.dayText.setTextColor(resources.getColor(R.color.ding_textcolor_gray_style1));
							holder.dayText.setBackgroundColor(0);
						}
						holder.dayText.setSelected(true);
						if (currentstamp <= today_stamp && status == 3) {
							holder.spotView.setVisibility(View.VISIBLE);
						} else {
							holder.spotView.setVisibility(View.INVISIBLE);
						}
					} else {
						// 今天之后的计划日期
						if (status == 2) {
							holder.dayText.setTextColor(resources.getColor(R.color.ding_textcolor_gray_style1));
						} else {
							holder.dayText.setTextColor(Color.BLACK);
						}
						holder.dayText.setSelected(false);
						holder.dayText.setBackgroundColor(0);
						holder.spotView.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				// With status display off, only the selection circle and the status-based text
				// colour apply, and the dot stays hidden.
				if (selectedIndex == position) {
					holder.dayText.setSelected(true);
					holder.dayText.setTextColor(Color.WHITE);
					holder.dayText.setBackgroundResource(R.drawable.ding_calendar_circle_black);
				} else {
					if (status == 2) {
						holder.dayText.setTextColor(resources.getColor(R.color.ding_textcolor_gray_style1));
					} else {
						holder.dayText.setTextColor(Color.BLACK);
					}
					holder.dayText.setSelected(false);
					holder.dayText.setBackgroundColor(0);
				}
				holder.spotView.setVisibility(View.INVISIBLE);
			}

		} else {// 无计划的日期
			holder.spotView.setVisibility(View.INVISIBLE);
			holder.lineView.setVisibility(View.INVISIBLE);
			holder.dayText.setTextColor(resources.getColor(R.color.ding_textcolor_gray_style1));
			holder.dayText.setSelected(false);
			holder.dayText.setBackgroundColor(0);
		}
		return convertView;
	}

	class Holder {
		TextView dayText;
		View lineView;
		ImageView spotView;
	}
}
