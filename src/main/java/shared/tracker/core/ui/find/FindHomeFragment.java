package shared.tracker.core.ui.find;

import com.zenranor.blehunter.ui.findthing.ScanFindActivity;

import shared.tracker.core.ui.home.HomeFragment;
import app.shared.core.util.PermissionUtils;

/**
 * The home of the lite app (PermissionUtils.isLiteMode): the same list of tags, whose settings
 * are FindSettingActivity (MainActivity picks them), and the lite scan to add one.
 */
public class FindHomeFragment extends HomeFragment {
    public static final String TAG = "FindHomeFragment";
    /** The lite add screen. */
    static final String ADD_SCREEN = ScanFindActivity.class.getName();

    public static FindHomeFragment newInstance() {
        return new FindHomeFragment();
    }

    @Override
    protected String getAddScreen() {
        return ADD_SCREEN;
    }
}
