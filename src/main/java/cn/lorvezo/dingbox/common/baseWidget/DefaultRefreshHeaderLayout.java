/*
 * Custom pull-to-refresh header that shows a spinner and a status line (Chinese text) for each
 * stage of a pull. The layout calls these hooks as a drag moves, is released and finishes.
 * `progressBar` and `statusText` stay null until `initListeners` looks them up. Every other hook
 * dereferences them, so none may run before that lookup.
 */
package cn.lorvezo.dingbox.common.baseWidget;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lorvezo.dingbox.R;

public class DefaultRefreshHeaderLayout extends BaseRefreshHeaderLayout {

    private ProgressBar progressBar;
    private TextView statusText;

    public DefaultRefreshHeaderLayout(Context context) {
        super(context);
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.ding_refresh_header;
    }

    @Override
    protected void onPull(int pullPercent) {
        // The percent is ignored. While pulling below the trigger, the text stays the same
        // whatever the distance.
        statusText.setText("下拉同步服药记录");
    }

    @Override
    protected void initListeners() {
        progressBar = (ProgressBar) findViewById(R.id.ding_refresh_header_progressbar);
        statusText = (TextView) findViewById(R.id.ding_refresh_header_text);
    }

    @Override
    protected void onStateChanged(int percent) {
        statusText.setText("下拉同步服药记录");
    }

    @Override
    protected void onRefresh() {
        statusText.setText("松开开始同步");
    }

    @Override
    protected void onRelease() {
        // The spinner is shown only from release until reset. `onReset` and `onComplete` hide it
        // again.
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText("正在同步数据");
    }

    @Override
    protected void onReset() {
        progressBar.setVisibility(View.INVISIBLE);
        // `SwipeRefreshLayout` calls `onReset` just before animating the header away, so this
        // "done" text is visible during that slide. `onComplete` then restores the idle text at
        // the end of the slide.
        statusText.setText("同步完成");
    }

    @Override
    protected void onComplete() {
        progressBar.setVisibility(View.INVISIBLE);
        statusText.setText("下拉");
    }
}
