/*
 * Pages through beginner tips passed in the intent, with a circle indicator under the pager.
 * initViews first sets an adapter with no tips so the indicator has a pager to bind to; showTips
 * then swaps in a new adapter over the received list. Each page shows a tip's title and
 * description and the image chosen for day or night mode.
 */
package com.zenranor.blehunter.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.BeginnerGuideTip;
import com.zenranor.blehunter.ui.widget.CirclePageIndicator;
import com.zenranor.blehunter.ui.widget.ViewPagerFixed;

import app.shared.core.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

public class BeginnerGuideDetailActivity extends BaseActivity {
    public ViewPagerFixed viewPager;
    public TipPagerAdapter tipAdapter;
    public List<BeginnerGuideTip> tips = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beginner_detail);
        setToolbarTitle(R.string.zh_titleHowToUse);
        initViews();
        final Intent intent = getIntent();
        if (intent!=null) {
            // Tips arrive as a parcelable list under the key "tips"; a null or empty list leaves
            // the pager empty.
            final List<BeginnerGuideTip> guideTips = intent.getParcelableArrayListExtra("tips");
            showTips(guideTips);
        }
    }

    public final void initViews() {
        viewPager = (ViewPagerFixed) findViewById(R.id.vp_help);
        CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.help_indicator);
        tipAdapter = new TipPagerAdapter(this, null);
        viewPager.setAdapter(tipAdapter);
        pageIndicator.setViewPager(viewPager);
    }

    public final void showTips(List<BeginnerGuideTip> guideTips) {
        if (guideTips==null || guideTips.isEmpty()) return;
        if (tipAdapter!=null) {
            tips.clear();
            // Drops the pages built by the previous adapter before the new adapter is set.
            viewPager.removeAllViews();
        }
        if (tips==null) tips = new ArrayList<>();
        tips.addAll(guideTips);
        // The new adapter reads guideTips, not the tips field, so later changes to tips do not
        // reach it.
        tipAdapter = new TipPagerAdapter(BeginnerGuideDetailActivity.this, guideTips);
        viewPager.setAdapter(tipAdapter);
    }

    public class TipPagerAdapter extends PagerAdapter {
        public LayoutInflater inflater;
        public List<BeginnerGuideTip> tips;

        public TipPagerAdapter(Context context, List<BeginnerGuideTip> tips) {
            this.inflater = LayoutInflater.from(context);
            this.tips = tips;
        }

        @Override
        public int getCount() {
            // A null list gives zero pages, as with the adapter made in initViews.
            return tips == null ? 0 : tips.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the view itself, because instantiateItem returns it.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.item_guide, container, false);
            ImageView image = (ImageView) view.findViewById(R.id.image1);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView desc = (TextView) view.findViewById(R.id.desc);

            // With no tips, the page is inflated but never added to the container.
            if (tips == null || tips.isEmpty()) return view;
            final BeginnerGuideTip tip = tips.get(position);
            // Night mode selects the second image.
            image.setImageResource(PermissionUtils.isNightMode(BeginnerGuideDetailActivity.this)?
                                    tip.secondImageResId : tip.firstImageResId);
            title.setText(tip.title);
            desc.setText(tip.description);
            container.addView(view);
            return view;
        }
    }
}
