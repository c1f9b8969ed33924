/*
 * Abstract header view that, on construction, inflates a layout chosen by the subclass into
 * itself. It declares the state hooks a pull-to-refresh container calls during a drag: progress
 * updates, passing the threshold, refreshing, success and return to rest.
 */
package com.evrodor.dingbox.view.pullrefresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

public abstract class BaseRefreshHeaderLayout extends RelativeLayout
{

    private LayoutInflater inflater;

    public BaseRefreshHeaderLayout(Context context)
    {
        super(context);
        inflater = LayoutInflater.from(context);
        // setContentLayout runs inside this super constructor, before subclass field initializers,
        // so it can only rely on constants; onCreate follows inflation, so lookups in it find the
        // inflated views.
        initView();
        onCreate();
    }

    private void initView()
    {
        int layouId = setContentLayout();
        addView(inflater.inflate(layouId, this, false));
    }

    /**
     * 加载view完成后初始化
     */
    protected abstract void onCreate();

    /**
     * 根据百分比显示进度
     * @param percent
     */
    protected abstract void progressShowByVector(int percent);


    /**
     * 根据百分比显示进度
     * @param percent
     */
    protected abstract void progressByVector(int percent);

    /**
     * 刷新时
     */
    protected abstract void repeatAnimation();

    /**
     * 设置头部部局的布局id
     * @return
     */
    protected abstract int setContentLayout();

    /**
     * 超过刷新高度时
     */
    protected abstract void reachTarget();

    /**
     * 刷新完成
     */
    protected abstract void repeatSuccess();

    /**
     * 回退到原位置
     */
    protected abstract void returnBegin();
}
