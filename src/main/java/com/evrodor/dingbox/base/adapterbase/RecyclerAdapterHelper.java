/*
 * A per-row helper bound to one RecyclerView view holder. It is created on first use and stored as
 * the item view's tag, so later binds of the same holder find it again. It exposes the holder's
 * root view and adapter position to the generic helper base.
 */
package com.evrodor.dingbox.base.adapterbase;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

public final class RecyclerAdapterHelper extends BaseAdapterHelper<RecyclerAdapterHelper> {
    protected RecyclerView.ViewHolder viewHolder;

    static RecyclerAdapterHelper obtain(RecyclerView.ViewHolder viewHolder) {
        RecyclerAdapterHelper helper;
        // The tag doubles as the cache, so the item view's tag must not be used for anything else,
        // or the cast below fails.
        if (viewHolder.itemView.getTag() == null) {
            helper = new RecyclerAdapterHelper(viewHolder);
            viewHolder.itemView.setTag(helper);
        } else {
            helper = (RecyclerAdapterHelper) viewHolder.itemView.getTag();
        }
        return helper;
    }

    private RecyclerAdapterHelper(RecyclerView.ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
        this.views = new SparseArray<>();
    }

    @Override
    public View getRootView() {
        return viewHolder.itemView;
    }

    public View getItemView() {
        return viewHolder.itemView;
    }

    /**
     * Delegates to the holder, so the value can be `RecyclerView.NO_POSITION` (-1) while the
     * holder is not bound to an adapter position.
     */
    public int getAdapterPosition() {
        return viewHolder.getAdapterPosition();
    }
}
