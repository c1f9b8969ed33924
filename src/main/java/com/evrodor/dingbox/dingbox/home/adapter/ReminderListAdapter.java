/*
 * Displays each ReminderNet as a row showing its time, type label and medicine names, with no
 * footer. setData replaces the whole list and refreshes the view. Binding fills the row and
 * attaches a click handler that reports the reminder's id from getInfo().getMreminderId().
 * mContext is taken from the parent in onCreateViewHolder and used to inflate the medicine rows.
 */
package com.evrodor.dingbox.dingbox.home.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.dingbox.reminder.bean.MedicineBeanForAll;
import com.evrodor.dingbox.dingbox.reminder.net.bean.ReminderNet;

import java.util.ArrayList;
import java.util.List;

public class ReminderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private Context mContext;
  private List<ReminderNet> reminderList = new ArrayList<>();
  private OnItemClickListener onItemClickListener;

  @Override
  public int getItemCount() {
    return reminderList.size();
  }

  /**
   * Reads the id through getInfo(), so each ReminderNet must carry a non-null info object.
   */
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ((TimeItemViewHolder) holder).setDataToView(reminderList.get(position));
    ((TimeItemViewHolder) holder)
        .setListener(reminderList.get(position).getInfo().getMreminderId(), onItemClickListener);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    mContext = parent.getContext();
    return new TimeItemViewHolder(LayoutInflater.from(parent.getContext())
        .inflate(R.layout.ding_item_reminder, parent, false));
  }

  /**
   * dataList must not be null, because ArrayList.addAll(null) throws a NullPointerException after
   * the list has already been cleared.
   */
  public void setData(List<ReminderNet> dataList) {
    reminderList.clear();
    reminderList.addAll(dataList);
    notifyDataSetChanged();
  }

  public void setOnItemClickListener(OnItemClickListener listener) {
    this.onItemClickListener = listener;
  }

  public interface OnItemClickListener {

    void onReminderClick(int reminderId);
  }

  private class TimeItemViewHolder extends RecyclerView.ViewHolder {

    private ViewGroup timeContainer;
    private TextView typeText;
    private TextView timeText;
    private LinearLayout medicineContainer;

    public TimeItemViewHolder(View itemView) {
      super(itemView);
      timeContainer = (ViewGroup) itemView.findViewById(R.id.ding_item_time_container);
      typeText = (TextView) itemView.findViewById(R.id.ding_item_reminder_type);
      timeText = (TextView) itemView.findViewById(R.id.ding_item_reminder_time);
      medicineContainer = (LinearLayout) itemView.findViewById(R.id.medicine_container);
    }

    public void setDataToView(ReminderNet reminderInfo) {
      timeText.setText(reminderInfo.getTimeStr());
      typeText.setText(reminderInfo.getTypeStr());
      // Clears medicine rows left from a recycled holder before adding this reminder's rows.
      medicineContainer.removeAllViews();
      for (MedicineBeanForAll medicine : reminderInfo.getMedicines()) {
        View view = View.inflate(mContext, R.layout.ding_item_medicine, null);
        TextView medicineName = (TextView) view.findViewById(R.id.medicine_name);
        medicineName.setText(medicine.getMedicineName());
        medicineContainer.addView(view);
      }
    }

    /**
     * The id and listener are captured as final values so that the click reports the reminder
     * bound at that moment.
     */
    public void setListener(final int mreminderId, final OnItemClickListener bottomBtnListener) {
      if (bottomBtnListener != null) {
        timeContainer.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            bottomBtnListener.onReminderClick(mreminderId);
          }
        });
      }
    }
  }
}
