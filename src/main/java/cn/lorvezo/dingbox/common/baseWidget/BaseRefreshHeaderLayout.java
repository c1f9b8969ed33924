/*
 * Base class for pull-to-refresh headers. The constructor inflates the subclass's layout as its
 * child and then calls initListeners; subclasses handle pulling, release, refresh, state changes
 * and completion.
 */
package cn.lorvezo.dingbox.common.baseWidget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class BaseRefreshHeaderLayout extends RelativeLayout {

    private LayoutInflater inflater;

    public BaseRefreshHeaderLayout(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        // These calls run inside the constructor, before subclass fields are initialised; the
        // layout is inflated first so initListeners can find its views.
        initHeader();
        initListeners();
    }


    private void initHeader() {
        int id = getHeaderLayoutId();
        View v = inflater.inflate(id, this, false);
        addView(v);
    }


    protected abstract int getHeaderLayoutId();

    protected abstract void onPull(final int yDelta);

    protected abstract void onReset();

    protected abstract void onRelease();

    protected abstract void onRefresh();

    protected abstract void onStateChanged(int state);

    protected abstract void onComplete();

    protected abstract void initListeners();
}
