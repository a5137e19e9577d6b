package shared.tracker.core.ui.find;

import shared.tracker.core.ui.home.HomeFragment;

/**
 * The home of the lite app (PermissionUtils2.isLiteMode): the same list of tags, whose settings
 * are FindSettingActivity (MainActivity picks them), and the lite scan to add one.
 */
public class FindHomeFragment extends HomeFragment {
    public static final String TAG = "FindHomeFragment";
    /** The lite add screen, named until it is in the build. */
    static final String ADD_SCREEN = "com.zenranor.blehunter.ui.findthing.ScanFindActivity";

    public static FindHomeFragment newInstance() {
        return new FindHomeFragment();
    }

    @Override
    protected String getAddScreen() {
        return ADD_SCREEN;
    }
}
