/*
 * Contract for building a load-more footer whose view switches among loading, failure, no-more and
 * normal states, attaching itself through FootViewAdder by layout id or view.
 */
package com.evrodor.dingbox.view.loadmore;

import android.view.View;

public interface ILoadViewMoreFactory {

    ILoadMoreView madeLoadMoreView();

    interface ILoadMoreView {

        void init(FootViewAdder footViewHolder, View.OnClickListener onClickLoadMoreListener);

        void showLoading();

        void showFail(Exception e);

        void showNomore();

        void showNormal();
    }

    interface FootViewAdder {
        View addFootView(int viewId);

        View addFootView(View footView);
    }
}
