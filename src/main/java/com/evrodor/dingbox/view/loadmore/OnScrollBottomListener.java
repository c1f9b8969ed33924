/*
 * Signals reaching the list's bottom, letting LoadMoreHelper start automatic loading.
 */
package com.evrodor.dingbox.view.loadmore;

public interface OnScrollBottomListener {
    void onScorllBootom();
}
