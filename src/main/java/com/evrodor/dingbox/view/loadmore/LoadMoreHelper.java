/*
 * Adds a load-more footer to a ListView or RecyclerView and tracks one pending load. The first
 * enable builds the footer through the factory and has the matching handler attach it and report
 * scrolling to the bottom. A bottom scroll, while auto-loading is enabled, or a footer click calls
 * loadMore. loadMore marks the load as running, shows the loading state and calls the
 * OnLoadMoreListener. The caller then reports back through loadMoreComplete, which shows the
 * normal footer or, when there is no more data, disables loading.
 */
package com.evrodor.dingbox.view.loadmore;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class LoadMoreHelper {

    private boolean isLoading = false;

    private boolean isAutoLoadMore = true;

    private boolean isLoadMoreEnable = false;
    private boolean hasInitLoadMoreView = false;

    private ILoadViewMoreFactory loadViewFactory = new DefaultLoadMoreFooter();
    private ILoadViewMoreFactory.ILoadMoreView mLoadMoreView;

    private View mContentView;
    private OnLoadMoreListener mOnLoadMoreListener;

    private ListViewHandler listViewHandler = new ListViewHandler();
    private RecyclerViewHandler recyclerViewHandler = new RecyclerViewHandler();

    private OnScrollBottomListener onScrollBottomListener = new OnScrollBottomListener() {
        @Override
        public void onScorllBootom() {
            // isLoading stops repeated bottom events from starting a second load before
            // loadMoreComplete clears it.
            if (isAutoLoadMore && isLoadMoreEnable && !isLoading()) {
                loadMore();
            }
        }
    };

    private View.OnClickListener onClickLoadMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click loads even when loading is disabled or a load is already running.
            loadMore();
        }
    };

    /**
     * Relies on mLoadMoreView, which exists only after setLoadMoreEnable(true) has built the
     * footer.
     */
    private void loadMore() {
        isLoading = true;
        mLoadMoreView.showLoading();
        if (mOnLoadMoreListener != null) {
            mOnLoadMoreListener.loadMore();
        }
    }

    private void setNoMoreData() {
        isLoadMoreEnable = false;
        mLoadMoreView.showNomore();
    }

    public LoadMoreHelper(ListView listView) {
        this.mContentView = listView;
    }

    public LoadMoreHelper(RecyclerView recyclerView) {
        this.mContentView = recyclerView;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void loadMoreComplete(boolean hasMore) {
        this.isLoading = false;
        if (hasMore) {
            mLoadMoreView.showNormal();
        } else {
            setNoMoreData();
        }
    }

    public void setLoadMoreEnable(boolean enable) {
        // Passing the current value returns early, and the footer is built at most once, so later
        // toggles only flip the flag. If the handler reports failure, the next switch back on
        // builds a new footer.
        if (this.isLoadMoreEnable != enable) {
            this.isLoadMoreEnable = enable;
        } else {
            return;
        }

        if (hasInitLoadMoreView || !this.isLoadMoreEnable) {
            return;
        }

        mLoadMoreView = loadViewFactory.madeLoadMoreView();

        if (mContentView instanceof AbsListView) {
            hasInitLoadMoreView = listViewHandler.handleSetAdapter(mContentView, mLoadMoreView, onClickLoadMoreListener);
            listViewHandler.setOnScrollBottomListener(mContentView, onScrollBottomListener);
        } else if (mContentView instanceof RecyclerView) {
            hasInitLoadMoreView = recyclerViewHandler.handleSetAdapter(mContentView, mLoadMoreView, onClickLoadMoreListener);
            recyclerViewHandler.setOnScrollBottomListener(mContentView, onScrollBottomListener);
        }
    }

    /**
     * The factory can only be replaced before the footer is built, and a null factory is ignored.
     */
    public void setLoadMoreFooter(ILoadViewMoreFactory loadViewFactory) {
        if (hasInitLoadMoreView) {
            throw new RuntimeException("call before setLoadMoreEnable");
        } else if (loadViewFactory != null) {
            this.loadViewFactory = loadViewFactory;
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.mOnLoadMoreListener = loadMoreListener;
    }

}
