/*
 * Lets the user pick a medicine from their search history, search a remote catalogue by keyword,
 * or add the typed name as a custom medicine. Edits in the search field are debounced through a
 * main-thread Handler: an empty keyword schedules a history reload and a keyword of two or more
 * characters schedules a search. Both lists page through LoadMoreHelper, and the next page number
 * comes from how many items the adapter already holds. Tapping a result or a history row, or a
 * successful add, opens MedicineDetailsFragment through ReminderActivity.replaceFragment.
 * initViews has to run before initData, because initData attaches listeners and adapters to the
 * views that initViews looks up.
 */
package com.evrodor.dingbox.dingbox.reminder.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.base.adapterbase.RecyclerAdapter;
import com.evrodor.dingbox.base.adapterbase.RecyclerAdapterHelper;
import com.evrodor.dingbox.base.adapterbase.RecyclerAdapterWithHF;
import com.evrodor.dingbox.base.netbase.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.base.netbase.rx.BaseSubscriber;
import com.evrodor.dingbox.base.uibase.dialog.DingToast;
import com.evrodor.dingbox.base.uibase.fragment.BaseFragment;
import com.evrodor.dingbox.dingbox.net.bean.BaseResponse;
import com.evrodor.dingbox.dingbox.net.bean.ReqAddMedicine;
import com.evrodor.dingbox.dingbox.net.bean.ResAddMedicine;
import com.evrodor.dingbox.dingbox.net.bean.ResMedicineInfo;
import com.evrodor.dingbox.dingbox.net.bean.ResSearchHistory;
import com.evrodor.dingbox.dingbox.net.bean.ResSearchResult;
import com.evrodor.dingbox.dingbox.reminder.net.ReminderApi;
import com.evrodor.dingbox.util.dingbox.DeviceUtil;
import com.evrodor.dingbox.view.DingStatusLayout;
import com.evrodor.dingbox.view.loadmore.LoadMoreHelper;
import com.evrodor.dingbox.view.loadmore.OnLoadMoreListener;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AddMedicineFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Handles to in-flight requests; each one is also passed to addRxSubscription. Only subSearch
     * is unsubscribed directly here, when a new keyword search starts.
     */
    private Subscription subAddMedicine, subSearch, subHistory;

    private ImageView backBtn;
    private DingStatusLayout dingStatusLayout;
    private ViewGroup searchContainer, historyContainer;
    private EditText searchEt;
    private ImageView clearText;
    private TextView confirm, title;
    private RecyclerView searchList, historyList;
    private RecyclerAdapter<ResMedicineInfo> searchListAdapter, historyListAdapter;
    private LoadMoreHelper searchListLoadMore, historyListLoadMore;
    /**
     * Created in initData on the calling thread, so the debounced runnables run on that thread's
     * Looper.
     */
    private Handler mainHandler;
    /**
     * Posted with a delay by postFutureRunnable; at most one of the two is pending at a time,
     * because posting either removes both.
     */
    private Runnable searchAction, historyAction;
    /**
     * Page size sent to the server, and also the divisor used to turn the current item count into
     * the next page number.
     */
    private static final int PAGE_COUNT = 15;

    /**
     * Built lazily by getReminderApi and reused for every request.
     */
    private ReminderApi reminderApi;

    public AddMedicineFragment() {
        // Gives the fragment an empty arguments Bundle from the start.
        setArguments(new Bundle());
    }

    @Override
    public int getLayoutID() {
        return R.layout.ding_fragment_add_medicine;
    }

    @Override
    public void initViews(View view) {
        backBtn = (ImageView) view.findViewById(R.id.back);
        title = (TextView)view.findViewById(R.id.title);
        title.setText(R.string.ding_add_medicine_title);
        dingStatusLayout = (DingStatusLayout)view.findViewById(R.id.status_layout);
        searchContainer = (ViewGroup)view.findViewById(R.id.search_container);
        searchEt = (EditText) view.findViewById(R.id.ding_search_et);
        clearText = (ImageView) view.findViewById(R.id.clear_text);
        confirm = (TextView) view.findViewById(R.id.confirm);
        searchList = (RecyclerView) view.findViewById(R.id.search_list);
        historyList = (RecyclerView) view.findViewById(R.id.history_list);
        historyContainer = (ViewGroup)view.findViewById(R.id.history_list_container);

        // Opens the keyboard on the search field as soon as the views are bound.
        DeviceUtil.showSoftInput(getContext(), searchEt);
        dingStatusLayout.checkStatusNoConn(true, 2);
    }

    @Override
    public void initData() {
        // new Handler() binds to the Looper of the current thread, which is the UI thread when the
        // fragment lifecycle calls initData.
        mainHandler = new Handler();
        searchList.setLayoutManager(new LinearLayoutManager(getContext()));
        historyList.setLayoutManager(new LinearLayoutManager(getContext()));

        searchListLoadMore = new LoadMoreHelper(searchList);
        historyListLoadMore = new LoadMoreHelper(historyList);

        backBtn.setOnClickListener(this);
        confirm.setOnClickListener(this);
        // Result rows show name, vendor and an OTC tag; tapping a row opens the details screen for
        // that item.
        searchListAdapter = new RecyclerAdapter<ResMedicineInfo>(getActivity(), R.layout.ding_fragment_searchresult_item_layout) {

            @Override
            protected void convert(RecyclerAdapterHelper helper, final ResMedicineInfo item, int position) {
                helper.setText(R.id.ding_fragment_searchresult_item_layout_drugname, item.getMedicineName());
                // INVISIBLE rather than GONE keeps the tag's space, so non-OTC rows keep the same
                // layout as OTC rows.
                helper.setVisible(R.id.ding_fragment_searchresult_item_layout_otctag, item.getMwMedicineInfo().isOTC() ? View.VISIBLE : View.INVISIBLE);
                helper.setText(R.id.ding_fragment_searchresult_item_layout_drugproducer, item.getMwMedicineInfo().getVenderName());
                helper.setOnClickListener(R.id.ding_fragment_searchresult_item_layout_container, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The source type is set on the item before createMedicineBeanForAll
                        // builds the bean passed to the details screen.
                        item.setSourceType(2);
                        MedicineDetailsFragment medicineDetailsFragment = new MedicineDetailsFragment();
                        medicineDetailsFragment.addData(item.createMedicineBeanForAll());
                        ((ReminderActivity) getActivity()).replaceFragment(medicineDetailsFragment);
                    }
                });

            }
        };
        // History rows differ from result rows: an entry created by the user shows only its name.
        historyListAdapter = new RecyclerAdapter<ResMedicineInfo>(getActivity(), R.layout.ding_fragment_searchhistory_item_layout) {

            @Override
            protected void convert(RecyclerAdapterHelper helper, final ResMedicineInfo item, int position) {
                helper.setText(R.id.ding_fragment_searchhistory_item_layout_drugname, item.getMedicineName());
                // User-created entries hide the producer block and OTC tag and never call
                // getMwMedicineInfo; other entries use GONE, so a missing tag takes no space.
                if (item.isCreateByUser()) {
                    helper.setVisible(R.id.ding_fragment_searchhistory_item_layout_cofiginfolayout, View.GONE);
                    helper.setVisible(R.id.ding_fragment_searchhistory_item_layout_otctag, View.GONE);
                } else {
                    helper.setVisible(R.id.ding_fragment_searchhistory_item_layout_cofiginfolayout, View.VISIBLE);
                    helper.setVisible(R.id.ding_fragment_searchhistory_item_layout_otctag, item.getMwMedicineInfo().isOTC() ? View.VISIBLE : View.GONE);
                    helper.setText(R.id.ding_fragment_searchhistory_item_layout_drugproducer, item.getMwMedicineInfo().getVenderName());
                }

                helper.setOnClickListener(R.id.ding_fragment_searchhistory_item_layout_container, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MedicineDetailsFragment medicineDetailsFragment = new MedicineDetailsFragment();
                        medicineDetailsFragment.addData(item.createMedicineBeanForAll());
                        ((ReminderActivity) getActivity()).replaceFragment(medicineDetailsFragment);
                    }
                });

            }
        };

        // The header/footer wrapper is what the RecyclerView sees, but data is still added to and
        // cleared from searchListAdapter directly.
        searchList.setAdapter(new RecyclerAdapterWithHF(searchListAdapter));
        historyList.setAdapter(new RecyclerAdapterWithHF(historyListAdapter));

        searchListLoadMore.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // Paging reads the field's current text, so a later page always uses whatever
                // keyword is showing at that moment.
                getSearchList(searchEt.getText().toString());
            }
        });
        historyListLoadMore.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void loadMore() {
                getHistoryList();
            }
        });

        // Starts a fresh search. It cancels the previous request and empties the list, so the page
        // number restarts at 0 / 15 + 1 = 1.
        searchAction = new Runnable() {
            @Override
            public void run() {
                if (subSearch != null) {
                    subSearch.unsubscribe();
                }
                // Clearing has to happen before getSearchList, which derives the page number from
                // the current list size.
                searchListAdapter.getData().clear();
                getSearchList(searchEt.getText().toString());
            }
        };

        // Reloads history from page 1 by emptying the list first; unlike searchAction, it cancels
        // no earlier history request.
        historyAction = new Runnable() {
            @Override
            public void run() {
                historyListAdapter.getData().clear();
                getHistoryList();
            }
        };

        searchListLoadMore.setLoadMoreEnable(true);
        historyListLoadMore.setLoadMoreEnable(true);

        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit hides both lists; each list reappears only when its response arrives
                // and the field's state still matches.
                searchContainer.setVisibility(View.GONE);
                historyContainer.setVisibility(View.GONE);
                String keyword = editable.toString().trim();
                if (keyword.length() == 0) {
                    clearText.setVisibility(View.GONE);
                    confirm.setVisibility(View.GONE);
                } else {
                    clearText.setVisibility(View.VISIBLE);
                    confirm.setVisibility(View.VISIBLE);
                }
                // A one-character keyword posts nothing. A runnable already pending from an
                // earlier edit still fires and reads the text as it is then; for example, trimming
                // "ab" to "a" within 500 ms still runs a search for "a".
                if (TextUtils.isEmpty(keyword)) {
                    postFutureRunnable(historyAction);
                } else if (!TextUtils.isEmpty(keyword) && (keyword.length() >= 2)) {
                    postFutureRunnable(searchAction);
                }
            }
        });

        // Loads the first history page after the initial 500 ms delay, since the field starts
        // empty.
        postFutureRunnable(historyAction);

        dingStatusLayout.checkStatusNoConn(true, 2);
    }

    // Cancels any pending search/history load and schedules the given one after a short delay.
    private void postFutureRunnable(Runnable runnable) {
        mainHandler.removeCallbacks(searchAction);
        mainHandler.removeCallbacks(historyAction);
        // The 500 ms delay resets on each post, so steady typing keeps pushing the request back
        // until input pauses.
        mainHandler.postDelayed(runnable, 500);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                // Back is routed to the activity's own back handling rather than removing the
                // fragment here.
                getActivity().onBackPressed();
                break;
            case R.id.confirm:
                addMedicine();

                break;
        }
    }

    public void addMedicine() {
        // The trimmed name is captured when the request is sent, so edits made while it runs do
        // not change the name passed to the details screen.
        final String medicineName = searchEt.getText().toString().trim();
        ReqAddMedicine reqAddMedicine = new ReqAddMedicine();
        reqAddMedicine.setMedicineName(medicineName);
        subAddMedicine = getReminderApi()
                .addMedicine(reqAddMedicine)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseResponse<ResAddMedicine>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network or parse failures only log and show the same retry toast as a
                        // rejected add.
                        e.printStackTrace();
                        DingToast.show("添加失败...请重试");
                    }

                    @Override
                    public void onNext(BaseResponse<ResAddMedicine> resAddMedicineBaseResponse) {

                        // Success requires a non-null response with code 0 and a non-null data
                        // payload; any other outcome shows the failure toast.
                        if (resAddMedicineBaseResponse != null && resAddMedicineBaseResponse.getCode() == 0) {
                            if (resAddMedicineBaseResponse.getData() == null) {
                                DingToast.show("添加失败...请重试");
                            } else {
                                MedicineDetailsFragment medicineDetailsFragment = new MedicineDetailsFragment();
                                // Builds a custom medicine from the server-assigned id and the
                                // captured name, rather than from a catalogue entry.
                                medicineDetailsFragment.addData(ResMedicineInfo.createCustomMedicine(resAddMedicineBaseResponse.getData().getMedicineId(), medicineName));
                                ((ReminderActivity) getActivity()).replaceFragment(medicineDetailsFragment);
                            }
                        } else {
                            DingToast.show("添加失败...请重试");
                        }

                    }
                });

        // Registered with the base fragment's subscription tracking.
        addRxSubscription(subAddMedicine);

    }

    public void getSearchList(String medicineName) {
        subSearch = getReminderApi()
                .searchMedicine(medicineName, PAGE_COUNT, searchListAdapter.getData().size() / PAGE_COUNT + 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<BaseResponse<ResSearchResult>>() {
                    @Override
                    public void onFinally() {

                    }

                    @Override
                    public void onNext(BaseResponse<ResSearchResult> resSearchResultBaseResponse) {
                        if (resSearchResultBaseResponse != null && resSearchResultBaseResponse.getCode() == 0) {
                            if (resSearchResultBaseResponse.getData() != null && resSearchResultBaseResponse.getData().getMedicines() != null && !resSearchResultBaseResponse.getData().getMedicines().isEmpty()) {
                                // New results are appended, and hasMore from the page navigation
                                // decides whether load-more stays active.
                                searchListAdapter.getData().addAll(resSearchResultBaseResponse.getData().getMedicines());
                                searchListAdapter.notifyDataSetChanged();
                                searchListLoadMore.loadMoreComplete(resSearchResultBaseResponse.getData().getPageNavi().hasMore());
                            }
                        } else {
                            // A non-zero code reports completion with true, so loading stays
                            // enabled and the next scroll tries again.
                            searchListLoadMore.loadMoreComplete(true);
                        }
                        // The list is shown only if it has items and the field is not empty, so
                        // results arriving after the field was cleared stay hidden behind the
                        // history view.
                        if (!searchListAdapter.getData().isEmpty() && !TextUtils.isEmpty(searchEt.getText().toString())) {
                            searchContainer.setVisibility(View.VISIBLE);
                        }

                    }
                });
        addRxSubscription(subSearch);
    }

    public void getHistoryList() {
        subHistory = getReminderApi()
                .getSearchHistory(PAGE_COUNT, historyListAdapter.getData().size() / PAGE_COUNT + 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<BaseResponse<ResSearchHistory>>() {
                    @Override
                    public void onFinally() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // Errors end the loading state but keep load-more enabled, allowing a
                        // retry on the next scroll.
                        historyListLoadMore.loadMoreComplete(true);
                    }

                    @Override
                    public void onNext(BaseResponse<ResSearchHistory> resSearchHistoryBaseResponse) {
                        if (resSearchHistoryBaseResponse != null && resSearchHistoryBaseResponse.getCode() == 0) {
                            if (resSearchHistoryBaseResponse.getData() != null && resSearchHistoryBaseResponse.getData().getMedicines() != null && !resSearchHistoryBaseResponse.getData().getMedicines().isEmpty()) {
                                historyListAdapter.getData().addAll(resSearchHistoryBaseResponse.getData().getMedicines());
                                historyListAdapter.notifyDataSetChanged();
                                // hasMore from the server decides whether scrolling to the end
                                // asks for another history page.
                                historyListLoadMore.loadMoreComplete(resSearchHistoryBaseResponse.getData().getPageNavi().hasMore());
                            }
                        } else {
                            historyListLoadMore.loadMoreComplete(true);
                        }
                        // The inverse of the search check: history is shown only while the field
                        // is empty.
                        if (!historyListAdapter.getData().isEmpty() && TextUtils.isEmpty(searchEt.getText().toString())) {
                            historyContainer.setVisibility(View.VISIBLE);
                        }
                    }
                });

        addRxSubscription(subHistory);

    }

    public ReminderApi getReminderApi() {
        // The Retrofit service is created once per fragment instance from an authenticated factory
        // bound to the current activity.
        if (reminderApi == null) {
            reminderApi = new AuthRetrofitFactory(getActivity()).create().create(ReminderApi.class);
        }
        return reminderApi;
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden while searchEt is still attached, before the base class tears
        // down the views.
        DeviceUtil.hideSoftInput(getContext(), searchEt);
        super.onDestroyView();
    }

    /**
     * Connection and Bluetooth status callbacks are left empty, so status changes do not alter
     * this screen.
     */
    @Override
    public void showDeviceNoConnect() {
    }

    @Override
    public void showBTOpen() {
    }

    @Override
    public void showBTNotOpen() {
    }

    @Override
    public void showNetNoConnect() {

    }

    @Override
    public void showNetConnected() {

    }

}
