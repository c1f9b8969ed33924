/*
 * Binds the generic recycler adapter base to `RecyclerAdapterHelper`. Each view holder gets the
 * helper cached on its item view, so a recycled holder reuses the same helper.
 */
package com.evrodor.dingbox.base.adapterbase;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.List;

public abstract class RecyclerAdapter<T> extends BaseRecyclerAdapter<T, RecyclerAdapterHelper> {
    public RecyclerAdapter(Context context,int resourceId) {
        super(context,resourceId);
    }

    public RecyclerAdapter(Context context,int resourceId,List<T> data) {
        super(context, resourceId, data);
    }

    @Override
    protected RecyclerAdapterHelper getHelper(RecyclerView.ViewHolder view) {
        return RecyclerAdapterHelper.obtain(view);
    }
}
