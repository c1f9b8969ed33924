/*
 * Asks the server whether a box's firmware needs an update, then lets the user open
 * VersionFragment to perform it. initData turns the stored version into a decimal string and calls
 * checkVerison. That method hides back and the button, then runs versionCheck on the io scheduler
 * and delivers the result on the main thread. mCanbak is the shared state. It stays false while a
 * check runs or an update is pending, and it becomes true when no update is needed or the request
 * fails. ForceUpdateActivity reads it through isCanbak to block back. The button's click uses it
 * to choose between checking again and opening VersionFragment.
 */
package com.evrodor.dingbox.dingbox.box;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.database.bean.UpdateVersion;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.netbase.rx.BaseSubscriber;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.base.uibase.dialog.DingToast;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.dingbox.net.DingSettingApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ResCheckBoxFirmware;
import com.evrodor.dingbox.dingbox.setting.VersionFragment;
import com.evrodor.dingbox.util.dingbox.NetUtil;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 检测升级页面
 */

public class ForceUpdateFragment extends BaseFragment {
  private static final String TAG = "ForceUpdateFragment";
  private View       mTopBar;
  private ImageView  mBack;
  private TextView   mTvTitle;
  private TextView   mBtnRetry;
  /**
   * Starts false, so back is blocked from creation until a check ends with no update or an error.
   */
  private boolean    mCanbak   = false; // 是否可以返回
  private BoxInfo    mBoxInfo; // 要升级蓝牙盒子的信息
  private Subscription    mSubscription;
  private UpdateVersion   mUpdateVersion;
  private DingSettingApi  mDingSettingApi;
  public static final String INFO_KEY = "boxInfo_key";

  public static ForceUpdateFragment newInstance(BoxInfo boxInfo) {
    ForceUpdateFragment f = new ForceUpdateFragment();
    Bundle b = new Bundle();
    b.putSerializable(INFO_KEY, boxInfo);
    f.setArguments(b);
    return f;
  }

  @Override public int getLayoutID() {
    return R.layout.ding_fragment_forceupdate;
  }

  @Override public void initData() {
    Bundle arg = getArguments();
    if (null != arg) {
      mBoxInfo = (BoxInfo) arg.getSerializable(INFO_KEY);
      // Divides the stored version by ten to get the string sent to the server, e.g. 8 becomes
      // "0.8" and 12 becomes "1.2".
      String formatVersion = String.valueOf(Float.valueOf(mBoxInfo.getExtraInfo().getFirmwareVersion()) / 10F);
      checkVerison(formatVersion);
    }
  }

  /**
   * 1. 检测网络 2. 检测版本 3. 跳转到更新
   */
  private void checkVerison(String formatVersion) {
    if (NetUtil.netAvailable(getActivity()) || null != mBoxInfo) {
      // 1. 检测网络
      mCanbak = false;
      mBack.setVisibility(View.GONE);
      mBtnRetry.setVisibility(View.GONE);
      // 2. 检测版本
      mSubscription = getRetrofitApi().versionCheck(mBoxInfo.getSimpleBoxAddress(), formatVersion)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new BaseSubscriber<BaseResponse<ResCheckBoxFirmware>>() {

            // mUpdateVersion is filled only when the code is 1 (optional) or 2 (forced) and data
            // is present. Otherwise back is allowed again, and the button checks once more.
            @Override public void onNext(BaseResponse<ResCheckBoxFirmware> resCheckBoxFirmware) {
              if (resCheckBoxFirmware != null && (resCheckBoxFirmware.getCode() == ResCheckBoxFirmware.CODE_NEED_UPDATE
                  || resCheckBoxFirmware.getCode() == ResCheckBoxFirmware.CODE_FORCE_UPDATE)
                  && resCheckBoxFirmware.getData() != null) {
                ResCheckBoxFirmware response = resCheckBoxFirmware.getData();
                // Combines the box's name and address with the server's target version, MD5 and
                // download URL; the button later hands this object to VersionFragment.
                mUpdateVersion = new UpdateVersion();
                mUpdateVersion.setBoxName(mBoxInfo.getBoxName());
                mUpdateVersion.setBoxAddress(mBoxInfo.getSimpleBoxAddress());
                mUpdateVersion.setTargetVer(response.getTargetVer());
                mUpdateVersion.setFirmWareMd5(response.getFirmWareMd5());
                mUpdateVersion.setFirmWareUrl(response.getFirmWareUrl());
              } else {
                // No update to make: back leaves the page again.
                mCanbak = true;
              }
            }

            @Override public void onError(Throwable e) {
              // Shows a toast, relabels the button as retry, and sets mCanbak, which both allows
              // back and turns the next click into a new check.
              super.onError(e);
              getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                  DingToast.show(R.string.ding_bind_force_update_net_error);
                  mBtnRetry.setText(R.string.ding_retry);
                  mCanbak = true;
                }
              });
            }

            @Override public void onFinally() {
              // Reveals the button hidden at the start of the check; what its click does depends
              // on mCanbak at that moment.
              mBtnRetry.setVisibility(View.VISIBLE);
            }
          });
    }
  }

  @Override public void showNetNoConnect() {

  }

  @Override public void showNetConnected() {

  }

  @Override public void showBTOpen() {
  }

  @Override public void showBTNotOpen() {
  }

  @Override public void showDeviceNoConnect() {
  }

  @Override public void initViews(View root) {
    mTopBar = root.findViewById(R.id.forceupdate_frag_layout1);
    mBack = (ImageView) root.findViewById(R.id.iv_back);
    mTvTitle = (TextView) root.findViewById(R.id.tv_title);
    mBtnRetry = (TextView) root.findViewById(R.id.forceupdate_btn_retry);

    // Back stays hidden until a check finishes; it is not shown again anywhere in this class.
    mBack.setVisibility(View.GONE);

    mTvTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.ding_textcolor_black_style2));
    mTvTitle.setText(getString(R.string.ding_update_firmware));
    mBtnRetry.setVisibility(View.GONE);

    setClickListener();
  }

  /**
   * Built lazily once and reused by later retries.
   */
  private DingSettingApi getRetrofitApi() {
    if (null == mDingSettingApi) {
      mDingSettingApi = new AuthRetrofitFactory(getActivity()).create().create(DingSettingApi.class);
    }
    return mDingSettingApi;
  }

  private void setClickListener() {
    mBack.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        ((BaseActivity) getActivity()).onBackPressed();
      }
    });
    // After a failed check this runs checkVerison again; otherwise it opens VersionFragment with
    // the current mUpdateVersion and box.
    mBtnRetry.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // mCanbak is also true when the server reported no update, so in that case the button
        // checks again too; VersionFragment opens only while an update is pending.
        if (mCanbak) {
          // Uses the same divide-by-ten conversion as initData.
          checkVerison(String.valueOf(Float.valueOf(mBoxInfo.getExtraInfo().getFirmwareVersion()) / 10F));
          return;
        }
        addFragment(R.id.ding_activity_forceupdate,
            VersionFragment.newInstance(mUpdateVersion, mBoxInfo));
      }
    });
  }

  public boolean isCanbak() {
    return mCanbak;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Cancels a pending check so its callbacks do not run against the views of a destroyed
    // fragment.
    if (mSubscription != null && !mSubscription.isUnsubscribed()) {
      mSubscription.unsubscribe();
    }
  }
}
