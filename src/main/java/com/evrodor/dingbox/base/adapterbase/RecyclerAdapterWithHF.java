/*
 * Positions below the wrapped adapter's count are handed to it unchanged, and each later position
 * is a footer whose view type is TYPE_FOOTER_BASE plus its footer index, which onCreateViewHolder
 * maps back to the footer View. Because footers come after all items, a change the wrapped adapter
 * reports has the same positions here, so the observer relays ranges as they are; moves fall back
 * to a full refresh. Footer rows are never bound.
 */
package com.evrodor.dingbox.base.adapterbase;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an adapter and shows footer views (the load-more footer) after its items. Changes
 * announced by the wrapped adapter are passed on.
 */
public class RecyclerAdapterWithHF extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Offset for footer view types; with 10 wrapped items, position 11 gets TYPE_FOOTER_BASE + 1,
     * which maps back to footer index 1.
     */
    private static final int TYPE_FOOTER_BASE = Integer.MIN_VALUE / 2;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;
    private final List<View> mFooters = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public RecyclerAdapterWithHF(RecyclerView.Adapter adapter) {
        this.mAdapter = adapter;
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    public void addFooter(View view) {
        mFooters.add(view);
        // Runs after the add, so getItemCount() - 1 is the new footer's position.
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        return mAdapter.getItemCount() + mFooters.size();
    }

    @Override
    public int getItemViewType(int position) {
        int count = mAdapter.getItemCount();
        return position < count ? mAdapter.getItemViewType(position) : TYPE_FOOTER_BASE + position - count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int footer = viewType - TYPE_FOOTER_BASE;
        if (footer >= 0 && footer < mFooters.size()) {
            // The footer View itself becomes the holder's item view; nothing is inflated.
            return new RecyclerView.ViewHolder(mFooters.get(footer)) {
            };
        }
        return mAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer rows show their View as given, so only wrapped positions are bound.
        if (position < mAdapter.getItemCount()) {
            mAdapter.onBindViewHolder(holder, position);
        }
    }
}
