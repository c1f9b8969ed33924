/*
 * Attaches a load-more footer to a RecyclerView and reports when it has been scrolled to the
 * bottom. The footer is added through the RecyclerAdapterWithHF set on the view, so the adapter
 * must be in place before handleSetAdapter runs. setOnScrollBottomListener adds a listener next to
 * any existing ones, and it fires when scrolling stops and the view cannot move further down.
 */
package com.evrodor.dingbox.view.loadmore;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.evrodor.dingbox.base.adapterbase.RecyclerAdapterWithHF;

/**
 * RecyclerView：Footer加到RecyclerAdapterWithHF（须先setAdapter），停止滚动且不能再向下滚时视为到底
 */
public class RecyclerViewHandler implements ViewHandler {

    @Override
    public boolean handleSetAdapter(View contentView, ILoadViewMoreFactory.ILoadMoreView loadMoreView, View.OnClickListener onClickLoadMoreListener) {
        final RecyclerView recyclerView = (RecyclerView) contentView;
        // The method returns false when there is no footer view or when the adapter is not a
        // RecyclerAdapterWithHF; the same happens when no adapter is set, because instanceof is
        // false for null.
        if (loadMoreView == null || !(recyclerView.getAdapter() instanceof RecyclerAdapterWithHF)) {
            return false;
        }
        loadMoreView.init(new ILoadViewMoreFactory.FootViewAdder() {
            @Override
            public View addFootView(int viewId) {
                return addFootView(LayoutInflater.from(recyclerView.getContext()).inflate(viewId, recyclerView, false));
            }

            @Override
            public View addFootView(View footView) {
                ((RecyclerAdapterWithHF) recyclerView.getAdapter()).addFooter(footView);
                return footView;
            }
        }, onClickLoadMoreListener);
        return true;
    }

    @Override
    public void setOnScrollBottomListener(View contentView, final OnScrollBottomListener onListViewScroller) {
        ((RecyclerView) contentView).addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the bottom edge is reached, so each stop at
                // the bottom reports again.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(1)
                        && onListViewScroller != null) {
                    onListViewScroller.onScorllBootom();
                }
            }
        });
    }
}
