/*
 * Adapts one kind of list view for LoadMoreHelper: it attaches the footer, returning whether that
 * worked, and wires bottom-scroll detection.
 */
package com.evrodor.dingbox.view.loadmore;

import android.view.View;

public interface ViewHandler {

    boolean handleSetAdapter(View contentView, ILoadViewMoreFactory.ILoadMoreView headerViewHolder, View.OnClickListener onClickLoadMoreListener);

    void setOnScrollBottomListener(View contentView, OnScrollBottomListener onListViewScroller);
}
