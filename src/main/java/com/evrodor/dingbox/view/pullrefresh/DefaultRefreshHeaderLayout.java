/*
 * Default header with a progress bar and a text label. Each state hook switches the label to a
 * fixed string, and the progress bar is shown only while refreshing. The percent passed to both
 * progress hooks is ignored; each just resets the label to the idle prompt.
 */
package com.evrodor.dingbox.view.pullrefresh;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrodor.dingbox.R;

public class DefaultRefreshHeaderLayout extends BaseRefreshHeaderLayout
{

    private ProgressBar loadingView;
    private TextView loadingText;

    public DefaultRefreshHeaderLayout(Context context)
    {
        super(context);
    }

    @Override
    protected void onCreate()
    {
        // Called from the base constructor after ding_refresh_default_header is inflated; every
        // other hook dereferences these two fields.
        loadingView = (ProgressBar) findViewById(R.id.ding_refresh_header_progressbar);
        loadingText = (TextView) findViewById(R.id.ding_refresh_header_text);
    }

    @Override
    protected void progressShowByVector(int percent)
    {
        loadingText.setText("下拉同步数据");
    }

    @Override
    protected void progressByVector(int percent)
    {
        loadingText.setText("下拉同步数据");
    }

    @Override
    protected void repeatAnimation()
    {
        loadingView.setVisibility(View.VISIBLE);
        loadingText.setText("正在同步数据");
    }

    @Override
    protected int setContentLayout()
    {
        return R.layout.ding_refresh_default_header;
    }

    @Override
    protected void reachTarget()
    {
        loadingText.setText("松开开始同步");
    }

    @Override
    protected void repeatSuccess()
    {
        // Hiding the bar here and in returnBegin keeps it visible only from repeatAnimation until
        // the refresh ends.
        loadingView.setVisibility(View.INVISIBLE);
        loadingText.setText("同步完成");
    }

    @Override
    protected void returnBegin()
    {
        loadingView.setVisibility(View.INVISIBLE);
        loadingText.setText("下拉同步数据");
    }
}
