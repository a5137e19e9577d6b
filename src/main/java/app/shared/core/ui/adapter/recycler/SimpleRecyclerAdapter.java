/*
 * Base for list adapters whose rows all come from the one layout resource given to the
 * constructor. Each row's view is wrapped in a new RecyclerViewHolder.
 */
package app.shared.core.ui.adapter.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import app.tracker.core.ui.widget.recycler.BaseRecyclerAdapter;
import com.zenranor.blehunter.ui.adapter.recycler.base.RecyclerViewHolder;

import java.util.List;

/**
 * A list adapter whose rows all come from one layout.
 */
public abstract class SimpleRecyclerAdapter<T> extends BaseRecyclerAdapter<T> {

    private final int layoutId;

    public SimpleRecyclerAdapter(Context context, int layoutId, List<T> items) {
        super(context, items);
        this.layoutId = layoutId;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the parent's layout params apply, while RecyclerView attaches
        // the row itself.
        return new RecyclerViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }
}
