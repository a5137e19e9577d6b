package app.blehunter.core.ui.fragment;

import app.blehunter.core.data.model.SilentModeItem;

/**
 * The "All" tab: every silent mode.
 */
public class ModeListFragment extends SilentModeTabFragment {

    @Override
    protected boolean shows(SilentModeItem item) {
        return true;
    }
}
