/*
 * Builds four fixed beginner tips from app resources and shows them as swipeable pages with a
 * circle indicator. onCreate calls initViews first, which binds the pager and indicator to an
 * adapter with no tips. showTips then puts a new adapter holding the tips on the same pager. Each
 * page is inflated on demand and filled with the image, title and description of the tip at its
 * position.
 */
package com.zenranor.blehunter.ui.findthing;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.BeginnerGuideTip;
import com.zenranor.blehunter.ui.BaseActivity;
import com.zenranor.blehunter.ui.widget.CirclePageIndicator;
import com.zenranor.blehunter.ui.widget.ViewPagerFixed;

import app.shared.core.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

public class FindBeginnerGuideActivity extends BaseActivity {

    public ViewPagerFixed viewPager;
    public BeginnerGuidePagerAdapter adapter;
    /**
     * Holds the tips currently passed to the pager; it starts empty and is refilled by showTips.
     */
    public List<BeginnerGuideTip> tips = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_beginner_guide);
        setToolbarTitle(R.string.beginner_brief_tip);

        // initViews must run before showTips, because showTips reads viewPager and adapter, which
        // initViews assigns.
        initViews();
        showTips(buildTips());
    }

    /**
     * Each call returns a new list of four tips, in the order shown, each with two drawable ids
     * and text read from string resources.
     */
    public final List<BeginnerGuideTip> buildTips() {
        List<BeginnerGuideTip> list = new ArrayList<>();
        BeginnerGuideTip tip1 = new BeginnerGuideTip();
        tip1.firstImageResId = R.drawable.beginner_guide_image_tip_1_a;
        tip1.secondImageResId = R.drawable.beginner_guide_image_tip_1_b;
        tip1.title = getString(R.string.beginner_brief_tip_title_1);
        tip1.description = getString(R.string.beginner_brief_tip_describe_1);
        list.add(tip1);

        BeginnerGuideTip tip2 = new BeginnerGuideTip();
        tip2.firstImageResId = R.drawable.beginner_guide_image_tip_2_a;
        tip2.secondImageResId = R.drawable.beginner_guide_image_tip_2_b;
        tip2.title = getString(R.string.beginner_brief_tip_title_2);
        tip2.description = getString(R.string.beginner_brief_tip_describe_2);
        list.add(tip2);

        BeginnerGuideTip tip3 = new BeginnerGuideTip();
        tip3.firstImageResId = R.drawable.beginner_guide_image_tip_3_a;
        tip3.secondImageResId = R.drawable.beginner_guide_image_tip_3_b;
        tip3.title = getString(R.string.beginner_brief_tip_title_3);
        tip3.description = getString(R.string.beginner_brief_tip_describe_3);
        list.add(tip3);

        BeginnerGuideTip tip4 = new BeginnerGuideTip();
        tip4.firstImageResId = R.drawable.beginner_guide_image_tip_4_a;
        tip4.secondImageResId = R.drawable.beginner_guide_image_tip_4_b;
        tip4.title = getString(R.string.beginner_brief_tip_title_4);
        tip4.description = getString(R.string.beginner_brief_tip_describe_4);
        list.add(tip4);
        return list;
    }

    public final void initViews() {
        viewPager = (ViewPagerFixed) findViewById(R.id.viewPager);
        CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // With a null list the adapter reports zero pages, so the indicator can bind to the pager
        // before any tips exist.
        adapter = new BeginnerGuidePagerAdapter(this, null);
        viewPager.setAdapter(adapter);
        pageIndicator.setViewPager(viewPager);
    }

    public final void showTips(List<BeginnerGuideTip> tips) {
        // A null or empty list returns early and keeps the pager's current adapter and pages.
        if (tips == null || tips.isEmpty()) {
            return;
        }

        // After initViews the adapter is never null, so this branch clears the stored tips and the
        // pager's child views before new pages are added.
        if (adapter != null) {
            this.tips.clear();
            viewPager.removeAllViews();
        }
        if (this.tips == null) {
            this.tips = new ArrayList<>();
        }
        this.tips.addAll(tips);
        // The adapter is replaced rather than updated, so the pager asks it for its pages again;
        // for the four tips from buildTips, getCount returns 4.
        adapter = new BeginnerGuidePagerAdapter(this, tips);
        viewPager.setAdapter(adapter);
    }

    public class BeginnerGuidePagerAdapter extends PagerAdapter {

        public LayoutInflater inflater;
        public List<BeginnerGuideTip> tips;

        public BeginnerGuidePagerAdapter(Context context, List<BeginnerGuideTip> tips) {
            inflater = LayoutInflater.from(context);
            this.tips = tips;
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages, which is the state the adapter is in after
            // initViews.
            return tips == null ? 0 : tips.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page's root view as its key, so a page matches its key
            // only when they are the same object.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Takes out the view that instantiateItem added for this position when the pager drops
            // the page.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching, so the view is added to the container only once its data
            // is filled in.
            View view = inflater.inflate(R.layout.item_beginner_guide, container, false);
            ImageView iv = (ImageView) view.findViewById(R.id.image);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView content = (TextView) view.findViewById(R.id.content);
            // Position is taken from 0 to getCount() - 1, so with four tips positions 0 to 3 map
            // to tip1 through tip4.
            if (tips != null && !tips.isEmpty()) {
                BeginnerGuideTip tip = tips.get(position);
                // PermissionUtils.isNightMode chooses which of the tip's two drawables is
                // shown.
                iv.setImageResource(PermissionUtils.isNightMode(FindBeginnerGuideActivity.this) ? tip.firstImageResId : tip.secondImageResId);
                title.setText(tip.title);
                content.setText(tip.description);
                container.addView(view);
            }
            return view;
        }
    }

}
