package app.blehunter.core.ui.fragment;

import app.blehunter.core.data.model.SilentModeItem;

/**
 * The "Period" tab: the silent modes that hold a time period.
 */
public class PeriodListFragment extends SilentModeTabFragment {

    @Override
    protected boolean shows(SilentModeItem item) {
        return item.periods != null && !item.periods.isEmpty();
    }
}
