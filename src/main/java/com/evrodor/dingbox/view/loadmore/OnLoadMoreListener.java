/*
 * Called by LoadMoreHelper to request more data once the loading footer shows.
 */
package com.evrodor.dingbox.view.loadmore;

public interface OnLoadMoreListener {
    void loadMore();
}
