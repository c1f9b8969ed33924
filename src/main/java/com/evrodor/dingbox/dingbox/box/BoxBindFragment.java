/*
 * Drives the binding of one box and shows its progress, failure or success. newInstance packs the
 * box and a refresh flag into the arguments; initData reads them, and startBindOrActive picks the
 * path by box status: 2 binds at once, and 3 resets the box first and binds CONNECT_DELAY seconds
 * after the reset succeeds. Processor callbacks switch between three panels (animated content,
 * exception with Retry, success with a Home button), and each switch is guarded by isAdded. Retry
 * restarts from the arguments, and onDestroy broadcasts a search action when the refresh flag was
 * set.
 */
package com.evrodor.dingbox.dingbox.box;

import static com.evrodor.dingbox.config.DingBoxConfig.CONNECT_DELAY;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.database.bean.BoxInfo;
import com.evrodor.dingbox.base.uibase.activity.BaseActivity;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.boxprocessor.BindActiveDeviceProcessor;
import com.evrodor.dingbox.boxprocessor.ResetBoxStatusProcessor;
import com.evrodor.dingbox.dingbox.home.ui.HomeActivity;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class BoxBindFragment extends BaseFragment {
    private static final String TAG = BoxBindFragment.class.getSimpleName();
    /**
     * Argument keys shared by newInstance and the readers in initData and the Retry handler.
     */
    public static final String INFO_KEY = "boxInfo_key";
    public static final String REFRESH_KEY = "refresh_key";

    private View mTopBar;
    private ImageView mBack;
    private TextView mTvTitle;
    private View mContentLayout;
    private ImageView bindingAnim;
    private View mExceptionLayout;
    private View mBindSuccesslayout;
    private TextView mBtnRetry;
    private TextView mBtnSuccess;
    private TextView mTvExceptionTip;
    private boolean bIsRefreshSearchPage;
    private BoxInfo boxInfo;
    /**
     * Set by showExceptionLayout and never cleared here, so it reports whether any attempt on this
     * fragment has failed.
     */
    private boolean bindFailed = false;

    public static BoxBindFragment newInstance(BoxInfo boxInfo, boolean isRefreshSearchPage) {
        BoxBindFragment fragment = new BoxBindFragment();
        Bundle args = new Bundle();
        args.putSerializable(INFO_KEY, boxInfo);
        // Stored as a boxed Boolean through putSerializable; getBoolean in initData still reads it
        // because the Bundle holds a Boolean under this key.
        args.putSerializable(REFRESH_KEY, isRefreshSearchPage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutID() {
        return R.layout.ding_fragment_box_bind;
    }

    @Override
    public void initData() {
        bIsRefreshSearchPage = getArguments().getBoolean(REFRESH_KEY, false);
        startBindOrActive((BoxInfo) getArguments().getSerializable(INFO_KEY));
    }

    @Override
    public void initViews(View rootView) {
        mTopBar = rootView.findViewById(R.id.layout_toolbar);
        mBack = (ImageView) rootView.findViewById(R.id.iv_back);
        mTvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        mContentLayout = rootView.findViewById(R.id.frag_box_bind_layout);
        bindingAnim = (ImageView) rootView.findViewById(R.id.ding_binding_animimage);
        mExceptionLayout = rootView.findViewById(R.id.frag_box_bind_exception_layout);
        mBindSuccesslayout = rootView.findViewById(R.id.frag_box_bind_success_layout);
        mBtnRetry = (TextView) rootView.findViewById(R.id.btn_retry);
        mBtnSuccess = (TextView) rootView.findViewById(R.id.forceupdate_btn_retry);
        mTvExceptionTip = (TextView) rootView.findViewById(R.id.tv_exception);
        mBack.setImageResource(R.drawable.ding_back_selector);
        mBack.setVisibility(View.GONE);
        mTopBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ding_white));
        mTvTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.ding_textcolor_black_style2));
        mTvTitle.setText(getString(R.string.ding_find_box));

        setClickListener();
        mTvExceptionTip.setText(getString(R.string.ding_bind_box_fail));
        // The binding image's background must be an AnimationDrawable or this cast fails; it is
        // started here and not stopped in this class.
        AnimationDrawable draw = (AnimationDrawable) bindingAnim.getBackground();
        draw.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bIsRefreshSearchPage) {
            // Sent on destroy and not on success, so the search screen is asked to refresh whether
            // binding succeeded, failed or was abandoned.
            getActivity().sendBroadcast(new Intent("lorvezo.intent.action.search"));
        }
    }

    public boolean getBindFailed() {
        return bindFailed;
    }

    private void bindDevice(BoxInfo box) {
        // onStart hides the back button with INVISIBLE, keeping its space in the toolbar; onFail
        // shows it again so the user can leave.
        new BindActiveDeviceProcessor(getActivity(), box,
            new BindActiveDeviceProcessor.BindActiveListener() {
                @Override public void onStart() {
                    mBack.setVisibility(View.INVISIBLE);
                }

                @Override public void onSuccess() {
                    // The success layout appears 1510 ms after the processor reports success. If
                    // the fragment has been detached by then, nothing is shown.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) {
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showSuccessLayout();
                                }
                            });
                        }
                    }, 1510);
                }

                // Any failure shows the same fixed bind-failure text set in initViews, whatever
                // the codes.
                @Override public void onFail(int errCode, int errMsg) {
                    showExceptionLayout();
                    mBack.setVisibility(View.VISIBLE);
                }
            }).start();
    }

    private void resetBoxStatus(BoxInfo box) {
        ResetBoxStatusProcessor resetBoxStatusProcessor =
            new ResetBoxStatusProcessor(getActivity(), box);
        resetBoxStatusProcessor.setListener(new ResetBoxStatusProcessor.ResetBoxStatusListener() {
            @Override public void onStart() {
            }

            @Override public void onSuccess(BoxInfo info) {
                // Sets status 2 on the box the reset reports, the value startBindOrActive sends
                // straight to binding.
                info.setStatus(2);
                // rebind once the reset box has had time to come back up
                Observable.timer(CONNECT_DELAY, TimeUnit.SECONDS,
                    AndroidSchedulers.mainThread()).map(new Func1<Long, String>() {
                    @Override public String call(Long aLong) {
                        if (isAdded()) {
                            bindDevice(info);
                        }
                        return null;
                    }
                }).subscribe();
            }

            // A failed reset shows the exception layout but, unlike a failed bind, leaves the back
            // button as it was.
            @Override public void onFail(int errCode, int errMsg) {
                showExceptionLayout();
            }
        });
        resetBoxStatusProcessor.start();
    }

    private void setClickListener() {
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) (getActivity())).onBackPressed();
            }
        });
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry re-reads the box from the arguments, so a box that arrived with status 3
                // goes through the reset and the 8-second wait again.
                showContentLayout();
                startBindOrActive(
                    (BoxInfo) getArguments().getSerializable(INFO_KEY));
            }
        });
        mBtnSuccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the back button before leaving for the home screen.
                mBack.setVisibility(View.VISIBLE);
                HomeActivity.launchRefreshDataAndCheckVersion(getActivity());
            }
        });
    }

    /**
     * Network, Bluetooth and device-state hooks from the base class are left empty on this screen.
     */
    @Override
    public void showNetConnected() {

    }

    @Override
    public void showNetNoConnect() {

    }

    @Override
    public void showBTOpen() {

    }

    @Override
    public void showBTNotOpen() {

    }

    @Override
    public void showDeviceNoConnect() {

    }

    /**
     * Each show method hides the other two panels; isAdded guards them because getString and the
     * views need an attached fragment, and late processor or timer callbacks can arrive after
     * detach.
     */
    private void showContentLayout() {
        if (isAdded()) {
            mTvTitle.setText(getString(R.string.ding_find_box));
            mContentLayout.setVisibility(View.VISIBLE);
            mBindSuccesslayout.setVisibility(View.GONE);
            mExceptionLayout.setVisibility(View.GONE);
            mBindSuccesslayout.setVisibility(View.GONE);
        }
    }

    private void showExceptionLayout() {
        if (isAdded()) {
            bindFailed = true;
            mTvTitle.setText(getString(R.string.ding_bind_exception));
            mContentLayout.setVisibility(View.GONE);
            mBindSuccesslayout.setVisibility(View.GONE);
            mExceptionLayout.setVisibility(View.VISIBLE);
            mBindSuccesslayout.setVisibility(View.GONE);
        }
    }

    private void showSuccessLayout() {
        if (isAdded()) {
            mTvTitle.setText(getString(R.string.ding_find_box));
            mContentLayout.setVisibility(View.GONE);
            mExceptionLayout.setVisibility(View.GONE);
            mBindSuccesslayout.setVisibility(View.VISIBLE);
            mExceptionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only statuses 2 and 3 start any work; any other status leaves the content panel and its
     * animation showing with nothing running. A null box shows the exception panel right away.
     */
    private void startBindOrActive(BoxInfo boxInfo) {
        if (boxInfo != null) {
            this.boxInfo = boxInfo;
            if (boxInfo.getStatus() == 2) {
                bindDevice(boxInfo);
            } else if (boxInfo.getStatus() == 3) {
                resetBoxStatus(boxInfo);
            }
        } else {
            showExceptionLayout();
        }
    }
}
