/*
 * Shows the family list screen, where pending join requests and existing family members appear
 * together in one RecyclerView. getRecordList fetches both lists in parallel and merges them, then
 * either fills the adapter or shows the empty view. It runs on start, on swipe-to-refresh, every
 * ten seconds from a timer, and after a request is accepted or refused. Opening details and adding
 * a member both go through a cast to FamilyRecordListActivity, so this fragment works only inside
 * that activity. The list request and the timer each keep a Subscription so they can be cancelled.
 */
package com.evrodor.dingbox.dingbox.usercenter.familyrecord.ui.fragment;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.netbase.rx.BaseSubscriber;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.dingbox.net.DingFamilyApi;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ReqFamilyApply;
import com.evrodor.dingbox.dingbox.net.bean.ResFamily;
import com.evrodor.dingbox.dingbox.net.bean.ResFamilyRequest;
import com.evrodor.dingbox.dingbox.setting.DisplayWebFragment;
import com.evrodor.dingbox.dingbox.usercenter.familyrecord.ui.activity.FamilyRecordListActivity;
import com.evrodor.dingbox.dingbox.usercenter.familyrecord.ui.adapter.FamilyRecordListAdapter;
import com.evrodor.dingbox.view.DingStatusLayout;
import com.evrodor.dingbox.view.pullrefresh.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class FamilyRecordListFragment extends BaseFragment implements View.OnClickListener {
    private ImageView backBtn;
    private TextView title;
    private TextView addFamily;
    private DingStatusLayout statusLayout;
    private DingFamilyApi dingFamilyApi;

    private RecyclerView recordList;
    private SwipeRefreshLayout recordRefreshLayout;
    private FamilyRecordListAdapter familyRecordListAdapter;
    /**
     * The current merged list request; it is replaced on every reload, so at most one is in
     * flight.
     */
    private Subscription listRequestSub;
    private ViewGroup noRecordView;
    /**
     * Timer subscription that drives the periodic reload; it is cancelled in onDestroyView.
     */
    private Subscription rycGetListSub;

    /**
     * Builds the API client once, on first use, from the application context, so the first call
     * needs an attached activity.
     */
    private DingFamilyApi getDingFamilyApi() {
        if (dingFamilyApi == null) {
            dingFamilyApi = new AuthRetrofitFactory(getActivity().getApplicationContext())
                    .create()
                    .create(DingFamilyApi.class);
        }
        return dingFamilyApi;
    }

    @Override
    public int getLayoutID() {
        return R.layout.ding_fragment_record_list;
    }

    @Override
    public void initViews(View rootView) {
        backBtn = (ImageView) rootView.findViewById(R.id.iv_back);
        title = (TextView) rootView.findViewById(R.id.tv_title);
        addFamily = (TextView) rootView.findViewById(R.id.tv_next);
        statusLayout = (DingStatusLayout) rootView.findViewById(R.id.status_container);
        recordRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.record_list_refresh_container);
        title.setText(R.string.ding_usercenter_family);
        addFamily.setText(R.string.ding_add);
        recordList = (RecyclerView) rootView.findViewById(R.id.record_list);
        recordList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recordList.setItemAnimator(new DefaultItemAnimator());
        familyRecordListAdapter = new FamilyRecordListAdapter();
        recordList.setAdapter(familyRecordListAdapter);
        noRecordView = (ViewGroup) rootView.findViewById(R.id.no_record_container);

        backBtn.setOnClickListener(this);
        addFamily.setOnClickListener(this);

        // Adapter callbacks: a member row opens its details, and the accept and refuse buttons on
        // request rows send that member id to the server.
        familyRecordListAdapter.setOnItemClick(new FamilyRecordListAdapter.OnItemClick() {
            @Override
            public void onFamilyRecordItemClick(ResFamily familyRequest) {
                showRecordDetailFragment(familyRequest);
            }

            @Override
            public void refuse(int memberId) {
                acceptOrRefuseRequest(new ReqFamilyApply().refuse(memberId));
            }

            @Override
            public void accept(int memberId) {
                acceptOrRefuseRequest(new ReqFamilyApply().accept(memberId));
            }
        });

        recordRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getRecordList();
            }
        });
        statusLayout.checkStatusNoConn(false, 2);
    }

    @Override
    public void initData() {
        // Only the first load shows the spinner from here: swipe refresh shows its own, and timer
        // reloads start without it. onFinally clears it in every case.
        recordRefreshLayout.setRefreshing(true);
        getRecordList();

        // reload the list every 10 seconds
        rycGetListSub = Observable.interval(10 * 1000L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseSubscriber<Long>() {
            // Runs on the main thread because of observeOn. interval does not emit at once, so the
            // first tick comes ten seconds after start and the direct call above covers the first
            // load.
            @Override
            public void onNext(Long integer) {
                getRecordList();
            }

            @Override
            public void onFinally() {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            getActivity().onBackPressed();
        } else if (v.getId() == R.id.tv_next) {
            ((FamilyRecordListActivity) getActivity()).replaceFragment(new FamilyRecordAddFamilyFragment());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the list request is cancelled here, because the timer has already been stopped in
        // onDestroyView.
        if (listRequestSub != null && !listRequestSub.isUnsubscribed()) {
            listRequestSub.unsubscribe();
        }
    }

    @Override
    public void showBTOpen() {

    }

    @Override
    public void showNetConnected() {

    }

    @Override
    public void showNetNoConnect() {

    }

    @Override
    public void showBTNotOpen() {

    }

    @Override
    public void showDeviceNoConnect() {

    }

    /**
     * Details are shown by a DisplayWebFragment built from the member and pushed through the host
     * activity.
     */
    public void showRecordDetailFragment(ResFamily resFamily) {
        ((FamilyRecordListActivity) getActivity()).replaceFragment(DisplayWebFragment.showRecordDetails(resFamily));
    }

    public void getRecordList() {

        // Cancels any reload still running, so an older, slower response cannot overwrite a newer
        // one, e.g. when a timer tick lands during a swipe refresh.
        if (listRequestSub != null && !listRequestSub.isUnsubscribed()) {
            listRequestSub.unsubscribe();
        }
        // merge pending member requests and the family list into one list
        listRequestSub = Observable.zip(getDingFamilyApi().getMemberApplyList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()),
                getDingFamilyApi().getFamilyList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()), new Func2<BaseResponse<List<ResFamilyRequest>>, BaseResponse<List<ResFamily>>, List<Object>>() {
                    // zip waits for both responses, and a failed or null part is skipped, so the
                    // list still shows members if only that call succeeds. Requests come first,
                    // then members: e.g. 2 requests and 3 members give 5 items, with the requests
                    // at positions 0 and 1.
                    @Override
                    public List<Object> call(BaseResponse<List<ResFamilyRequest>> listBaseResponse, BaseResponse<List<ResFamily>> listBaseResponse2) {
                        List<Object> familyRequestList = new ArrayList<>();
                        if (listBaseResponse.isSuccess() && listBaseResponse.getData() != null) {
                            familyRequestList.addAll(listBaseResponse.getData());
                        }
                        if (listBaseResponse2.isSuccess() && listBaseResponse2.getData() != null) {
                            familyRequestList.addAll(listBaseResponse2.getData());
                        }
                        return familyRequestList;
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseSubscriber<List<Object>>() {
            @Override
            public void onNext(List<Object> baseResponse) {
                // An empty merged list switches to the no-record view, including when both calls
                // returned failures.
                if (baseResponse.isEmpty()) {
                    noRecordView.setVisibility(View.VISIBLE);
                    recordRefreshLayout.setVisibility(View.GONE);
                } else {
                    recordRefreshLayout.setVisibility(View.VISIBLE);
                    noRecordView.setVisibility(View.GONE);
                    familyRecordListAdapter.setData(baseResponse);
                }
            }

            @Override
            public void onFinally() {
                recordRefreshLayout.setRefreshing(false);
            }

            // An error in either request fails the whole zip, and the screen falls back to the
            // no-record view.
            public void onError(Throwable e) {
                super.onError(e);
                noRecordView.setVisibility(View.VISIBLE);
                recordRefreshLayout.setVisibility(View.GONE);
            }
        });

    }

    public void acceptOrRefuseRequest(ReqFamilyApply reqFamilyApply) {
        // On success the whole list is reloaded, so both sections reflect the server's new state;
        // a failed response leaves the list as it is.
        getDingFamilyApi().acceptOrRefuseMemberApply(reqFamilyApply).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseSubscriber<BaseResponse<List<ResFamilyRequest>>>() {
            @Override
            public void onNext(BaseResponse<List<ResFamilyRequest>> listBaseResponse) {
                if (listBaseResponse.isSuccess()) {
                    getRecordList();
                }
            }

            @Override
            public void onFinally() {

            }

            public void onError(Throwable e) {
                super.onError(e);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer is stopped together with the view because each tick reloads into this
        // fragment's views.
        if (rycGetListSub != null && !rycGetListSub.isUnsubscribed()) {
            rycGetListSub.unsubscribe();
        }
    }
}
