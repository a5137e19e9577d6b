/*
 * Serves a fixed set of tab pages. The pager asks getCount for the number of pages, getItem for
 * the fragment at a position and getPageTitle for its label, and each answer is read by position
 * from the two lists given at construction.
 */
package com.zenranor.blehunter.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The pages of a tabbed screen: one fragment per tab, titled for the tab strip.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * Index i here titles fragment i, so this list needs at least as many entries as the fragment
     * list.
     */
    private final List<String> titles;
    private final List<? extends Fragment> fragments;

    public TabPagerAdapter(FragmentManager manager, List<String> titles, List<? extends Fragment> fragments) {
        super(manager);
        this.titles = titles;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
