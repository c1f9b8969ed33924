/*
 * Refresh listener that handles only load-more gestures, by restarting its fragment's page loader;
 * pull-to-refresh does nothing.
 */
package cn.lorvezo.mydoctor.base.fragment.list;

import cn.lorvezo.mydoctor.base.widget.SwipePullToRefreshView;

class PageRefreshListener implements SwipePullToRefreshView.OnRefreshListener{


    /**
     * Must be set before the first onLoadMore call.
     */
    PageLoaderListFragment fragment;

    @Override
    public void onRefresh(SwipePullToRefreshView view) {

    }

    @Override
    public void onLoadMore(SwipePullToRefreshView view) {
        fragment.startLoading();
    }
}
