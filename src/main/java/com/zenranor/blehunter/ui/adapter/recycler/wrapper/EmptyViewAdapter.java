/*
 * Wraps another adapter. Once an empty view or layout is set, it shows a single row of that view
 * whenever the wrapped adapter has no rows; otherwise counts, types, holders and binds pass
 * straight through. Any change in the wrapped adapter is answered with a full refresh.
 */
package com.zenranor.blehunter.ui.adapter.recycler.wrapper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows an empty view in place of the rows of another adapter while that adapter has none.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class EmptyViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** The empty view's type, far above the wrapped adapter's. */
    private static final int EMPTY_TYPE = 300000;

    private final RecyclerView.Adapter inner;
    private View emptyView;
    private int emptyLayoutId;

    public EmptyViewAdapter(RecyclerView.Adapter inner) {
        this.inner = inner;
        // Changes are not passed on as ranges because the row count can jump between the single
        // empty row and the real rows: with 0 items the wrapper shows 1 row, and after 3 are
        // inserted at 0 it shows 3, not 4.
        inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    // Neither setter notifies; the change shows at the next refresh of the wrapped data.
    public void setEmptyView(View view) {
        emptyView = view;
    }

    public void setEmptyView(int layoutId) {
        emptyLayoutId = layoutId;
    }

    private boolean isEmpty() {
        // With neither kind of empty view set, this stays false, so an empty wrapped adapter shows
        // no rows.
        return (emptyView != null || emptyLayoutId != 0) && inner.getItemCount() == 0;
    }

    @Override
    public int getItemCount() {
        return isEmpty() ? 1 : inner.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // The wrapped adapter must not use EMPTY_TYPE itself, or its rows would get the empty
        // holder.
        return isEmpty() ? EMPTY_TYPE : inner.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == EMPTY_TYPE) {
            // A view set by setEmptyView(View) wins over a layout id.
            View view = emptyView != null ? emptyView
                    : LayoutInflater.from(parent.getContext()).inflate(emptyLayoutId, parent, false);
            return new RecyclerView.ViewHolder(view) { };
        }
        return inner.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!isEmpty()) {
            inner.onBindViewHolder(holder, position);
        }
    }
}
