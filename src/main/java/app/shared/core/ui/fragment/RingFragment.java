package app.shared.core.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenranor.blehunter.ImageLoader;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.ui.FindDeviceActivity;
import com.zenranor.blehunter.ui.widget.TrickCircleImageView;

/**
 * The find page of FindDeviceActivity: the tag's picture, whether it is connected and how far it
 * seems, and the button that rings it or stops it through the screen (setRinging).
 */
public class RingFragment extends Fragment {
    public static final String TAG = "RingFragment";

    /** The tag answered a ring or stop command since the page opened. */
    private boolean answered;

    public static RingFragment newInstance() {
        return new RingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ring, container, false);
        view.findViewById(R.id.btn_ring).setOnClickListener(v -> {
            FindDeviceActivity host = (FindDeviceActivity) getActivity();
            host.setRinging(!host.ringing);
            refresh();
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    /** The tag changed (signal, connection): redraw. */
    public void updateNut(Nut nut) {
        refresh();
    }

    /** The tag answered a ring command. */
    public void setRingState(boolean state) {
        answered = state;
        refresh();
    }

    /** Redraws from the screen's tag and ringing state. */
    public void refresh() {
        View view = getView();
        FindDeviceActivity host = (FindDeviceActivity) getActivity();
        if (view == null || host == null || host.nut == null) {
            return;
        }
        Nut nut = host.nut;
        TrickCircleImageView picture = view.findViewById(R.id.iv_ring_nut);
        ImageLoader.load(picture, nut);
        // The ringing ring (3) once the tag answered, else connected (1) or not (2).
        picture.setTrickType(host.ringing && answered ? 3 : nut.isConnected() ? 1 : 2);
        String state = getString(nut.isConnected() ? R.string.msg_nut_connect : R.string.home_nut_status_disconnect);
        String distance = nut.isConnected() ? nut.getDistanceText() : "";
        ((TextView) view.findViewById(R.id.tv_ring_state)).setText(TextUtils.isEmpty(distance) ? state : state + " · " + distance);
        Button ring = view.findViewById(R.id.btn_ring);
        ring.setEnabled(nut.isConnected());
        ring.setText(host.ringing ? R.string.home_btn_stop_call_device : R.string.home_btn_call_device);
    }
}
