/*
 * Builds a load-more footer made of a text line and a progress spinner, with a new view object for
 * each call. init inflates the footer through the adder it is given, finds the text and spinner
 * inside it, keeps the click listener and starts in the normal state. The four show methods then
 * set the text, the spinner's visibility and whether a tap on the footer asks for more. Only the
 * normal and fail states accept taps, so no tap can start a load while one is running or after the
 * end.
 */
package com.evrodor.dingbox.view.loadmore;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrodor.dingbox.R;

/**
 * 默认的加载更多Footer：一行文字加一个进度圈
 */
public class DefaultLoadMoreFooter implements ILoadViewMoreFactory {

    @Override
    public ILoadMoreView madeLoadMoreView() {
        return new LoadMoreView();
    }

    private static class LoadMoreView implements ILoadMoreView {

        private View footerView;
        private TextView footerTv;
        private ProgressBar footerBar;
        private View.OnClickListener onClickLoadMoreListener;

        @Override
        public void init(FootViewAdder footViewHolder, View.OnClickListener onClickLoadMoreListener) {
            // init must run before any show method, because every show method dereferences the
            // three view fields set here.
            footerView = footViewHolder.addFootView(R.layout.ding_load_more_footer);
            footerTv = (TextView) footerView.findViewById(R.id.load_more_text);
            footerBar = (ProgressBar) footerView.findViewById(R.id.load_more_progress);
            this.onClickLoadMoreListener = onClickLoadMoreListener;
            showNormal();
        }

        @Override
        public void showLoading() {
            footerTv.setText(R.string.ding_load_more_loading);
            footerBar.setVisibility(View.VISIBLE);
            // Removing the listener here stops a second load request from reaching the caller
            // while the first one runs.
            footerView.setOnClickListener(null);
        }

        @Override
        public void showFail(Exception e) {
            footerTv.setText(R.string.ding_load_more_fail);
            footerBar.setVisibility(View.GONE);
            footerView.setOnClickListener(onClickLoadMoreListener);
        }

        @Override
        public void showNomore() {
            footerTv.setText(R.string.ding_load_more_nomore);
            footerBar.setVisibility(View.GONE);
            footerView.setOnClickListener(null);
        }

        @Override
        public void showNormal() {
            footerTv.setText(R.string.ding_load_more_normal);
            footerBar.setVisibility(View.GONE);
            footerView.setOnClickListener(onClickLoadMoreListener);
        }
    }
}
