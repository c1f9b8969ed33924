/*
 * Refresh listener that reloads its fragment on pull-to-refresh and ignores load-more; the
 * fragment field must be set before the first gesture.
 */
package cn.lorvezo.mydoctor.base.fragment.list;

import cn.lorvezo.mydoctor.base.widget.SwipePullToRefreshView;

class PullToRefreshListener implements SwipePullToRefreshView.OnRefreshListener {

    PullToRefreshListFragment fragment;

    @Override
    public void onRefresh(SwipePullToRefreshView view) {
        fragment.reload();
    }

    @Override
    public void onLoadMore(SwipePullToRefreshView view) {

    }
}
