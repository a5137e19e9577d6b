/*
 * Shows each alert sound name as a single-choice row and checks the one at selectedPosition. A
 * click hands the row's view and current adapter position to the listener, which decides what the
 * new selection is.
 */
package core.shared.app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The alert sounds by name, one row each, the selected one checked; a tapped row goes to the
 * listener.
 */
public class AlertSoundAdapter extends RecyclerView.Adapter<AlertSoundAdapter.SoundHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final String[] names;
    private final OnItemClickListener listener;
    /**
     * Changing this through setSelectedPosition redraws nothing; rows keep their old check mark
     * until the caller notifies the adapter and they are bound again.
     */
    private int selectedPosition;

    public AlertSoundAdapter(String[] names, int selectedPosition, OnItemClickListener listener) {
        this.names = names;
        this.selectedPosition = selectedPosition;
        this.listener = listener;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public SoundHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SoundHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_single_choice, parent, false));
    }

    @Override
    public void onBindViewHolder(SoundHolder holder, int position) {
        holder.name.setText(names[position]);
        holder.name.setChecked(position == selectedPosition);
        // The position is read when the click happens, not when the row was bound, so it follows
        // moved rows. It is RecyclerView.NO_POSITION (-1) for a row that is being removed.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(v, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return names.length;
    }

    static class SoundHolder extends RecyclerView.ViewHolder {
        final CheckedTextView name;

        SoundHolder(View itemView) {
            super(itemView);
            name = (CheckedTextView) itemView.findViewById(android.R.id.text1);
        }
    }
}
