/*
 * Displays a list of Reminder items in a RecyclerView, followed by one footer row that holds the
 * add and modify buttons. setData copies the incoming list, works out which positions begin a new
 * date group, and then refreshes the view. During binding, those positions decide where the date
 * label appears. Each item is also compared with the one before it to mark the first upcoming
 * reminder. Every click goes to one optional BottomBtnListener, and listeners are attached only at
 * bind time, so the listener has to be set before rows are bound.
 */
package com.evrodor.dingbox.dingbox.home.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.dingbox.home.net.bean.Reminder;
import com.evrodor.dingbox.dingbox.net.bean.Medicine;

import java.util.ArrayList;
import java.util.List;

public class HomeReminderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private Context mContext;
  /**
   * View type for the single trailing footer row. List rows use TYPE_LIST_ITEM (0).
   */
  private int TYPE_FOOT_ITEM = 1;
  private int TYPE_LIST_ITEM = 0;

  private List<Reminder> reminderList = new ArrayList<>();
  /**
   * Indices of the first item for each distinct date string. The field stays null until setData
   * runs, but no list row can be bound before then because the list is empty.
   */
  private List<Integer> dateStrPositions;

  private BottomBtnListener bottomBtnListener;

  /**
   * Keeps the first index at which each date string appears, even if that string appears again
   * later. For example, date strings A, A, B, A give positions [0, 2].
   */
  private void getDateStrPosition(List<Reminder> dataList) {
    dateStrPositions = new ArrayList();
    List<String> titleList = new ArrayList<>();
    for (int i = 0; i < dataList.size(); i++) {
      Reminder item = dataList.get(i);
      if (!titleList.contains(item.getDateStr())) {
        dateStrPositions.add(i);
        titleList.add(item.getDateStr());
      }
    }
  }

  public List<Reminder> getData() {
    return reminderList;
  }

  @Override
  public int getItemCount() {

    // The extra slot is the footer, so an empty list still shows one row.
    return reminderList.size() + 1;
  }

  @Override
  public int getItemViewType(int position) {
    // Only the last position is the footer. Every earlier position indexes straight into
    // reminderList.
    return position == getItemCount() - 1 ? TYPE_FOOT_ITEM : TYPE_LIST_ITEM;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    int type = getItemViewType(position);
    if (type == TYPE_FOOT_ITEM) {
      ((FooterViewHolder) holder).setListener();
    } else {
      ((TimeItemViewHolder) holder).setData(reminderList.get(position), position);
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Kept so that TimeItemViewHolder can inflate medicine rows later.
    mContext = parent.getContext();
    if (viewType == TYPE_FOOT_ITEM) {
      return new FooterViewHolder(LayoutInflater.from(parent.getContext())
          .inflate(R.layout.ding_home_reminder_list_footer, parent, false));
    } else {
      return new TimeItemViewHolder(LayoutInflater.from(parent.getContext())
          .inflate(R.layout.ding_item_reminder_list, parent, false));
    }
  }

  public void setBottomBtnListener(BottomBtnListener bottomBtnListener) {
    this.bottomBtnListener = bottomBtnListener;
  }

  /**
   * A null list is ignored, and the previous contents stay shown. The list is copied before
   * clear() because a caller may pass back the list returned by getData(). Clearing that list
   * first would empty it before addAll could copy from it.
   */
  public void setData(List<Reminder> dataList) {
    if (dataList != null) {
      List<Reminder> newList = new ArrayList<>(dataList);
      reminderList.clear();
      reminderList.addAll(newList);
      getDateStrPosition(dataList);
      notifyDataSetChanged();
    }
  }

  /**
   * Receives the footer button clicks, taps on a reminder's time area (with its mreminderId), and
   * taps on the title bar (addRecord).
   */
  public interface BottomBtnListener {

    void onAddReminderClick();

    void onModifyReminderClick();

    void onReminderClick(int mreminderId);

    void addRecord();
  }

  private class FooterViewHolder extends RecyclerView.ViewHolder {

    private View addReminder;
    private View modifyReminder;

    public FooterViewHolder(View itemView) {
      super(itemView);
      addReminder = itemView.findViewById(R.id.add_reminder);
      modifyReminder = itemView.findViewById(R.id.modify_reminder);
    }

    /**
     * No click handlers are attached while bottomBtnListener is null.
     */
    public void setListener() {
      if (bottomBtnListener != null) {
        addReminder.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            bottomBtnListener.onAddReminderClick();
          }
        });
        modifyReminder.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            bottomBtnListener.onModifyReminderClick();
          }
        });
      }
    }
  }

  /**
   * 具体提醒信息
   **/
  private class TimeItemViewHolder extends RecyclerView.ViewHolder {

    private CheckedTextView titleBar;

    private TextView dateText;
    private ViewGroup timeContainer;
    private TextView timeText;

    private TextView reminderType;

    private LinearLayout medicineContainer;

    public TimeItemViewHolder(View itemView) {
      super(itemView);
      titleBar = (CheckedTextView) itemView.findViewById(R.id.ding_item_title);
      dateText = (TextView) itemView.findViewById(R.id.ding_item_date);
      timeText = (TextView) itemView.findViewById(R.id.ding_item_time);
      reminderType = (TextView) itemView.findViewById(R.id.reminder_type);
      medicineContainer = (LinearLayout) itemView.findViewById(R.id.medicine_container);
      timeContainer = (ViewGroup) itemView.findViewById(R.id.ding_item_time_container);
    }

    private void addMedicineViews(Reminder reminder) {
      // The holder may be recycled from another reminder, so the old medicine rows are removed
      // before the new ones are added.
      medicineContainer.removeAllViews();
      for (Medicine medicine : reminder.getMedicines()) {
        View view = View.inflate(mContext, R.layout.ding_home_item_medicine, null);
        ImageView medicineType = (ImageView) view.findViewById(R.id.medicine_type);
        if (medicine.isTypeCapsule()) {
          medicineType.setImageResource(R.drawable.ding_medicine_icon_capsule);
        } else if (medicine.isTypePill()) {
          medicineType.setImageResource(R.drawable.ding_medicine_icon_pill);
        } else {
          medicineType.setImageResource(R.drawable.ding_medicine_icon_default);
        }
        TextView medicineName = (TextView) view.findViewById(R.id.medicine_name);
        TextView dosePerTime = (TextView) view.findViewById(R.id.medicine_dose);
        medicineName.setText(medicine.getMedicineName());
        // The dose is shown after an "X " prefix, for example "X 2".
        dosePerTime.setText("X " + medicine.getDosePerTime());
        medicineContainer.addView(view);
      }
    }

    private void setNextTitle() {
      titleBar.setVisibility(View.VISIBLE);
      titleBar.setChecked(true);
      titleBar.setText(R.string.ding_next_time_remider);
    }

    private void setNowTitle() {
      titleBar.setVisibility(View.VISIBLE);
      titleBar.setChecked(false);
      titleBar.setText(R.string.ding_now_time_reminder);
    }

    public void setData(final Reminder reminder, int position) {
      // The date label shows only on the first row of each date group, so later rows with the same
      // date share it.
      if (dateStrPositions.contains(position)) {
        dateText.setVisibility(View.VISIBLE);
      } else {
        dateText.setVisibility(View.GONE);
      }
      dateText.setText(reminder.getDateStr());
      reminderType.setText(reminder.getTypeStr());
      // The title is hidden first because holders are reused, and a row only gets a title if one
      // of the branches below sets it.
      titleBar.setVisibility(View.GONE);
      if (reminder.isNowItem()) {
        setNowTitle();
      } else {
        if (reminder.isFutureItem()) {
          // The "next" title goes on a future item only if it is first in the list or follows a
          // past item. For example, with items at now−2h and now+1h, the second one gets the
          // title. A future item after a "now" item does not get it, because the "now" item is not
          // past.
          if (position == 0 || reminderList.get(position - 1).isPastItem()) {
            setNextTitle();
          }
        }
      }
      timeText.setText(reminder.getTimeStr());
      addMedicineViews(reminder);
      // Without a listener, no click handler is set for this row.
      if (bottomBtnListener != null) {
        timeContainer.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            bottomBtnListener.onReminderClick(reminder.getMreminderId());
          }
        });
      }
      if (bottomBtnListener != null) {
        titleBar.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            bottomBtnListener.addRecord();
          }
        });
      }
    }
  }
}
