/*
 * Shows the box's prompt-tone switch and keeps the box, the local database and the server in step
 * when it is tapped. initViews reads the BoxInfo from the arguments, loads that box's stored
 * config and sets toneOn from its audio switcher value. A tap flips toneOn and redraws the switch
 * first. syncToneSetting then sends the new state to the box through BoxManager's service, saves
 * it locally and posts it to the server, and a progress dialog shows the result. toneOn, boxConfig
 * and progressDialog are shared by these steps, so the click handler's order of toggle, then sync,
 * matters.
 */
package cn.lorvezo.dingbox.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorvezo.boxble.modle.BoxConfigInfo;
import cn.lorvezo.boxble.order.command.AudioSwitcherCommand;
import cn.lorvezo.boxble.order.command.base.BaseCommand;
import cn.lorvezo.dingbox.BoxManager;
import cn.lorvezo.dingbox.R;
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
import rx.Observable.OnSubscribe;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class PromptToneFragment extends BaseFragment {

  private ImageView backButton;
  private TextView titleView;
  private ImageView toneSwitchView;
  private TextView toneTipView;
  private DingSettingApi settingApi;
  DingProgressStatusDialog progressDialog;

  boolean toneOn;
  BoxInfo boxInfo;
  DeviceInfoDBController dbController;
  BoxConfigInfo boxConfig;

  /**
   * Chooses the drawable and tip text from toneOn alone, so it must run after every change to
   * toneOn for the switch to match the state.
   */
  final void updateToneView() {
    if (toneOn) {
      toneSwitchView.setImageResource(R.drawable.ding_voice_switch_open);
      toneTipView.setText(getString(R.string.ding_prompt_tone_tip1));
    } else {
      toneSwitchView.setImageResource(R.drawable.ding_voice_switch_closed);
      toneTipView.setText(getString(R.string.ding_prompt_tone_tip2));
    }
  }

  /**
   * Reads toneOn after the click handler has already flipped it, so the command and request carry
   * the state the user just chose.
   */
  final void syncToneSetting() {
    progressDialog = DingProgressStatusDialog.newInstance(1, getString(R.string.ding_setting_loading),
        getString(R.string.ding_setting_loaded));
    progressDialog.showDialog(getActivity().getSupportFragmentManager());
    // Switch the tone on the box first, then report the new setting to the server.
    Observable.create(new OnSubscribe<Boolean>() {
      @Override
      public void call(final Subscriber<? super Boolean> subscriber) {
        AudioSwitcherCommand command =
            new AudioSwitcherCommand(toneOn, new BaseCommand.CommandListener() {
              @Override
              public void onComplete() {

              }

              @Override
              public void onSuccess(Object response) {
                // Each command result becomes a single Boolean, and onCompleted is never called on
                // this subscriber, so the chain reports back only through the server call's
                // response or an error.
                subscriber.onNext(true);
              }

              @Override
              public void onError(int errorCode) {
                subscriber.onNext(false);
              }
            });
        BoxManager.getInstance(getActivity()).getService().sendCommand(command);
      }
    }).flatMap(new Func1<Boolean, Observable<BaseResponse>>() {
      @Override
      public Observable<BaseResponse> call(Boolean aBoolean) {
        Observable<BaseResponse> responseObservable;
        // After the box accepts, the value is stored with 1 for on and 2 for off, the same
        // encoding the request uses; for example, toneOn true writes 1 to both.
        if (aBoolean) {
          boxConfig.setAudioSwitcher(toneOn ? 1 : 2);
          dbController.updateInfo(boxConfig);
          ReqSettingConfig reqSettingConfig = new ReqSettingConfig();
          reqSettingConfig.setHwid(boxInfo.getBoxAddress());
          reqSettingConfig.setSoundSwitch(toneOn ? 1 : 2);
          responseObservable = getSettingApi().updateSetting(reqSettingConfig);
        } else {
          // When the box reports an error, nothing is saved locally, and the update call is still
          // made, with null in place of a request.
          responseObservable = getSettingApi().updateSetting(null);
        }
        return responseObservable;
      }
    }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new BaseSubscriber() {
          public void handleResponse(BaseResponse response) {
            // Only code 0 counts as success; any other code closes the dialog and shows the
            // failure toast.
            if (response.getCode() == 0) {
              progressDialog.showDone();
            } else {
              progressDialog.removeSelf();
              DingToast.makeToast(1, getString(R.string.ding_setting_load_fail), 300)
                  .show();
            }
          }

          @Override
          public void onError(Throwable e) {
            // Flips toneOn back only when the stored config does not hold the new value, undoing
            // the flip made by the click handler so the switch shows the earlier state.
            if (boxConfig.getAudioSwitcher() != (toneOn ? 1 : 2)) {
              toggleTone();
            }
            progressDialog.removeSelf();
            DingToast.makeToast(1, getString(R.string.ding_setting_load_fail), 300)
                .show();
          }

          @Override
          public void onNext(Object o) {
            handleResponse((BaseResponse) o);
          }

          @Override
          public void onCompleted() {

          }
        });
  }

  /**
   * Inverts toneOn and redraws the switch. It is used both by the click handler and by onError to
   * undo that click.
   */
  final void toggleTone() {
    if (toneOn)
      toneOn = false;
    else
      toneOn = true;
    updateToneView();
  }

  /**
   * Builds the Retrofit service on first use and keeps it in settingApi, so later syncs reuse the
   * same instance.
   */
  final DingSettingApi getSettingApi() {
    if (null == settingApi) {
      settingApi = new AuthRetrofitFactory(getActivity()).getRetrofit().create(DingSettingApi.class);
    }
    return settingApi;
  }

  /**
   * Stores the box under "boxInfo_key", the key initViews reads back; the fragment needs this
   * argument to load its config.
   */
  public static PromptToneFragment newInstance(BoxInfo boxInfo) {
    PromptToneFragment fragment = new PromptToneFragment();
    Bundle args = new Bundle();
    args.putSerializable("boxInfo_key", boxInfo);
    fragment.setArguments(args);
    return fragment;
  }

  private void bindListeners() {
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        ((BaseActivity) getActivity()).goBack();
      }
    });

    // The toggle runs before the sync so the view changes at once and syncToneSetting sends the
    // new value.
    toneSwitchView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        toggleTone();
        syncToneSetting();
      }
    });
  }

  @Override
  public int getLayoutId() {
    return R.layout.ding_fragment_prompt_tone;
  }

  @Override
  public void initViews(View view) {
    backButton = (ImageView) view.findViewById(R.id.iv_back);
    titleView = (TextView) view.findViewById(R.id.tv_title);
    toneSwitchView = (ImageView) view.findViewById(R.id.frag_prompt_tone_iv);
    toneTipView = (TextView) view.findViewById(R.id.frag_prompt_tone_tv2);
    boxInfo = (BoxInfo) getArguments().getSerializable("boxInfo_key");
    dbController = DeviceInfoDBController.getInstance();
    // The stored config is looked up by box id; the rest of the fragment reads and updates this
    // one object.
    boxConfig = dbController.queryConfig(boxInfo.getBoxId());
    // Only 1 means on; 2, or any other stored value, shows the switch as off.
    if (boxConfig.getAudioSwitcher() == 1) {
      toneOn = true;
    } else {
      toneOn = false;
    }
    updateToneView();
    titleView.setText(getString(R.string.ding_notice_voice));
    bindListeners();
  }

  @Override
  public void initData() {

  }

  @Override
  public void onStop() {
    super.onStop();
    // Sent from the host activity after the superclass call, each time onStop runs.
    getActivity().sendBroadcast(
        new Intent("lorvezo.intent.action.PROMPT_TONE"));
  }
}
