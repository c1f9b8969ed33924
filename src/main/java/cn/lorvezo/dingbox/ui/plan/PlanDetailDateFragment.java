/*
 * Shows one week of a plan's dates at a time and lets the user pick a day. setData copies the plan
 * entries, and refreshData selects today if it lies between the first and last entry dates, or
 * else the first entry date. applyDate turns the selected date into displayYear, displayMonth and
 * the 1-based row weekIndex, and a seven-column GridView backed by PlanDetailDateAdapter shows
 * that row inside the ViewFlipper. Horizontal flings move weekIndex, advanceMonthIfNeeded carries
 * it across month and year edges, and switchPage swaps in a new grid. Choices reach the registered
 * callBackDate as a title, a date string and the range end.
 */
package cn.lorvezo.dingbox.ui.plan;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.adapter.PlanDetailDateAdapter;
import cn.lorvezo.dingbox.data.bean.PlanDetailDate;
import cn.lorvezo.dingbox.ui.base.BaseFragment;
import cn.lorvezo.dingbox.utils.SpecialCalendar;

import java.util.ArrayList;

/**
 * 计划详情--日历选择Fragment
 */
public class PlanDetailDateFragment extends BaseFragment implements
    GestureDetector.OnGestureListener {

  private ViewFlipper flipper = null;                                    //日历Flipper
  private GridView gridView = null;                                      //日历GridView
  GestureDetector gestureDetector = null;                                //手势触发器
  /**
   * Year, month and day of the chosen date, set by applyDate and read by createAdapter to find the
   * chosen cell.
   */
  private int selectedYear = 0, selectedMonth = 0, selectedDay = 0;      //当前页面选中的年月日
  private int weekTotal = 0, monthWeeks = 0, daysInMonth = 0, firstWeekday = 0;
  /**
   * Shared scratch value: both countWeeks and countWeeksInMonth overwrite it before returning it.
   */
  private int weekCountResult = 0;                                       //返回每月的弹性周数
  private SpecialCalendar calendar = null;                               //日历
  private boolean leapYear = false;                                      //是否为闰年
  /**
   * displayYear, displayMonth and weekIndex together name the week on screen, and
   * advanceMonthIfNeeded may change all three.
   */
  private int displayYear;                                               //当前页面显示的年份
  private int displayMonth;                                              //当前页面显示的月份
  private int savedDay;
  private int weekIndex;                                                 //当前页面显示的周次
  private int monthWeekCount;                                            //当前月份的周总数量
  private LinearLayout.LayoutParams gridLayoutParams;
  PlanDetailDateAdapter adapter;
  /**
   * Cell index from 0 to 6 within the shown week.
   */
  int selectedPosition = 0;
  ArrayList<PlanDetailDate> dataList = new ArrayList<>();

  private callBackDate callBack;                                          //日期回调接口
  private boolean todaySelected;                                          //当天是否在计划日期范围内
  /**
   * Read once when the fragment object is built, so selectCurrentPosition compares against that
   * day even if the date changes later.
   */
  String todayDate = SpecialCalendar.getCurrentDate();                    //当前日期
  private String currentDate;                                             //当前日期
  /**
   * These two flags block paging once the shown week holds the first or last entry date; onFling
   * sets each back to true before checking it again.
   */
  private boolean canMovePrev = true;                                     //是否能够向前滑阅
  private boolean canMoveNext = true;                                     //是否能够向后滑阅
  float downX, downY, upX, upY;


  @Override public int getLayoutId() {
    return R.layout.ding_plan_detail_date_fragment;
  }

  /**
   * Counts the grid rows a month needs, with firstWeekday - 1 empty leading cells. For example, 31
   * days whose first weekday is 6 need 36 cells, so 6 rows. The locals hide the fields of the same
   * name, so the fields are left as they were.
   */
  public int countWeeks(int y, int m) {
    int firstWeekday = getFirstWeekday(y, m);
    int daysInMonth =
        SpecialCalendar.getDaysInMonth(SpecialCalendar.isLeapYear(y), m);
    if ((daysInMonth + (firstWeekday - 1)) % 7 == 0) {
      weekCountResult = (daysInMonth + (firstWeekday - 1)) / 7;
    } else {
      weekCountResult = (daysInMonth + (firstWeekday - 1)) / 7 + 1;
    }

    return weekCountResult;
  }

  @Override public void initViews(View rootView) {
    flipper = (ViewFlipper) rootView.findViewById(R.id.ding_plan_detail_date_flipper);
    gridLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    // The fragment is its own listener, so swipes fed to this detector reach onFling.
    gestureDetector = new GestureDetector(this);
  }

  public void setCallBack(callBackDate callBack) {
    this.callBack = callBack;
  }

  /**
   * Replaces the entries and rebuilds the view; an empty list leaves the current grid in place
   * because refreshData skips it.
   */
  public void setData(ArrayList<PlanDetailDate> list) {
    dataList.clear();
    dataList.addAll(list);
    refreshData();
  }

  public int getFirstWeekday(int year, int month) {
    int weekDay = SpecialCalendar.getFirstWeekday(year, month);
    return weekDay;
  }

  /**
   * The cast requires the value from getActivity() to be a PlanDetailActivity. The listener then
   * receives horizontal swipes from the whole screen.
   */
  @Override public void initData() {
    ((PlanDetailActivity) getActivity()).addTouchListener(touchListener);
  }

  /**
   * 获取某月最后一天是星期几
   */
  public int getLastDayWeekday(int year, int month) {
    // Leap status is taken from the given year.
    return SpecialCalendar.getWeekday(year, month,
        SpecialCalendar.getDaysInMonth(SpecialCalendar.isLeapYear(year), month));
  }

  public boolean isTodaySelected() {
    return todaySelected;
  }

  /**
   * Each date is converted with toTimeMillis and compared as a long, with both ends included.
   * dataList must not be empty. Every call also reports the last entry date and the entry count
   * through onDateRangeChanged, and grid clicks call it too.
   */
  public boolean isDateInRange(String date) {
    long startDateTime =
        Long.parseLong(SpecialCalendar.toTimeMillis(dataList.get(0).getMedicationDate()));
    long endDateTime = Long.parseLong(
        SpecialCalendar.toTimeMillis(dataList.get(dataList.size() - 1).getMedicationDate()));
    long currentDateTime = Long.parseLong(SpecialCalendar.toTimeMillis(date));
    notifyDateRange(dataList.get(dataList.size() - 1).getMedicationDate(), dataList.size());
    if (startDateTime <= currentDateTime && currentDateTime <= endDateTime) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Fills the month fields that countWeeksInMonth and applyDate's row arithmetic read.
   */
  public void initMonthInfo(int year, int month) {
    leapYear = SpecialCalendar.isLeapYear(year);
    daysInMonth = SpecialCalendar.getDaysInMonth(leapYear, month);
    firstWeekday = SpecialCalendar.getFirstWeekday(year, month);
  }

  private void refreshData() {

    currentDate = SpecialCalendar.getCurrentDate();
    if (dataList.size() != 0) {
      // Today is preferred when it lies in the plan; otherwise the first entry date is used.
      if (isDateInRange(currentDate)) {
        applyDate(currentDate);
        notifyTitleChanged(
            String.format(getString(R.string.ding_plan_detail_date_title), selectedYear, selectedMonth));
        notifyDateSelected(currentDate);
        todaySelected = true;
      } else {
        String selectedDate = dataList.get(0).getMedicationDate();
        applyDate(selectedDate);
        notifyTitleChanged(
            String.format(getString(R.string.ding_plan_detail_date_title), selectedYear, selectedMonth));
        notifyDateSelected(selectedDate);
        todaySelected = false;
      }
      createGridView();
      createAdapter();

      // A zero interval and null animations let the first grid appear with no transition. Calling
      // removeAllViews after showNext drops any earlier grid, so the flipper holds only this one.
      flipper.setFlipInterval(0);
      flipper.setInAnimation(null);
      flipper.setOutAnimation(null);
      flipper.showNext();
      flipper.removeAllViews();
      flipper.addView(gridView, 0);
      // Sets the paging flags at once if the opening week already holds the start or end date.
      updateStartFlag(adapter.getDays());
      updateEndFlag(adapter.getDays(), false);
    }
  }

  private void createAdapter() {
    // The flag weekIndex == 1 tells the adapter this is the month's first row. The chosen cell
    // comes from the adapter's weekday index for the selected date.
    adapter =
        new PlanDetailDateAdapter(getActivity(), displayYear, displayMonth, weekIndex, weekIndex == 1,
            todaySelected, dataList);
    gridView.setAdapter(adapter);
    selectedPosition = adapter.getWeekdayIndex(selectedYear, selectedMonth, selectedDay);
    gridView.setSelection(selectedPosition);
  }

  private void createGridView() {
    gridView = new GridView(getActivity());
    // Seven columns give one cell per weekday, so one grid row is one week.
    gridView.setNumColumns(7);
    gridView.setGravity(Gravity.CENTER_VERTICAL);
    gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
    gridView.setVerticalSpacing(1);
    // Touches on the grid go to the same gesture detector, so flings over the week also page it.
    gridView.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
      }
    });

    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Builds the date as year-month-day with no zero padding, for example 2024-3-5, and this
        // string is what onDateSelected receives.
        String itemDate = adapter.getYear(position) + "" + "-" + (adapter.getMonth(position) + "")
            + "-" + (adapter.getDays()[position]) + "";
        // Taps on days outside the plan range are ignored, and the current selection stays.
        if (isDateInRange(itemDate)) {
          selectedPosition = position;
          adapter.setSelectedIndex(position);
          adapter.notifyDataSetChanged();
          notifyTitleChanged(
              String.format(getString(R.string.ding_plan_detail_date_title), adapter.getYear(position) + "",
                  adapter.getMonth(position) + ""));
          notifyDateSelected(itemDate);
        }
      }
    });

    gridView.setLayoutParams(gridLayoutParams);
  }

  /**
   * Picks the highlighted cell after a page switch. If the first cell of the week lies in the plan
   * range, today is used when it is in this week, or else cell 0.
   */
  private void selectCurrentPosition() {
    long currentSystemTime =
        Long.parseLong(SpecialCalendar.toTimeMillis(
            adapter.getYear(0) + "-" + (adapter.getMonth(0)) + "-" + adapter.getDay(0)));
    long startSystemTime =
        Long.parseLong(SpecialCalendar.toTimeMillis(dataList.get(0).getMedicationDate()));
    long endSystemTime = Long.parseLong(
        SpecialCalendar.toTimeMillis(dataList.get(dataList.size() - 1).getMedicationDate()));

    if (currentSystemTime >= startSystemTime && currentSystemTime <= endSystemTime) {
      String[] days = adapter.getDays();
      int todayIndex = -1;
      for (int j = 0; j < days.length; j++) {
        //跟今天日期相比较,找到索引, 并且设置选中状态.
        String day = adapter.getYear(j) + "-" + adapter.getMonth(j) + "-" + days[j];
        // Both strings go through toTimeMillis, so the adapter's date and todayDate are compared
        // in the same form.
        if ((SpecialCalendar.toTimeMillis(todayDate).equals(SpecialCalendar.toTimeMillis(day)))) {
          todayIndex = j;
          break;
        }
      }
      if (todayIndex == -1) {
        adapter.setSelectedIndex(0);
        notifyDateSelected(adapter.getYear(0) + "-" + adapter.getMonth(0) + "-" + adapter.getDay(0));
        notifyTitleChanged(
            String.format(getString(R.string.ding_plan_detail_date_title), adapter.getYear(0) + "",
                adapter.getMonth(0) + ""));
        return;
      }
      adapter.setSelectedIndex(todayIndex);
      notifyDateSelected(adapter.getYear(todayIndex) + "-" + adapter.getMonth(todayIndex) + "-"
          + adapter.getDay(todayIndex));
      notifyTitleChanged(
          String.format(getString(R.string.ding_plan_detail_date_title), adapter.getYear(todayIndex) + "",
              adapter.getMonth(todayIndex) + ""));
      return;
    }

    // The week starts outside the range, so the first cell that equals an entry date is used. If
    // entries begin on cell 3's date, cells 0 to 2 miss and 3 is chosen.
    int currentSelectedIndex = -1;
    for (int i = 0; i < 7; i++) {
      long switchSystemTime =
          Long.parseLong(SpecialCalendar.toTimeMillis(
              adapter.getYear(i) + "-" + (adapter.getMonth(i)) + "-" + adapter.getDay(i)));
      for (int k = 0; k < dataList.size(); k++) {
        long dataSystemTime =
            Long.parseLong(SpecialCalendar.toTimeMillis(dataList.get(k).getMedicationDate()));
        if (dataSystemTime == switchSystemTime) {
          currentSelectedIndex = i;
          break;
        }
      }
      if (currentSelectedIndex != -1) {
        break;
      }
    }
    adapter.setSelectedIndex(currentSelectedIndex);
    notifyDateSelected(
        adapter.getYear(currentSelectedIndex) + "-" + adapter.getMonth(currentSelectedIndex) + "-"
            + adapter.getDay(currentSelectedIndex));
    selectedPosition = currentSelectedIndex;
    notifyTitleChanged(String.format(getString(R.string.ding_plan_detail_date_title),
        adapter.getYear(currentSelectedIndex) + "",
        adapter.getMonth(currentSelectedIndex) + ""));
  }

  /**
   * Runs after onFling has moved weekIndex. advanceMonthIfNeeded must run before the adapter is
   * built so that the week index is valid for the month shown.
   */
  private void switchPage(int nextPagePosition, int inUpScreenAnimaIn, int inUpScreenAnimOut) {
    createGridView();
    advanceMonthIfNeeded();
    adapter =
        new PlanDetailDateAdapter(getActivity(), displayYear, displayMonth, weekIndex, weekIndex == 1,
            todaySelected, dataList);

    gridView.setAdapter(adapter);
    // The new grid goes in at index 1 behind the old one. showPrevious from index 0 wraps to it
    // with the animations, and removeViewAt(0) then drops the old grid.
    flipper.addView(gridView, nextPagePosition + 1);
    // Keeps the same weekday column first, until selectCurrentPosition below picks the final cell.
    adapter.setSelectedIndex(selectedPosition);
    flipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), inUpScreenAnimOut));
    flipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), inUpScreenAnimaIn));
    flipper.showPrevious();
    flipper.removeViewAt(0);
    selectCurrentPosition();
  }

  private void notifyDateRange(String parameter, int size) {
    if (callBack != null) {
      callBack.onDateRangeChanged(parameter, size);
    }
  }

  /**
   * Only ever clears canMovePrev, and only when a shown cell equals the first entry date; onFling
   * sets it to true before each check.
   */
  private void updateStartFlag(String[] days) {
    for (int i = 0; i < days.length; i++) {
      long startSystemTime;
      long switchSystemTime;
      startSystemTime =
          Long.parseLong(SpecialCalendar.toTimeMillis(dataList.get(0).getMedicationDate()));
      switchSystemTime = Long.parseLong(
          SpecialCalendar.toTimeMillis(adapter.getYear(i) + "-" + adapter.getMonth(i) + "-" + days[i])
      );
      if (startSystemTime == switchSystemTime) {
        canMovePrev = false;
      }
    }
  }

  private void updateEndFlag(String[] days, boolean bol) {
    for (int i = 0; i < days.length; i++) {
      long endSystemTime =
          Long.parseLong(SpecialCalendar.toTimeMillis(
              dataList.get(dataList.size() - 1).getMedicationDate()));
      long nextMonthDay = Long.parseLong(
          SpecialCalendar.toTimeMillis(adapter.getYear(i) + "-" + adapter.getMonth(i) + "-" + days[i])
      );
      // The last entry date is in this week, so forward paging stops.
      if (endSystemTime == nextMonthDay) {
        canMoveNext = false;
      }
    }
  }

  private void applyDate(String selectedDate) {
    // Expects a date of three numeric parts split by '-', such as 2024-3-5.
    selectedYear = Integer.parseInt(selectedDate.split("-")[0]);
    selectedMonth = Integer.parseInt(selectedDate.split("-")[1]);
    selectedDay = Integer.parseInt(selectedDate.split("-")[2]);
    displayYear = selectedYear;
    displayMonth = selectedMonth;
    savedDay = selectedDay;
    initMonthInfo(selectedYear, selectedMonth);
    monthWeeks = countWeeksInMonth();
    monthWeekCount = monthWeeks;
    // Days that fit in the month's first row. For first weekday 3 that is 5 days: day 12 gives (12
    // - 5) / 7 + 1 = 2, and day 13 gives 8 / 7 + 2 = 3.
    int firstWeekLength = 7 - firstWeekday + 1;
    // With first weekday 7 the first row holds only day 1, so days 2 to 8 are week 2.
    if (firstWeekday == 7) {
      weekTotal = (selectedDay + 5) / 7 + 1;
    } else {
      if (selectedDay <= firstWeekLength) {
        weekTotal = 1;
      } else if ((selectedDay - firstWeekLength) % 7 == 0) {
        weekTotal = (((selectedDay) - firstWeekLength) / 7 + 1);
      } else {
        weekTotal = (selectedDay - firstWeekLength) / 7 + 2;
      }
    }
    weekIndex = weekTotal;
    // A date in a partly filled last row is shown as week 1 of the next month.
    advanceMonthIfNeeded();
  }

  private void notifyTitleChanged(String title) {
    if (callBack != null) {
      callBack.onTitleChanged(title);
    }
  }

  /**
   * Besides the callback, each selection asks the host activity to rebuild its root layout;
   * neither happens without a callback.
   */
  private void notifyDateSelected(String date) {
    if (callBack != null) {
      callBack.onDateSelected(date);
      ((PlanDetailActivity) getActivity()).createRootLayout();
    }
  }

  /**
   * Re-selects the date stored by the last refreshData, which must already have built the grid.
   * The title uses fixed substrings, so currentDate has to be in zero-padded yyyy-MM-dd form.
   */
  public void refreshCurrentDate() {
    applyDate(currentDate);
    notifyDateSelected(currentDate);
    notifyTitleChanged(currentDate.substring(0, 4) + "年" + currentDate.substring(5, 7) + "月");
    createAdapter();
  }

  /**
   * A first weekday of w adds w - 1 leading cells. For example, 30 days with first weekday 3 is 32
   * cells, 5 weeks; 28 days starting on 1 is exactly 4.
   */
  public int countWeeksInMonth() {
    int firstDayOffset = 0;
    if (firstWeekday == 7) {
      firstDayOffset = 6;
    } else {
      firstDayOffset = firstWeekday - 1;
    }

    if ((daysInMonth + firstDayOffset) % 7 == 0) {
      weekCountResult = (daysInMonth + firstDayOffset) / 7;
    } else {
      weekCountResult = (daysInMonth + firstDayOffset) / 7 + 1;
    }

    return weekCountResult;
  }

  /**
   * Keeps weekIndex in range for displayMonth, and January and December wrap the year.
   */
  public void advanceMonthIfNeeded() {
    if (weekIndex > monthWeekCount) {
      if (displayMonth + 1 <= 12) {
        displayMonth++;
      } else {
        displayMonth = 1;
        displayYear++;
      }
      weekIndex = 1;
      monthWeekCount = countWeeks(displayYear, displayMonth);
    } else if (weekIndex == monthWeekCount) {
      int lastDayWeekday = getLastDayWeekday(displayYear, displayMonth);
      if (lastDayWeekday != 7) {
        if (displayMonth + 1 <= 12) {
          displayMonth++;
        } else {
          displayMonth = 1;
          displayYear++;
        }
        weekIndex = 1;
        monthWeekCount = countWeeks(displayYear, displayMonth);
      }
    } else if (weekIndex < 1) {
      if ((displayMonth - 1) >= 1) {
        displayMonth--;
      } else {
        displayMonth = 12;
        displayYear--;
      }
      monthWeekCount = countWeeks(displayYear, displayMonth);
      // Going back lands on the last row only if it is full; a partial last row is shown as the
      // following month's week 1, so monthWeekCount - 1 is used instead.
      weekIndex = getLastDayWeekday(displayYear, displayMonth) == 7 ? monthWeekCount
          : (monthWeekCount - 1);
    }
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    // The finger moved more than 80 px left, which pages forward; more than 80 px right pages
    // back. Smaller moves return false.
    if (e1.getX() - e2.getX() > 80) {
      canMoveNext = true;
      updateEndFlag(adapter.getDays(), true);
      if (canMoveNext) {
        canMovePrev = true;
        weekIndex++;
        switchPage(0, R.anim.ding_push_left_in, R.anim.ding_push_left_out);
        return true;
      }
    } else if (e1.getX() - e2.getX() < -80) {
      canMovePrev = true;
      updateStartFlag(adapter.getDays());
      if (canMovePrev) {
        canMoveNext = true;
        weekIndex--;
        switchPage(0, R.anim.ding_push_right_in, R.anim.ding_push_right_out);
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean onDown(MotionEvent e) {
    return false;
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    return false;
  }

  @Override
  public void onLongPress(MotionEvent e) {
  }

  @Override
  public void onShowPress(MotionEvent e) {

  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }

  /**
   * Gets the formatted year-month title, the chosen date string, and the last entry date with the
   * entry count.
   */
  public interface callBackDate {

    void onTitleChanged(String title);

    void onDateSelected(String date);

    void onDateRangeChanged(String date, int dataCount);
  }

  /**
   * Gets screen-wide touches from the activity. DOWN and MOVE always go to the detector; UP goes
   * only when the move is more than 50 px sideways and at most 50 px up or down, and onFling still
   * applies its own 80 px limit.
   */
  PlanDetailActivity.MyTouchListener touchListener = new PlanDetailActivity.MyTouchListener() {

    @Override
    public void onTouch(MotionEvent ev) {
      if (ev.getAction() == MotionEvent.ACTION_DOWN) {
        downX = ev.getX();
        downY = ev.getY();
        gestureDetector.onTouchEvent(ev);
      }
      if (ev.getAction() == MotionEvent.ACTION_MOVE) {
        gestureDetector.onTouchEvent(ev);
      }
      if (ev.getAction() == MotionEvent.ACTION_UP) {
        upX = ev.getX();
        upY = ev.getY();
        // vertical swipes are ignored; only horizontal ones go to the gesture detector
        if (downY - upY > 50.0F) {
        } else if (upY - downY > 50.0F) {
        } else if (downX - upX > 50.0F) {

          gestureDetector.onTouchEvent(ev);
        } else if (upX - downX > 50.0F) {

          gestureDetector.onTouchEvent(ev);
        }
      }
    }
  };
}
