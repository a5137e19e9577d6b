package shared.tracker.core.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.ImageLoader;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.provider.SettingsDao;
import com.zenranor.blehunter.ui.MainActivity;
import com.zenranor.blehunter.ui.ScanDeviceActivity;
import com.zenranor.blehunter.ui.adapter.recycler.base.RecyclerViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.shared.core.account.UserManager;
import app.shared.core.ui.adapter.recycler.SimpleRecyclerAdapter;
import app.shared.core.util.PermissionUtils;
import app.tracker.core.ui.widget.recycler.BaseRecyclerAdapter;

/**
 * MainActivity's home: the bound tags with their connection state, distance and battery (the
 * state and battery BLEService reported, kept with the tags by NutTrackerService; the signal comes
 * through MainActivity). A tag opens its settings; "add" opens the scan for a new tag, the
 * pairing guide helps to get one ready.
 */
public class HomeFragment extends Fragment {
    public static final String TAG = "HomeFragment";
    /** The add screen. */
    static final String ADD_SCREEN = ScanDeviceActivity.class.getName();

    public final ArrayList<Nut> nuts = new ArrayList<>();
    /** The latest signal of each tag (device id to dBm) from BLEService. */
    public final Map<String, Integer> signals = new HashMap<>();
    public SimpleRecyclerAdapter<Nut> adapter;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /** The screen that adds a tag. */
    protected String getAddScreen() {
        return ADD_SCREEN;
    }

    public MainActivity getMain() {
        return (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        adapter = new SimpleRecyclerAdapter<Nut>(getContext(), R.layout.item_home_nut, nuts) {
            @Override
            public void convert(RecyclerViewHolder holder, Nut nut, int position) {
                ImageLoader.load((ImageView) holder.getView(R.id.iv_home_nut), nut);
                holder.setText(R.id.tv_home_nut_name, nut.name);
                holder.setText(R.id.tv_home_nut_state, getStateText(nut));
                holder.setText(R.id.tv_home_nut_battery, nut.isConnected() && nut.hasBattery() ? nut.battery + "%" : "");
            }
        };
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, RecyclerView.ViewHolder holder, int position) {
                if (position >= 0 && position < nuts.size()) {
                    getMain().openNutSettings(nuts.get(position), false);
                }
            }

            @Override
            public boolean onItemLongClick(View v, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        RecyclerView list = view.findViewById(R.id.rv_home_nuts);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        view.findViewById(R.id.btn_home_add).setOnClickListener(v -> openAdd());
        view.findViewById(R.id.btn_home_pair_guide).setOnClickListener(v -> getMain().openPairGuide());
        view.findViewById(R.id.layout_permission_tip).setOnClickListener(v -> getMain().checkBluetoothAndScan());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getMain().getNutViewModel().getNuts().observe(getViewLifecycleOwner(), this::showNuts);
    }

    @Override
    public void onResume() {
        super.onResume();
        getMain().updatePermissionTip(PermissionUtils.hasPermissions(getContext()) ? View.GONE : View.VISIBLE);
        // Once per sign-in: the permissions the tags need, then Bluetooth and the scan.
        if (UserManager.getInstance().isLoggedIn()) {
            getMain().checkPermissionGuide();
        }
    }

    /** The scan for a new tag; it skips the tags bound already. Its result comes back as 100. */
    public void openAdd() {
        if (!getMain().checkLogin()) {
            return;
        }
        Intent intent = new Intent().setClassName(getContext(), getAddScreen());
        intent.putParcelableArrayListExtra("nuts", nuts);
        getMain().launchForResult(intent, 100);
    }

    /** "1.2m · Nearby", "Disconnected", or "Declared lost" (status 2). */
    public String getStateText(Nut nut) {
        if (nut.isActive()) {
            return getString(R.string.home_nut_status_lost);
        }
        if (!nut.isConnected()) {
            return getString(R.string.home_nut_status_disconnect);
        }
        String state = getString(nut.isNearby() ? R.string.home_nut_status_near : R.string.home_nut_status_far);
        return nut.rssi < 0 ? nut.getDistanceText() + " · " + state : state;
    }

    public void showNuts(List<Nut> list) {
        nuts.clear();
        if (list != null) {
            nuts.addAll(list);
        }
        for (Nut nut : nuts) {
            Integer rssi = signals.get(nut.deviceId);
            nut.rssi = rssi == null ? 0 : rssi;
            getMain().notifyDeviceChanged(nut);
        }
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.layout_home_empty).setVisibility(nuts.isEmpty() ? View.VISIBLE : View.GONE);
            adapter.notifyDataSetChanged();
        }
        if (!nuts.isEmpty()) {
            getMain().showGuideList(R.layout.guide_home_find);
        }
    }

    /** A tag's signal (BLEService messages 21 and 22). */
    public void onDeviceValue(String deviceId, int value) {
        if (deviceId != null) {
            signals.put(deviceId, value);
            for (Nut nut : nuts) {
                if (deviceId.equals(nut.deviceId)) {
                    nut.rssi = value;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** A read signal (command result 52). */
    public void onDeviceCommand(String deviceId, int value) {
        onDeviceValue(deviceId, value);
    }

    /** The add screen closed: a tag may have been bound. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reloadDevices();
    }

    /** The toolbar's find: BLEService looks at every tag's connection again, the list is redrawn. */
    public void refresh() {
        getMain().sendServiceMessage(9);
        reloadDevices();
    }

    /** Reads the bound tags again. */
    public void reloadDevices() {
        showNuts(SettingsDao.getInstance().getAllNuts());
    }
}
