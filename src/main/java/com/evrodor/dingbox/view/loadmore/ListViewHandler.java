/*
 * Attaches a load-more footer to a ListView and reports when the list has been scrolled to its
 * last item. handleSetAdapter hands the footer view an adder that inflates layouts against the
 * list and adds them with addFooterView. setOnScrollBottomListener installs a scroll listener that
 * fires when scrolling stops with the last position visible.
 */
package com.evrodor.dingbox.view.loadmore;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView：Footer用addFooterView加入，停止滚动时最后一项可见即视为到底
 */
public class ListViewHandler implements ViewHandler {

    @Override
    public boolean handleSetAdapter(View contentView, ILoadViewMoreFactory.ILoadMoreView loadMoreView, View.OnClickListener onClickLoadMoreListener) {
        final ListView listView = (ListView) contentView;
        // With no footer view nothing is added, and false tells the caller that no footer was set
        // up.
        if (loadMoreView == null) {
            return false;
        }
        loadMoreView.init(new ILoadViewMoreFactory.FootViewAdder() {
            @Override
            public View addFootView(int viewId) {
                // Inflating with the list as parent but without attaching gives the view the
                // list's layout params, and the other overload then adds it as a footer.
                return addFootView(LayoutInflater.from(listView.getContext()).inflate(viewId, listView, false));
            }

            @Override
            public View addFootView(View footView) {
                listView.addFooterView(footView);
                return footView;
            }
        }, onClickLoadMoreListener);
        return true;
    }

    @Override
    public void setOnScrollBottomListener(View contentView, final OnScrollBottomListener onListViewScroller) {
        ((ListView) contentView).setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The count includes the footer, so with 20 rows and one footer the count is 21,
                // and the check holds when position 20, the footer, is visible.
                // setOnScrollListener replaces any scroll listener the list already had.
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() + 1 == view.getCount()
                        && onListViewScroller != null) {
                    onListViewScroller.onScorllBootom();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }
}
