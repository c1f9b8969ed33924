/*
 * Abstract status-loader fragment that holds a SwipePullToRefreshView for subclasses;
 * PageLoaderListFragment uses getRefreshView to end the refresh animation after a load.
 */
package cn.lorvezo.mydoctor.base.fragment.list;

import cn.lorvezo.mydoctor.base.Net.BaseResponse;
import cn.lorvezo.mydoctor.base.fragment.BaseStatusLoaderFragment;
import cn.lorvezo.mydoctor.base.widget.SwipePullToRefreshView;

public abstract class PullToRefreshListFragment<D extends BaseResponse> extends BaseStatusLoaderFragment<D> {


    private SwipePullToRefreshView refreshView;

    public SwipePullToRefreshView getRefreshView() {
        return refreshView;
    }
}
