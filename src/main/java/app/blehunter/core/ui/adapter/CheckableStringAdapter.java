/*
 * Shows a fixed array of strings as multiple-choice rows, each row's starting check mark read from
 * one bit of an int mask.
 */
package app.blehunter.core.ui.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list of checkable text rows (CheckedTextView); row i starts checked when bit i of the mask is
 * set.
 */
public class CheckableStringAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String[] items;
    private final int mask;

    public CheckableStringAdapter(String[] items, int mask) {
        this.items = items;
        this.mask = mask;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The platform's simple_list_item_multiple_choice layout has a CheckedTextView as its
        // root, which onBindViewHolder casts to; the empty anonymous subclass exists only because
        // ViewHolder is abstract.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_multiple_choice, parent, false)) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CheckedTextView view = (CheckedTextView) holder.itemView;
        view.setText(items[position]);
        // Bit number equals row position: mask 5, binary 101, checks rows 0 and 2 and leaves row 1
        // clear.
        view.setChecked((mask & (1 << position)) != 0);
    }

    @Override
    public int getItemCount() {
        return items.length;
    }
}
