/*
 * Lets the user build a new medicine reminder or change or delete a stored one, then sends it to
 * the server and caches the server's reply in the local reminder database. All state lives in the
 * ReminderNet kept under REMINDER_KEY in the fragment arguments, plus the IS_ADD_KEY mode flag.
 * Each method reads that reminder from the arguments and edits it in place, so addReminder() or
 * editReminder(id) must run before the view is built. Screens opened from here (medicine details,
 * reminder settings, type picker) send their results back through the public setters. Each of
 * those setters redraws only the part of the view it changed.
 */
package com.evrodor.dingbox.dingbox.reminder.ui;

import android.animation.LayoutTransition;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.dingboxdb.ReminderDBController;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.netbase.rx.BaseSubscriber;
import com.evrodor.dingbox.base.uibase.dialog.DingChooseDialog;
import com.evrodor.dingbox.base.uibase.dialog.DingSyncDialog;
import com.evrodor.dingbox.base.uibase.dialog.DingToast;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.dingbox.home.ui.HomeActivity;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.reminder.bean.MedicineBeanForAll;
import com.evrodor.dingbox.dingbox.reminder.net.ReminderApi;
import com.evrodor.dingbox.dingbox.reminder.net.bean.ReminderNet;
import com.evrodor.dingbox.dingbox.reminder.net.bean.ReqReminderDel;
import com.evrodor.dingbox.dingbox.reminder.net.bean.RespReminderDel;
import com.evrodor.dingbox.dingbox.reminder.ui.view.CustomDayReminderView;
import com.evrodor.dingbox.dingbox.reminder.ui.view.EveryDayReminderView;
import com.evrodor.dingbox.dingbox.reminder.ui.view.IntervalDayReminderView;
import com.evrodor.dingbox.dingbox.reminder.ui.view.MedicineItemView;
import com.evrodor.dingbox.dingbox.reminder.ui.view.PickIntervalNumDialog;
import com.evrodor.dingbox.dingbox.reminder.ui.view.PickTimeDialog;
import com.evrodor.dingbox.dingbox.reminder.ui.view.ReminderView;
import com.evrodor.dingbox.view.DingStatusLayout;

import java.util.ArrayList;
import java.util.Date;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 添加或者编辑某个服药提醒
 *
 * <p>data 格式为：</p>
 *
 * <pre>{"ReminderKey" : ReminderNet实例,  "isAddKey" : boolean  }</pre>
 */
public class AddOrEditReminderFragment extends BaseFragment
    implements View.OnClickListener, ReminderView.Listener {

  /**
   * Argument key for the mode flag: true means a new reminder is being created, false means an
   * existing one is being edited.
   */
  public static final String IS_ADD_KEY = "isAddKey";
  /**
   * Argument key for the ReminderNet that every method reads and changes in place.
   */
  public static final String REMINDER_KEY = "ReminderKey";
  private View addMedicine;
  private TextView backBtn;
  /**
   * Progress dialog shown while an add, edit or delete request runs; each request's onFinally
   * closes it.
   */
  private DingSyncDialog dingSyncDialog;
  private TextView reminderDel;
  /**
   * Status code 1 in this layout marks a time conflict: checkTime adds it and removes it, and both
   * save paths refuse to send while it is present.
   */
  private DingStatusLayout statusLayout;
  private ViewGroup doseTypeContainer;
  /**
   * Dialogs are created once in initViews and reused each time a time or interval is picked.
   */
  private PickIntervalNumDialog pickIntervalNumDialog;
  private PickTimeDialog pickTimeDialog;
  private TextView saveBtn;
  /**
   * 用于判断是否保存的
   */
  private ArrayList originData;
  /**
   * Opens ReminderSettingFragment with the current reminder's info.
   */
  private View reminderSetting;
  /**
   * Confirmation dialog for deleting; only its confirm button starts delReminderServer.
   */
  private DingChooseDialog dingChooseDialog;
  private TextView title;
  private LinearLayout medicineContainer;
  private LinearLayout topBar;
  /**
   * The type-specific editor (every day, custom days or interval) currently in doseTypeContainer;
   * refreshReminderTypeView replaces it.
   */
  private ReminderView reminderView;

  /**
   * Starts with an empty Bundle so addReminder and editReminder can fill in the keys before the
   * fragment is shown.
   */
  public AddOrEditReminderFragment() {
    final Bundle args = new Bundle();
    setArguments(args);
  }

  /**
   * Checks run in order: an empty medicine list is refused first, and the time conflict is checked
   * only for every-day and interval types. On success the server's copy is cached and the home
   * screen reloads. Result code 1 shows the limit-reached message, and any other failure shows
   * nothing.
   */
  private void addReminderServer() {
    final ReminderNet data = (ReminderNet)getArguments().getSerializable(REMINDER_KEY);
    if (data.getMedicines().isEmpty()) {
      DingToast.show("药品不能为空");
    } else if ((data.getInfo().isEveryType() || data.getInfo().isIntervalType()) && statusLayout
        .contains(1)) {
      DingToast.show("与已有服药提醒时间冲突");
    } else {
      reminderView.getTimeWithDate();
      dingSyncDialog.show(getChildFragmentManager(), dingSyncDialog.getClass().getSimpleName
          ());
      final Subscription subscribe = new AuthRetrofitFactory(getActivity())
          .create()
          .create(ReminderApi.class)
          .addReminder(data)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new BaseSubscriber<BaseResponse<ReminderNet>>() {
            @Override
            public void onFinally() {
              dingSyncDialog.dismiss();
            }

            @Override
            public void onNext(BaseResponse<ReminderNet> reminderNetBaseResponse) {
              if (reminderNetBaseResponse.isSuccess()) {
                ReminderDBController.cacheReminder(reminderNetBaseResponse.getData());
                HomeActivity.launchRefreshData(getActivity());
              } else if (reminderNetBaseResponse.getCode() == 1) {
                DingToast.show("用药提醒设置已达上限");
              }
            }
          });
      // Registered with the base fragment's subscription list.
      addRxSubscription(subscribe);
    }
  }

  /**
   * Recomputes the conflict flag (status 1) from the reminder's enabled times. In edit mode the
   * reminder's own id is also passed to the check. Does nothing if no reminder is stored.
   */
  private void checkTime() {
    final ReminderNet data = (ReminderNet)getArguments().getSerializable(REMINDER_KEY);
    if (data != null) {
      if (getArguments().getBoolean(IS_ADD_KEY)) {
        if (ReminderDBController.isTimeValid(data.getEnableTimes())) {
          statusLayout.remove(1);
        } else {
          statusLayout.add(1);
        }
      } else {
        if (ReminderDBController.isTimeValid(data.getEnableTimes(),
            data.getInfo().getMreminderId())) {
          statusLayout.remove(1);
        } else {
          statusLayout.add(1);
        }
      }
    }
  }

  /**
   * Deletes the reminder on the server by its id. Only after a successful reply is the local row
   * removed and the home screen refreshed; on failure the local data stays unchanged.
   */
  private void delReminderServer() {
    dingSyncDialog.show(getChildFragmentManager(), dingSyncDialog.getClass().getSimpleName
        ());
    final ReminderNet data = (ReminderNet)getArguments().getSerializable(REMINDER_KEY);
    final Subscription subscribe = new AuthRetrofitFactory(getActivity())
        .create()
        .create(ReminderApi.class)
        .delReminder(new ReqReminderDel(data.getInfo().getMreminderId()))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new BaseSubscriber<BaseResponse<RespReminderDel>>() {
          @Override
          public void onFinally() {
            dingSyncDialog.dismiss();
          }

          @Override
          public void onNext(BaseResponse<RespReminderDel> respReminderDelBaseResponse) {
            if (respReminderDelBaseResponse.isSuccess()) {
              // Reads the reminder from the arguments again inside the callback and takes its id.
              final ReminderNet data = (ReminderNet)getArguments().getSerializable(
                  REMINDER_KEY);
              ReminderDBController.delById(data.getInfo().mreminderId);
              HomeActivity.launchRefreshData(getActivity());
            }
          }
        });
    addRxSubscription(subscribe);
  }

  /**
   * When a snapshot from initViews exists and the current copy equals it, nothing is sent and the
   * home screen is simply reopened. Otherwise the checks match the add path, and any unsuccessful
   * reply shows a generic failure message.
   */
  private void editReminderServer() {
    final ReminderNet data = (ReminderNet)getArguments().getSerializable(REMINDER_KEY);
    if (originData != null && (data.getCopyData().equals(originData))) {
      HomeActivity.launchRefreshData(getActivity());
    } else if (data.getMedicines().isEmpty()) {
      DingToast.show("药品不能为空");
    } else if ((data.getInfo().isEveryType() || data.getInfo().isIntervalType()) && statusLayout
        .contains(1)) {
      DingToast.show("与已有服药提醒时间冲突");
    } else {
      reminderView.getTimeWithDate();
      dingSyncDialog.show(getChildFragmentManager(), dingSyncDialog.getClass().getSimpleName
          ());
      data.getOldReminderId();

      final Subscription subscribe = new AuthRetrofitFactory(getActivity())
          .create()
          .create(ReminderApi.class)
          .editReminder(data)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new BaseSubscriber<BaseResponse<ReminderNet>>() {
            @Override
            public void onFinally() {
              dingSyncDialog.dismiss();
            }

            @Override
            public void onNext(BaseResponse<ReminderNet> reminderNetBaseResponse) {
              if (reminderNetBaseResponse.isSuccess()) {
                ReminderDBController.cacheReminder(reminderNetBaseResponse.getData());
                HomeActivity.launchRefreshData(getActivity());
              } else {
                DingToast.show("修改提醒失败");
              }
            }
          });
      addRxSubscription(subscribe);
    }
  }

  /**
   * Finds the fragment only if it was added with its class simple name as the tag; otherwise this
   * returns null.
   */
  public static AddOrEditReminderFragment getCachedInstance(FragmentActivity activity) {
    return (AddOrEditReminderFragment)activity.getSupportFragmentManager()
        .findFragmentByTag(AddOrEditReminderFragment.class.getSimpleName());
  }

  /**
   * Rebuilds every medicine row from the list, so rows always match the data after an add, replace
   * or delete. Does nothing before the view exists.
   */
  private void refreshMedicinesList() {
    if (getView() != null) {
      final ReminderNet data = (ReminderNet)getArguments().getSerializable(
          REMINDER_KEY);
      medicineContainer.removeAllViews();
      LinearLayout.LayoutParams layoutParams = new LinearLayout
          .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      // Each row keeps its own medicine bean, so tapping it opens the details screen for that
      // exact entry.
      for (final MedicineBeanForAll medicineBean : data.getMedicines()) {
        MedicineItemView medicineItemView = new MedicineItemView(getContext());
        medicineItemView.setData(medicineBean, this);
        medicineItemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            MedicineDetailsFragment detailsFragment = new MedicineDetailsFragment();
            detailsFragment.editData(medicineBean);
            ((ReminderActivity)getActivity()).replaceFragment(detailsFragment);
          }
        });
        medicineContainer
            .addView(medicineItemView, layoutParams);
      }
    }
  }

  /**
   * 根据reminderTypeInfo初始化相应的view
   */
  private void refreshReminderTypeView() {
    // Picks the editor from the reminder type. Only the custom and interval editors get dialog
    // listeners.
    if (getView() != null) {
      doseTypeContainer.removeAllViews();
      final ReminderNet reminderNet = (ReminderNet)getArguments().getSerializable(
          REMINDER_KEY);
      // Unlike the other reads of the mode flag, this one defaults to true when the key is
      // missing.
      final boolean isAdd = getArguments().getBoolean(IS_ADD_KEY, true);
      if (reminderNet.getInfo().isEveryType()) {
        reminderView = new EveryDayReminderView(getContext());
      } else if (reminderNet.getInfo().isCustomType()) {
        reminderView = new CustomDayReminderView(getContext());
        ((CustomDayReminderView)reminderView)
            .setTimeClickListener(new CustomDayReminderView.TimeListener() {
              @Override
              public void onTimeClick(int index, ReminderNet.PlanTime planTime) {
                pickTimeDialog
                    .show(getChildFragmentManager(), PickTimeDialog.class.getSimpleName());
                // planTime holds seconds; multiplying by the long literal keeps the sum in long
                // arithmetic while converting to milliseconds, e.g. 90 becomes 90000.
                pickTimeDialog.setData(index, new Date(planTime.planTime * 1000L), isAdd,
                    reminderNet.getInfo().getMreminderId());
              }
            });
      } else if (reminderNet.getInfo().isIntervalType()) {
        reminderView = new IntervalDayReminderView(getContext());
        ((IntervalDayReminderView)reminderView)
            .setIntervalDayListener(new IntervalDayReminderView.IntervalNumListener() {
              @Override
              public void intervalNumClick(int dayNum) {
                pickIntervalNumDialog
                    .show(getChildFragmentManager(),
                        PickIntervalNumDialog.class.getSimpleName());
                pickIntervalNumDialog.setData(dayNum);
              }
            });
      }
      reminderView.setTime(reminderNet.planTimes, isAdd);
      // Every time change in the editor re-runs the conflict check.
      reminderView.setOnChangeListener(new ReminderView.OnTimeChangeListener() {
        @Override
        public void onTimesChange() {
          checkTime();
        }
      });
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
          (ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
      doseTypeContainer.addView(reminderView, layoutParams);
      reminderView.setDoseTypeListener(this);
      // Runs the check once at build time so the conflict flag matches the times already loaded.
      checkTime();
    }
  }

  /**
   * 格式为：MedicineBeanForAll类
   */
  public void addMedicine(MedicineBeanForAll medicineBean) {
    // Equality follows MedicineBeanForAll.equals. An equal entry is replaced at its old position,
    // and any other bean is appended. Example: with [A, B], adding B2 equal to B removes index 1
    // and inserts B2 there, giving [A, B2].
    final ReminderNet data = (ReminderNet)getArguments().getSerializable(
        REMINDER_KEY);
    if (data.getMedicines().contains(medicineBean)) {
      int index = data.getMedicines().indexOf(medicineBean);
      data.getMedicines().remove(index);
      data.getMedicines().add(index, medicineBean);
    } else {
      data.getMedicines().add(medicineBean);
    }
    if (getView() != null) {
      refreshMedicinesList();
    }
  }

  /**
   * Switches to add mode with a new default reminder; call before the view is built.
   */
  public void addReminder() {
    getArguments().putBoolean(IS_ADD_KEY, true);
    getArguments().putSerializable(REMINDER_KEY, ReminderNet.createDefaultReminderNet());
  }

  public boolean containsMedicine(MedicineBeanForAll medicineBean) {
    final ReminderNet reminderNet = (ReminderNet)getArguments().getSerializable(
        REMINDER_KEY);
    return reminderNet.getMedicines().contains(medicineBean);
  }

  /**
   * Removes the first equal entry and redraws; a bean that is not in the list changes nothing.
   */
  public void delMedicine(MedicineBeanForAll medicineBean) {
    final ReminderNet data = (ReminderNet)getArguments().getSerializable(
        REMINDER_KEY);
    if (data.getMedicines().contains(medicineBean)) {
      int index = data.getMedicines().indexOf(medicineBean);
      data.getMedicines().remove(index);
      refreshMedicinesList();
    }
  }

  /**
   * Switches to edit mode with the reminder loaded from the local database by id.
   */
  public void editReminder(int id) {
    getArguments().putBoolean(IS_ADD_KEY, false);
    getArguments()
        .putSerializable(REMINDER_KEY, ReminderDBController.getReminderById(id));
  }

  @Override
  public int getLayoutID() {
    return R.layout.ding_fragment_add_reminder;
  }

  @Override
  public void initData() {
    backBtn.setOnClickListener(this);
    saveBtn.setOnClickListener(this);
    addMedicine.setOnClickListener(this);
    reminderSetting.setOnClickListener(this);
    reminderDel.setOnClickListener(this);
  }

  @Override
  public void initViews(View rootView) {
    // In edit mode this takes the comparison snapshot only once. A rebuilt view keeps the first
    // one, so changes made on other screens still count as edits.
    if (!getArguments().getBoolean(IS_ADD_KEY) && originData == null) {
      originData = ((ReminderNet)getArguments().getSerializable(REMINDER_KEY))
          .getCopyData();
    }
    topBar = (LinearLayout)rootView.findViewById(R.id.top_bar);
    // Animates rows that appear in or leave the top bar, using the transition's own appearing and
    // disappearing animators.
    LayoutTransition transition = new LayoutTransition();
    transition.setAnimator(LayoutTransition.APPEARING,
        transition.getAnimator(LayoutTransition.APPEARING));
    transition.setAnimator(LayoutTransition.DISAPPEARING,
        transition.getAnimator(LayoutTransition.DISAPPEARING));
    topBar.setLayoutTransition(transition);
    dingSyncDialog = new DingSyncDialog();
    statusLayout = (DingStatusLayout)rootView.findViewById(R.id.status_container);
    addMedicine = rootView.findViewById(R.id.add_medicine);
    reminderSetting = rootView.findViewById(R.id.reminder_setting);
    doseTypeContainer = (ViewGroup)rootView.findViewById(R.id.dose_type_container);
    medicineContainer = (LinearLayout)rootView.findViewById(R.id.medicine_container);
    reminderDel = (TextView)rootView.findViewById(R.id.reminder_del);
    dingChooseDialog = new DingChooseDialog();
    dingChooseDialog
        .setData("确认删除该提醒？", new DingChooseDialog.OnChooseListener() {
          @Override
          public void onCancelClick() {

          }

          @Override
          public void onConfirmClick() {
            delReminderServer();
          }
        });
    backBtn = (TextView)rootView.findViewById(R.id.left);
    saveBtn = (TextView)rootView.findViewById(R.id.right);
    title = (TextView)rootView.findViewById(R.id.title);
    backBtn.setText(R.string.ding_cancel);
    saveBtn.setText(R.string.ding_save);

    if (getArguments().getBoolean(IS_ADD_KEY)) {
      title.setText(R.string.ding_add_reminder_title);
      reminderDel.setVisibility(View.GONE);
    } else {
      title.setText(R.string.ding_edit_reminder_title);
      reminderDel.setVisibility(View.VISIBLE);
    }
    pickIntervalNumDialog = new PickIntervalNumDialog();
    pickTimeDialog = new PickTimeDialog();
    // Fills the type editor and medicine rows from the reminder in the arguments.
    refreshView();
    statusLayout.checkStatusNoConn(true, 2);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.left) {
      getActivity().onBackPressed();
    } else if (v.getId() == R.id.right) {
      // Which request the save button sends depends on the mode flag.
      if (getArguments().getBoolean(IS_ADD_KEY)) {
        addReminderServer();
      } else {
        editReminderServer();
      }
    } else if (v.getId() == R.id.add_medicine) {
      ((ReminderActivity)getActivity()).replaceFragment(new AddMedicineFragment());
    } else if (v.getId() == R.id.reminder_setting) {
      final ReminderNet data = (ReminderNet)getArguments().getSerializable(
          REMINDER_KEY);
      ReminderSettingFragment reminderSettingFragment = new ReminderSettingFragment();
      reminderSettingFragment.setData(data.info);
      ((ReminderActivity)getActivity()).replaceFragment(reminderSettingFragment);
    } else if (v.getId() == R.id.reminder_del) {
      dingChooseDialog
          .show(getChildFragmentManager(), dingChooseDialog.getClass().getSimpleName());
    }
  }

  @Override
  public void onTypeClick() {
    SelectReminderTypeFragment selectReminderTypeFragment = new
        SelectReminderTypeFragment();
    selectReminderTypeFragment.setData(((ReminderNet)getArguments()
        .getSerializable(REMINDER_KEY)).getInfo().getType());
    ((ReminderActivity)getActivity()).replaceFragment(selectReminderTypeFragment);
  }

  /**
   * Rebuilds the type editor first, then the medicine list; each step skips when there is no view.
   */
  public void refreshView() {
    refreshReminderTypeView();
    refreshMedicinesList();
  }

  /**
   * Applies only when the current editor is the interval editor; otherwise the value is dropped.
   */
  public void setIntervalDay(int day) {
    if (reminderView != null && reminderView instanceof IntervalDayReminderView) {
      ((IntervalDayReminderView)reminderView).setIntervalDay(day);
    }
  }

  /**
   * Applies only when the current editor is the custom-day editor; editIndex picks the time slot
   * to replace.
   */
  public void setPickTime(int editIndex, Date date) {
    if (reminderView != null && reminderView instanceof CustomDayReminderView) {
      ((CustomDayReminderView)reminderView).setTimeByIndex(editIndex, date);
    }
  }

  /**
   * Changes the type on the stored reminder and rebuilds the editor to match; a null reminder is
   * not handled here.
   */
  public void setReminderType(int type) {
    final ReminderNet reminderNet = (ReminderNet)getArguments().getSerializable(
        REMINDER_KEY);
    reminderNet.getInfo().type = type;
    refreshReminderTypeView();
  }

  /**
   * Replaces the reminder's info without redrawing the view.
   */
  public void setSetInfo(ReminderNet.Info info) {
    final ReminderNet reminderNet = (ReminderNet)getArguments().getSerializable(
        REMINDER_KEY);
    reminderNet.setInfo(info);
  }

  @Override
  public void showBTNotOpen() {

  }

  @Override
  public void showBTOpen() {

  }

  @Override
  public void showDeviceNoConnect() {

  }

  @Override
  public void showNetConnected() {

  }

  @Override
  public void showNetNoConnect() {

  }
}
