/*
 * Runs the bind-and-activate flow for one box. newInstance puts the box and a refresh flag into
 * the arguments, and initView wires the toolbar, the exception panel and the click handlers.
 * initData then reads the arguments and passes the box to dispatchBoxInfo. Depending on the box
 * status, dispatchBoxInfo either binds at once or first runs a status reset, waits 8 seconds and
 * then binds. Every path ends in showBindException, or on success in opening BoxHomeActivity and
 * finishing the host activity. The views must exist before initData runs, because a null box goes
 * straight to showBindException, which sets the title.
 */
package cn.lorvezo.dingbox.ui.box;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;
import cn.lorvezo.dingbox.data.bean.BoxInfo;
import cn.lorvezo.dingbox.processer.BindActiveDeviceProcesser;
import cn.lorvezo.dingbox.processer.ResetBoxStatusProcesser;
import cn.lorvezo.dingbox.ui.BoxHomeActivity;
import cn.lorvezo.dingbox.ui.base.BaseActivity;
import cn.lorvezo.dingbox.ui.base.BaseBLEActivity;
import cn.lorvezo.dingbox.ui.base.BaseFragment;
import cn.lorvezo.dingbox.ui.dialog.DingProgressStatusDialog;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * 绑定盒子，激活设备
 */

public class BoxBindFragment extends BaseFragment {

    private View toolbarLayout;
    ImageView backButton;
    private TextView titleView;

    /**
     * Only one of these two panels shows at a time: showBindingState shows bindLayout and
     * showBindException shows bindExceptionLayout.
     */
    private View bindLayout;
    private View bindExceptionLayout;

    private TextView retryButton;
    /**
     * This is an inner exception block, separate from bindExceptionLayout, and initView hides it.
     */
    private View exceptionLayout;
    private TextView exceptionTextView;
    /**
     * Read from the arguments in initData and checked only in onDestroy.
     */
    private boolean refreshOnResume;
    /**
     * Created in initData. dispatchBoxInfo shows it, a successful bind switches it to its done
     * state, and showBindException removes it.
     */
    DingProgressStatusDialog progressDialog;

    /**
     * The boolean is autoboxed and stored with putSerializable, and initData reads it back under
     * the same key with getBoolean, which defaults to false when it is absent.
     */
    public static BoxBindFragment newInstance(BoxInfo boxInfo, boolean refresh) {
        BoxBindFragment fragment = new BoxBindFragment();
        Bundle data = new Bundle();
        data.putSerializable("boxInfo_key", boxInfo);
        data.putSerializable("refresh_key", refresh);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_box_bind;
    }

    @Override
    public void initView(View view) {
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        titleView = (TextView) view.findViewById(R.id.tv_title);

        bindLayout = view.findViewById(R.id.frag_box_bind_layout);
        bindExceptionLayout = view.findViewById(R.id.frag_box_bind_exception_layout);
        exceptionLayout = view.findViewById(R.id.layout_exception);
        retryButton = (TextView) view.findViewById(R.id.btn_retry);
        exceptionTextView = (TextView) view.findViewById(R.id.tv_exception);


        // Recolors the shared toolbar layout for this screen: blue background, blue back icon and
        // white title.
        backButton.setImageResource(R.drawable.ding_back_blue_icon);
        toolbarLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ding_blue));
        titleView.setTextColor(ContextCompat.getColor(getActivity(), R.color.ding_white));
        titleView.setText(getString(R.string.ding_bind_box));
        // The listeners use backButton and retryButton, so they are attached only after both views
        // are found above.
        bindClickListeners();

        //exception layout
        exceptionTextView.setText(getString(R.string.ding_bind_box_fail));
        // Whether the binding panel or the exception panel shows is decided later by
        // showBindingState or showBindException.
        exceptionLayout.setVisibility(View.GONE);
    }

    @Override
    public void initData() {
        Bundle bundle = getArguments();
        // When true, the search broadcast is sent from onDestroy() every time it runs.
        refreshOnResume = bundle.getBoolean("refresh_key", false);
        progressDialog = DingProgressStatusDialog.newInstance(2,
                getString(R.string.ding_box_binding), getString(R.string.ding_bind_success));

        // A missing box argument gives null, so no dialog is shown and the exception panel appears
        // at once.
        dispatchBoxInfo((BoxInfo) bundle.getSerializable("boxInfo_key"));
    }

    private void dispatchBoxInfo(BoxInfo boxInfo) {
        // Any status other than 2 or 3 shows the dialog but starts no request.
        if (boxInfo != null) {
            // The isAdded check stops a retry from showing the dialog again while it is still
            // attached.
            if (progressDialog != null && !progressDialog.isAdded()) {
                progressDialog.show(getFragmentManager());
            }
            // status 2 is bound directly, status 3 is reset to 2 first
            if (boxInfo.getStatus() == 2) {
                bindActiveDevice(boxInfo);
            } else if (boxInfo.getStatus() == 3) {
                resetBoxStatus(boxInfo);
            }
        } else {
            showBindException();
        }
    }

    private void bindClickListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).goBack();
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry restores the binding panel first and then re-reads the box from the
                // arguments, so it runs the same status dispatch as the first attempt.
                showBindingState();
                dispatchBoxInfo((BoxInfo) getArguments().getSerializable("boxInfo_key"));
            }
        });
    }

    final void showBindingState() {
        // getString needs the fragment to be attached, so the guard skips all view updates after a
        // detach.
        if (isAdded()) {
            titleView.setText(getString(R.string.ding_bind_box));
            bindLayout.setVisibility(View.VISIBLE);
            bindExceptionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * This is reached from both failure callbacks and from a null box. The dialog is removed
     * before the layout switch. The title and layout change only happen when isAdded() passes.
     */
    final void showBindException() {
        if (progressDialog != null && getActivity() != null) {
            // The removal uses commitAllowingStateLoss, so it does not throw when a failure
            // callback arrives after the activity has saved its state.
            getActivity().getSupportFragmentManager().beginTransaction().remove(progressDialog).commitAllowingStateLoss();
        }
        if (isAdded()) {
            titleView.setText(getString(R.string.ding_bind_exception));
            bindLayout.setVisibility(View.GONE);
            bindExceptionLayout.setVisibility(View.VISIBLE);
        }
    }

    private void resetBoxStatus(final BoxInfo boxInfo) {
        // The listener must be set before init() is called, because the callbacks go through it.
        ResetBoxStatusProcesser processer = new ResetBoxStatusProcesser(getActivity(), boxInfo);
        processer.setListener(new ResetBoxStatusProcesser.ResetBoxStatusListener() {

            @Override
            public void onFailure(int errCode, int status) {
                BoxBindFragment.this.showBindException();
            }

            @Override
            public void onSuccess(final BoxInfo info) {
                info.setStatus(2);
                // wait 8 seconds after the reset before binding
                Observable.timer(8L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                        .map(new Func1<Long, String>() {
                            @Override
                            public String call(Long aLong) {
                                // The timer emits once on the main thread after 8 seconds. The
                                // isAdded check skips the bind if the fragment left during the
                                // wait. map returns null only because a value is required, and the
                                // bare subscribe() is what starts the timer.
                                if (isAdded()) {
                                    bindActiveDevice(info);
                                }
                                return null;
                            }
                        }).subscribe();
            }
        });
        processer.init();
    }

    private void bindActiveDevice(final BoxInfo boxInfo) {
        // The cast requires the host activity to be a BaseBLEActivity. The listener goes in
        // through the constructor, and start() begins the bind.
        new BindActiveDeviceProcesser((BaseBLEActivity) getActivity(), boxInfo, new BindActiveDeviceProcesser.BindActiveListener() {
            @Override
            public void onBindStart() {
                // Back stays hidden while binding. It is shown again on failure, or just before
                // leaving on success.
                backButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onBindFailed(int errCode, int status) {
                showBindException();
                backButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBindSuccess() {
                // The isAdded check skips the done state if the dialog was never attached or has
                // been removed.
                if (progressDialog != null && progressDialog.isAdded()) {
                    progressDialog.showDone();
                }
                // new Handler() uses the looper of the thread that calls onBindSuccess. After 1510
                // ms the work moves to the UI thread through runOnUiThread, then opens
                // BoxHomeActivity with this box and finishes the host activity.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the fragment has lost its activity during the delay, nothing is
                        // opened or finished.
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                backButton.setVisibility(View.VISIBLE);
                                BoxHomeActivity.startWithBox(getActivity(), boxInfo);
                                getActivity().finish();
                            }
                        });
                    }
                }, 1510L);
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The search broadcast is sent only when the refresh flag was passed as true.
        if (refreshOnResume) {
            getActivity().sendBroadcast(new Intent("lorvezo.intent.action.search"));
        }
    }

}
