/*
 * Lets the user pick an advance reminder of 0, 5 or 10 minutes for the current box. A tap on a
 * list row sets selectedTime, shows a progress dialog and calls saveSelection, which first sends
 * the value to the box as a command, then posts it to the settings API, and on response code 0
 * writes it into the locally stored config. On success it broadcasts an action and leaves the
 * page. On any failure it drops the dialog, shows a toast and calls syncSelection, which moves the
 * list back to savedTime. initData sets the adapter on listView, so initViews must have run before
 * it.
 */
package cn.lorvezo.dingbox.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorvezo.boxble.modle.BoxConfigInfo;
import cn.lorvezo.boxble.order.command.SettingOrderCommand;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.dingbox.BoxManager;
import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.adapter.AdvanceAlertAdapter;
import cn.lorvezo.dingbox.data.api.DingSettingApi;
import cn.lorvezo.dingbox.data.bean.BoxInfo;
import cn.lorvezo.dingbox.data.db.DeviceInfoDBController;
import cn.lorvezo.dingbox.data.request.ReqSettingConfig;
import cn.lorvezo.dingbox.data.response.BaseResponse;
import cn.lorvezo.dingbox.net.retrofit.AuthRetrofitFactory;
import cn.lorvezo.dingbox.net.task.BaseSubscriber;
import cn.lorvezo.dingbox.ui.base.BaseActivity;
import cn.lorvezo.dingbox.ui.base.BaseFragment;
import cn.lorvezo.dingbox.ui.dialog.DingProgressStatusDialog;
import cn.lorvezo.dingbox.ui.dialog.DingToast;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 设置-提早提醒者页面
 */

public class AdvanceAlertFragment extends BaseFragment {

    /**
     * 默认提早时间为0
     */
    private int savedTime = 0;
    /**
     * Written by a row tap and read by saveSelection when it builds both the box command and the
     * server request.
     */
    int selectedTime; // 新选择的时间
    /**
     * Config row loaded from the database in initData; it stays null when there is no box or no
     * row, and then the local update after a save is skipped.
     */
    BoxConfigInfo configInfo;
    private TextView titleView;
    private ImageView backView;
    private ListView listView; // 展示无延时,5分钟,10分钟ListView
    AdvanceAlertAdapter adapter;
    /**
     * A new dialog is created on every tap, and the result handlers remove or finish whichever one
     * is current.
     */
    DingProgressStatusDialog progressDialog;
    private DingSettingApi settingApi;

    /**
     * 保存选择的时间
     */
    final void saveSelection() {
        // Wraps the callback-based box command in an Observable that emits one Boolean and
        // completes, so the network call can be chained after it.
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                // 蓝牙通知盒子预约时间
                SettingOrderCommand settingOrderCommand = new SettingOrderCommand(10,
                    20, 20, selectedTime, new BaseCommand.CommandListener() {
                    @Override
                    public void onSuccess(Object data) {
                        // Routes success through deliverResult so success and error both emit one
                        // value and complete the same way.
                        deliverResult((Boolean) data);
                    }

                    @Override
                    public void onError(int errno) {
                        // The error code is dropped; false sends the flatMap below into its else
                        // branch.
                        subscriber.onNext(false);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onComplete() {
                    }

                    public void deliverResult(Boolean result) {
                        // Emits true without looking at its argument, so any success from the box
                        // leads to the request branch.
                        subscriber.onNext(true);
                        subscriber.onCompleted();
                    }
                });
                // Returns at once; the result comes back later through the listener above.
                BoxManager.getInstance(getActivity()).getCommandManager().execute(settingOrderCommand);
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.newThread()).flatMap(new Func1<Boolean, Observable<BaseResponse>>() {
            @Override
            public Observable<BaseResponse> call(Boolean result) {
                // The server is updated only with the new time when the box accepted it; otherwise
                // updateSetting is called with null.
                if (result) {
                    ReqSettingConfig request = new ReqSettingConfig();
                    request.setHwid(boxInfo.getBoxAddress());
                    request.setRemindTimeLength(selectedTime);
                    return getSettingApi().updateSetting(request);
                } else {
                    return getSettingApi().updateSetting(null);
                }
            }
        }).doOnNext(new Action1<BaseResponse>() {
                  @Override
                  public void call(BaseResponse response) {
                      // Runs on the background thread before the UI handlers, so the local delay
                      // is stored only when the server returns code 0 and a config row was loaded.
                      if (response != null && response.getCode() == 0 && configInfo != null) {
                          configInfo.setExtraDelay(selectedTime);
                          dbController.updateInfo(configInfo);
                      }
                  }
              }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
            new BaseSubscriber() {
                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    // Removes the progress dialog through a fragment transaction because no
                    // success state is shown on failure.
                    getActivity().getSupportFragmentManager().beginTransaction().remove(progressDialog).commit();
                    DingToast.makeToast(1, AdvanceAlertFragment.this.getString(R.string.ding_setting_load_fail), 300).show();

                    // Puts the list selection and selectedTime back to the last saved value, so
                    // the screen no longer shows the choice that failed.
                    syncSelection();
                }

                @Override
                public void onFinished() {

                }

                // 把收到的结果交给 handleResponse 处理
                @Override
                public void onNext(Object o) {
                    handleResponse((BaseResponse) o);
                }

                public void handleResponse(BaseResponse response) {
                    if (response != null && response.getCode() == 0) {
                        progressDialog.showDone();
                        // Tells other listeners that the advance time changed before the page
                        // navigates back.
                        getActivity().sendBroadcast(new Intent("lorvezo.intent.action.ADVANCE_TIME"));
                        ((BaseActivity) getActivity()).goBack();
                    } else {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(progressDialog).commit();
                        DingToast.makeToast(1, AdvanceAlertFragment.this.getString(R.string.ding_setting_load_fail), 300).show();

                        syncSelection();
                    }
                }

            });
    }

    /**
     * 同步选择的时间
     */
    final void syncSelection() {
        // A savedTime other than 0, 5 or 10 leaves row at 0 and selectedTime unchanged.
        int row = 0;
        if (savedTime == 0) {
            selectedTime = 0;
            row = 0;
        } else if (savedTime == 5) {
            selectedTime = 5;
            row = 1;
        } else if (savedTime == 10) {
            selectedTime = 10;
            row = 2;
        }
        adapter.setSelectedIndex(row);
    }

    BoxInfo boxInfo;
    DeviceInfoDBController dbController;

    /**
     * Builds the authenticated API once and reuses it for later saves.
     */
    final DingSettingApi getSettingApi() {
        if (settingApi == null) {
            settingApi = new AuthRetrofitFactory(getActivity()).createRetrofit().create(DingSettingApi.class);
        }
        return settingApi;
    }

    /**
     * newInstance constructor for creating fragment with arguments
     */
    public static AdvanceAlertFragment newInstance(BoxInfo boxInfo) {
        AdvanceAlertFragment fragment = new AdvanceAlertFragment();
        Bundle args = new Bundle();
        args.putSerializable("boxInfo_key", boxInfo);
        fragment.setArguments(args);
        return fragment;
    }

    private void bindListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).goBack();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Highlights the tapped row at once, before the save finishes; rows 0, 1 and 2 map
                // to 0, 5 and 10 minutes.
                adapter.setSelectedIndex(position);
                if (position == 0) {
                    selectedTime = 0;
                } else if (position == 1) {
                    selectedTime = 5;
                } else if (position == 2) {
                    selectedTime = 10;
                }
                progressDialog = DingProgressStatusDialog.newInstance(1,
                    getString(R.string.ding_setting_loading), getString(R.string.ding_setting_loaded));
                progressDialog.show(getActivity().getSupportFragmentManager());

                // Starts the save right away; there is no separate confirm step.
                saveSelection();
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_advance_alert;
    }

    @Override
    public void initViews(View contentView) {
        titleView = (TextView) contentView.findViewById(R.id.tv_title);
        backView = (ImageView) contentView.findViewById(R.id.iv_back);
        listView = (ListView) contentView.findViewById(R.id.frag_advance_alert_listview);

        titleView.setText(getString(R.string.ding_notice));
        bindListeners();
    }

    @Override
    public void initData() {
        // getArguments is set only when the fragment is built through newInstance.
        boxInfo = (BoxInfo) getArguments().getSerializable("boxInfo_key");
        adapter = new AdvanceAlertAdapter(getActivity());
        listView.setAdapter(adapter);

        if (boxInfo != null) {
            dbController = DeviceInfoDBController.getInstance();
            // The lookup uses the compact address, while the server request uses getBoxAddress.
            configInfo = dbController.queryByHwid(boxInfo.getCompactAddress());
            if (configInfo != null) {
                int extraDelay = configInfo.getExtraDelay();
                // A stored delay of 0 or any value other than 5 or 10 leaves savedTime at 0 and
                // does not select a row here.
                if (extraDelay == 5) {
                    savedTime = 5;
                    adapter.setSelectedIndex(1);
                } else if (extraDelay == 10) {
                    savedTime = 10;
                    adapter.setSelectedIndex(2);
                }
            }
        }
    }

}
