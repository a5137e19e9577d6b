/*
 * Wraps another adapter and lays out positions as headers, then the wrapped rows, then footers.
 * Any change the wrapped adapter reports becomes a full notifyDataSetChanged here. That in turn
 * fires this adapter's own observer, which calls OnEmptyListener when the wrapped adapter has
 * rows. Headers and footers get synthetic view types from which onCreateViewHolder recovers the
 * view directly, and only wrapped rows are bound.
 */
package app.tracker.core.ui.widget.recycler.wrapper;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows header views above and footer views below the rows of another adapter. The wrapped
 * adapter keeps its own positions, so its click positions still index its own list.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class HeaderFooterAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Told when this adapter is notified and the wrapped adapter has rows: its caller hides its empty view. */
    public interface OnEmptyListener {
        void onNotEmpty();
    }

    /** View types of headers and footers, far above the wrapped adapter's. */
    private static final int HEADER_TYPE_BASE = 100000;
    // Footer types are checked first in onCreateViewHolder, since every footer type is also at
    // least the header base.
    private static final int FOOTER_TYPE_BASE = 200000;

    private final RecyclerView.Adapter inner;
    private final List<View> headers = new ArrayList<>();
    private final List<View> footers = new ArrayList<>();
    private OnEmptyListener onEmptyListener;

    public HeaderFooterAdapter(RecyclerView.Adapter inner) {
        this.inner = inner;
        // Every kind of range change is collapsed to onChanged, so range positions never need to
        // be shifted by the header count.
        inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                onChanged();
            }
        });
        // Only onChanged is heard here; it fires because this adapter only ever notifies with
        // notifyDataSetChanged.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (onEmptyListener != null && HeaderFooterAdapter.this.inner.getItemCount() > 0) {
                    onEmptyListener.onNotEmpty();
                }
            }
        });
    }

    public void addHeaderView(View header) {
        headers.add(header);
        // A full refresh, because every wrapped row and footer moves down by one position.
        notifyDataSetChanged();
    }

    public void addFooterView(View footer) {
        footers.add(footer);
        notifyDataSetChanged();
    }

    public void setOnEmptyListener(OnEmptyListener listener) {
        this.onEmptyListener = listener;
    }

    @Override
    public int getItemCount() {
        return headers.size() + inner.getItemCount() + footers.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headers.size()) {
            return HEADER_TYPE_BASE + position;
        }
        int row = position - headers.size();
        if (row < inner.getItemCount()) {
            return inner.getItemViewType(row);
        }
        // Example with 2 headers, 3 rows and 1 footer: position 1 gives 100001, and position 3 is
        // row 1, which takes the wrapped type. Position 5 is row 3, giving 200000 + 3 - 3 =
        // 200000, which is footer 0.
        return FOOTER_TYPE_BASE + row - inner.getItemCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType >= FOOTER_TYPE_BASE) {
            return new RecyclerView.ViewHolder(footers.get(viewType - FOOTER_TYPE_BASE)) { };
        }
        if (viewType >= HEADER_TYPE_BASE) {
            return new RecyclerView.ViewHolder(headers.get(viewType - HEADER_TYPE_BASE)) { };
        }
        return inner.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer holders already hold their own views, so nothing is bound for them.
        int row = position - headers.size();
        if (row >= 0 && row < inner.getItemCount()) {
            inner.onBindViewHolder(holder, row);
        }
    }
}
