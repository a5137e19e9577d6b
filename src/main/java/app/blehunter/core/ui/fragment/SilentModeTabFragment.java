/*
 * Lists, in a RecyclerView built in code, the silent modes that a subclass's shows() accepts, each
 * row with a switch that turns the mode on or off. All tabs of the activity get the same
 * SilentModeViewModel because it is scoped to the activity. Each tab observes the view model's
 * modes, keeps the ones it shows in its own list and redraws. Flipping a switch writes the new
 * state into the item and hands the item to the view model's save.
 */
package app.blehunter.core.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.ui.adapter.recycler.base.RecyclerViewHolder;

import app.blehunter.core.data.model.SilentModeItem;
import app.blehunter.core.viewmodel.SilentModeViewModel;
import app.common.base.ui.decoration.DividerItemDecoration;
import app.shared.core.ui.adapter.recycler.SimpleRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab of the silent-mode screen: the silent modes the tab shows, each with its switch.
 */
public abstract class SilentModeTabFragment extends Fragment {

    /**
     * The adapter holds this same list, so refilling it and then calling notifyDataSetChanged is
     * how the rows change.
     */
    protected final List<SilentModeItem> modes = new ArrayList<>();

    /** Whether this tab lists the mode. */
    protected abstract boolean shows(SilentModeItem item);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SilentModeViewModel viewModel = new ViewModelProvider(requireActivity(),
                new SilentModeViewModel.Factory(requireActivity().getApplication())).get(SilentModeViewModel.class);
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.addItemDecoration(new DividerItemDecoration(inflater.getContext()));
        SimpleRecyclerAdapter<SilentModeItem> adapter = new SimpleRecyclerAdapter<SilentModeItem>(inflater.getContext(), R.layout.item_silent_mode, modes) {
            @Override
            public void convert(RecyclerViewHolder holder, SilentModeItem item, int position) {
                holder.setText(R.id.modeName, item.getTitle());
                holder.setText(R.id.subTitle, item.getRegionText());
                holder.setText(R.id.subTitle2, item.getPeriodText());
                // The old listener is removed before setChecked because a recycled row still
                // carries the listener of the mode it showed before; without this step, binding
                // would fire that listener and save the previous mode with this row's state.
                holder.setOnCheckedChangeListener(R.id.toggle, null);
                holder.setChecked(R.id.toggle, item.isEnabled());
                holder.setOnCheckedChangeListener(R.id.toggle, (button, checked) -> {
                    item.enabled = checked ? 1 : 0;
                    viewModel.save(item);
                });
            }
        };
        list.setAdapter(adapter);
        // Tied to the view's lifecycle, so the observer stops when the view is destroyed, and a
        // new one is added when the view is made again.
        viewModel.getModes().observe(getViewLifecycleOwner(), items -> {
            modes.clear();
            for (SilentModeItem item : items) {
                if (shows(item)) {
                    modes.add(item);
                }
            }
            adapter.notifyDataSetChanged();
        });
        return list;
    }
}
