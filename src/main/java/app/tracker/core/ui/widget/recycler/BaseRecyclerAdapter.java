package app.tracker.core.ui.widget.recycler;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.ui.adapter.recycler.base.RecyclerViewHolder;

import java.util.List;

/**
 * A list adapter over a list of items, with item click and long-click listening.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, RecyclerView.ViewHolder holder, int position);

        boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position);
    }

    protected final Context context;
    protected final List<T> items;
    protected OnItemClickListener onItemClickListener;

    public BaseRecyclerAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /** Binds the item at this position and hands clicks on the row to the listener. */
    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        final int itemPosition = position;
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(v, holder, itemPosition);
            }
        });
        holder.itemView.setOnLongClickListener(v ->
                onItemClickListener != null && onItemClickListener.onItemLongClick(v, holder, itemPosition));
        convert(holder, items.get(position), position);
    }

    /** Fills the row views of one item. */
    public abstract void convert(RecyclerViewHolder holder, T item, int position);
}
