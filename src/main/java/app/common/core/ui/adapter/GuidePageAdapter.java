/*
 * Serves a ViewPager a fixed list of views, adding a page's view to the pager when the page is
 * needed and removing it when the page is dropped.
 */
package app.common.core.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pages of a guide: one ready view per page.
 */
public class GuidePageAdapter extends PagerAdapter {

    private final List<View> views;

    public GuidePageAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page's key, so the match is by identity.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view leaves the pager but stays in the list, so the same object is added again if
        // its page comes back.
        container.removeView((View) object);
    }
}
