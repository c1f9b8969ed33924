/*
 * Generic RecyclerView adapter over its own copy of the data. onCreateViewHolder inflates the same
 * layout for every view type into a plain ViewHolder. onBindViewHolder asks the subclass for a
 * helper around that holder and passes the helper, item and position to convert.
 */
package com.evrodor.dingbox.base.adapterbase;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

abstract class BaseRecyclerAdapter<T, H extends RecyclerAdapterHelper> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DataIO<T> {
    protected final Context context;
    protected final int layoutId;
    protected final LayoutInflater inflater;
    protected final ArrayList<T> items;

    public BaseRecyclerAdapter(Context context, int layoutId, List<T> data) {
        this.context = context;
        this.layoutId = layoutId;
        this.inflater = LayoutInflater.from(context);
        // Copies the input, so later changes to the caller's list don't reach the adapter; null
        // starts with an empty list.
        this.items = data == null ? new ArrayList<T>() : new ArrayList<>(data);
    }

    public BaseRecyclerAdapter(Context content, int layoutId) {
        this(content, layoutId, null);
    }


    @Override
    public int getItemCount() {
        return size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(layoutId, parent, false);
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(v) {

        };
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        H h = getHelper(holder);
        T t = getItem(position);
        convert(h, t, position);
    }

    protected abstract void convert(H helper, T t, int position);

    protected abstract H getHelper(RecyclerView.ViewHolder holder);

    public int size() {
        return items.size();
    }

    /**
     * The adapter's own item list: callers change it in place, then call notifyDataSetChanged.
     */
    public List<T> getData() {
        return items;
    }

    public T getItem(int position) {
        // A position past the end returns null instead of throwing; a negative one still throws
        // from ArrayList.
        return position >= items.size() ? null : items.get(position);
    }

}
