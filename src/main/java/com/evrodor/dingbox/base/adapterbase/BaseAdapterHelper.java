package com.evrodor.dingbox.base.adapterbase;

import android.support.annotation.ColorInt;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Fluent view helper. T should be the concrete subclass, because every setter returns this cast to
 * T.
 */
abstract class BaseAdapterHelper<T> {

    protected SparseArray<View> views;

    /**
     * Looks in the cache first, then under getRootView(). The subclass must assign views before
     * any setter is used. A view of the wrong type fails with ClassCastException at the call site.
     */
    private <V extends View> V findView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = getRootView().findViewById(viewId);
            views.put(viewId, view);
        }
        return (V) view;
    }

    /**
     * Will set the text of a TextView.
     *
     * @param viewId The view id.
     * @param value  The text to put in the text view.
     * @return The BaseAdapterHelper for chaining.
     */
    public T setText(int viewId, CharSequence value) {
        this.<TextView>findView(viewId).setText(value);
        return (T) this;
    }

    /**
     * Set on click listener for given view.
     *
     * @param viewId The view id.
     * @param l      Click listener.
     */
    public T setOnClickListener(int viewId, View.OnClickListener l) {
        this.findView(viewId).setOnClickListener(l);
        return (T) this;
    }

    public abstract View getRootView();

    public T setVisible(int viewId, int v) {
        findView(viewId).setVisibility(v);
        return (T) this;
    }

    public T setImageResource(int viewId, int imageResId) {
        this.<ImageView>findView(viewId).setImageResource(imageResId);
        return (T) this;
    }

    public T setTextColor2(int viewId, @ColorInt int colorInt) {
        TextView tv = findView(viewId);
        tv.setTextColor(colorInt);
        return (T) this;
    }
}
