/*
 * Shows silent mode settings as two tabs, all modes and periods, in a pager with a sliding tab
 * strip. Activity results are handed to the fragment of the tab currently shown, and a true
 * home_tips extra opens the screen on the last tab. updateUser saves a user through UserManager
 * and then calls onUserUpdated.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.ui.widget.ViewPagerFixed;

import app.shared.core.account.UserManager;
import com.zenranor.blehunter.ui.adapter.TabPagerAdapter;
import app.blehunter.core.ui.fragment.ModeListFragment;
import app.blehunter.core.ui.fragment.PeriodListFragment;
import app.blehunter.core.ui.fragment.SilentModeTabFragment;

import java.util.ArrayList;
import java.util.List;

public class SilentModeSettingsActivity extends BaseActivity{

    public ViewPagerFixed viewPager;
    public TabPagerAdapter pagerAdapter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the visible tab's fragment receives the result; the other tab never sees it, and
        // nothing is forwarded before setupTabs has run.
        if(viewPager != null && pagerAdapter != null) {
            int index = viewPager.getCurrentItem();
            Fragment fragment = pagerAdapter.getItem(index);
            if(fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        setToolbarTitle(R.string.silent_mode);
        setupTabs();
        Intent intent = getIntent();
        // getCount() - 1 selects the last tab, which with the lists built in setupTabs is the
        // period tab.
        if(intent != null && intent.getBooleanExtra("home_tips", false) && viewPager != null && pagerAdapter != null) {
            //show the last tab
            viewPager.setCurrentItem(pagerAdapter.getCount() -1);
        }
    }

    public final void setupTabs() {
        ModeListFragment fragment1 = new ModeListFragment();
        PeriodListFragment fragment2 = new PeriodListFragment();

        // Titles and fragments are matched by position, so both lists must keep the same order.
        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.title_all));
        titles.add(getString(R.string.title_period));

        List<SilentModeTabFragment> fragments = new ArrayList<>();
        fragments.add(fragment1);
        fragments.add(fragment2);

        // Runs after setContentView in onCreate, since the pager and tab strip are found in that
        // layout.
        viewPager = findViewById(R.id.pager);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), titles, fragments);
        viewPager.setAdapter(pagerAdapter);

        PagerSlidingTabStrip tabs = findViewById(R.id.tabs);
        tabs.setViewPager(viewPager);

    }

    /**
     * Saves the user and notifies onUserUpdated. A null user is ignored.
     */
    public void updateUser(User user) {
        if(user != null) {
            UserManager.getInstance().saveUser(user);
            onUserUpdated();
        }
    }
}
