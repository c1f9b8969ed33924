/*
 * Runs the bind step for a box passed in through the arguments. It shows a progress dialog and
 * then acts on the box's status: a box with status 2 is bound at once, while one with status 3 is
 * first reset through ResetBoxStatusProcessor and bound 8 seconds after the reset succeeds. On
 * success the dialog is marked done, BindBoxHelper.bindSuccess is reported and, after a delay, the
 * host activity finishes. A failure or a null BoxInfo removes the dialog and shows the exception
 * layout, whose retry button reruns the same path with the original arguments.
 */
package com.evrodor.dingbox.outInterface;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.uibase.dialog.DingProgressStatusDialog;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.boxprocessor.BindActiveDeviceProcessor;
import com.evrodor.dingbox.boxprocessor.ResetBoxStatusProcessor;
import com.evrodor.dingbox.outInterface.outhelper.BindBoxHelper;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * 设备绑定状态刷新失败后，用户提示当前绑定错误，用户点击后重新进入绑定界面
 */
public class DingBindBoxFragment extends BaseFragment{
    private static final String TAG = "DingBindBoxFragment";
    /**
     * Bundle key under which newInstance stores the serializable BoxInfo; both initData and the
     * retry button read it back from here.
     */
    public static final String INFO_KEY = "boxInfo_key";
    public static final String REFRESH_KEY = "refresh_key";

    private ImageView mBack;
    private TextView mTvTitle;
    private View mContentLayout;
    private View mExceptionLayout;
    private View mTopBar;
    private TextView mTvExceptionTip;
    private TextView mBtnRetry;
    private View mSubExceptionlayout;

    /**
     * Created once in initData and reused across retries. startBindOrActive shows it only when it
     * is not already added, and showExceptionLayout removes it.
     */
    private DingProgressStatusDialog mDialog;

    /**
     * Holds the 8-second timer started after a successful reset and stays null until then.
     * onDestroy unsubscribes it so the delayed bindDevice call cannot run after the fragment is
     * destroyed.
     */
    private Subscription mBindTimerSub;

    @Override
    public void onDestroy() {
        if (mBindTimerSub != null) {
            mBindTimerSub.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public int getLayoutID() {
        return R.layout.ding_fragment_box_bind;
    }

    @Override
    public void initData() {
        // Built before startBindOrActive so that call can show it; the two strings are the
        // in-progress text and the done text.
        mDialog = DingProgressStatusDialog.newInstance(2,
            this.getString(R.string.ding_box_binding), this.getString(R.string.ding_bind_success));

        startBindOrActive((BoxInfo) getArguments().getSerializable(INFO_KEY));

    }

    /**
     * 绑定绑定小哇盒子
     * @param boxInfo boxInfo
     */
    private void bindDevice(BoxInfo boxInfo) {
        // The listener hides the back button while binding runs and shows it again on failure or
        // just before the activity finishes.
        BindActiveDeviceProcessor bindActiveDeviceProcessor = new BindActiveDeviceProcessor(
            this.getActivity(), boxInfo,
            new BindActiveDeviceProcessor.BindActiveListener() {
                @Override
                public void onStart() {
                    mBack.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onSuccess() {

                    if (mDialog != null && mDialog.isAdded()) {
                        // changeDone runs only while the dialog is attached to a fragment manager.
                        // If showExceptionLayout has already removed it, this step is skipped.
                        mDialog.changeDone();
                    }

                    // Handler() binds to the current thread's looper, so this callback must arrive
                    // on a looper thread. After 1510 ms success is reported; if the fragment has
                    // no activity by then, only BindBoxHelper.bindSuccess runs and nothing is
                    // finished.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) {
                                BindBoxHelper.bindSuccess();
                                return;
                            }
                            // Showing the back button and finishing the activity are UI
                            // operations, so they are posted with runOnUiThread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    mBack.setVisibility(View.VISIBLE);
                                    BindBoxHelper.bindSuccess();
                                    getActivity().finish();
                                }
                            });
                        }
                    }, 1510);
                }

                @Override
                public void onFail(int code, int subErrorCode) {
                    showExceptionLayout();
                    mBack.setVisibility(View.VISIBLE);
                }
            });

        bindActiveDeviceProcessor.start();
    }

    @Override
    public void initViews(View rootView) {
        mTopBar = rootView.findViewById(R.id.layout_toolbar);

        mBack = (ImageView) rootView.findViewById(R.id.iv_back);
        mTvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        mContentLayout = rootView.findViewById(R.id.frag_box_bind_layout);
        mExceptionLayout = rootView.findViewById(R.id.frag_box_bind_exception_layout);
        mSubExceptionlayout = rootView.findViewById(R.id.layout_exception);
        mBtnRetry = (TextView) rootView.findViewById(R.id.btn_retry);
        mTvExceptionTip = (TextView) rootView.findViewById(R.id.tv_exception);

        mBack.setImageResource(R.drawable.ding_back_blue_icon);
        mTopBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ding_blue));
        mTvTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.ding_white));
        mTvTitle.setText(getString(R.string.ding_find_box));

        setClickListener();

        mTvExceptionTip.setText(getString(R.string.ding_bind_box_fail));
        mSubExceptionlayout.setVisibility(View.GONE);
    }

    /**
     * Use this factory, because initData and the retry button both read the BoxInfo from the
     * arguments set here.
     */
    public static DingBindBoxFragment newInstance(BoxInfo boxInfo) {
        DingBindBoxFragment fragment = new DingBindBoxFragment();
        Bundle data = new Bundle();
        data.putSerializable(INFO_KEY, boxInfo);
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * 重置绑定小哇盒子状态
     *
     * @param deviceInfo deviceInfo
     */
    private void resetBoxStatus(final BoxInfo deviceInfo) {
        final ResetBoxStatusProcessor resetBoxStatusProcessor =
            new ResetBoxStatusProcessor(this.getActivity(), deviceInfo);
        resetBoxStatusProcessor.setListener(new ResetBoxStatusProcessor.ResetBoxStatusListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(final BoxInfo info) {
                // 停留8s再绑定
                info.setStatus(2);

                // The reset result is marked status 2 first, so bindDevice receives it in the same
                // state that startBindOrActive binds directly. Observable.timer emits once on the
                // main thread after 8 seconds; map is used only to call bindDevice, and the empty
                // subscribe discards its null result.
                mBindTimerSub = Observable.timer(8, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                    .map(new Func1<Long, String>() {
                        @Override public String call(Long aLong) {
                            bindDevice(info);
                            return null;
                        }
                    })
                    .subscribe();

            }

            @Override
            public void onFail(int errorCode, int subErrorCode) {
                // A failed reset shows the exception layout without binding; showExceptionLayout
                // also removes the dialog.
                showExceptionLayout();
            }
        });
        resetBoxStatusProcessor.start();
    }

    private void setClickListener() {
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // Retry returns to the content view first and then restarts from the stored arguments, so
        // a status 3 box is reset again rather than bound directly.
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContentLayout();
                startBindOrActive((BoxInfo) getArguments().getSerializable(INFO_KEY));
            }
        });
    }

    private void showContentLayout() {
        // isAdded guards getString, which needs an attached fragment, in case this runs from a
        // late callback.
        if (this.isAdded()) {
            mTvTitle.setText(getString(R.string.ding_find_box));
            mContentLayout.setVisibility(View.VISIBLE);
            mExceptionLayout.setVisibility(View.GONE);
        }
    }

    private void showExceptionLayout() {

        // commitAllowingStateLoss removes the dialog without throwing even if the activity has
        // already saved its state. The layout change below is skipped when the fragment is
        // detached.
        if(mDialog!=null && this.getActivity()!=null){
            this.getActivity().getSupportFragmentManager().beginTransaction()
                .remove(mDialog)
                .commitAllowingStateLoss();
        }

        if (this.isAdded()) {
            mTvTitle.setText(getString(R.string.ding_bind_exception));
            mContentLayout.setVisibility(View.GONE);
            mExceptionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Status 2 binds directly and status 3 resets first; any other status shows the dialog but
     * starts neither processor. A null BoxInfo goes straight to the exception layout without
     * showing the dialog.
     */
    private void startBindOrActive(BoxInfo boxInfo) {
        final BoxInfo info = boxInfo;
        if (info != null) {
            if (mDialog != null && !mDialog.isAdded()) {
                mDialog.finalShow(getFragmentManager());
            }
            if (boxInfo.getStatus() == 2) {
                bindDevice(info);
            } else if (boxInfo.getStatus() == 3) {
                resetBoxStatus(info);
            }
        } else {
            showExceptionLayout();
        }
    }

    /**
     * The network and Bluetooth state callbacks required by BaseFragment are left empty here.
     */
    @Override
    public void showNetConnected() {

    }

    @Override
    public void showNetNoConnect() {

    }

    @Override
    public void showDeviceNoConnect() {

    }

    @Override
    public void showBTOpen() {

    }

    @Override
    public void showBTNotOpen() {

    }
}
