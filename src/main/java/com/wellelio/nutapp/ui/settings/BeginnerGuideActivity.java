/*
 * Builds a fixed list of beginner guide sections from drawables and string resources, and shows it
 * in a RecyclerView below an inflated header. initData fills mDatas before initView gives it to a
 * SimpleRecyclerAdapter, whose click handler reads the same list by position. Sections one to
 * three carry tip lists that open BeginnerGuideDetailActivity. A fourth section is added only when
 * PermissionUtils reports the help center available; it has no tips and is recognised by its
 * title, which gives it a fixed count and makes it open HelpCenterActivity.
 */
package com.wellelio.nutapp.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.BeginnerGuideTip;
import com.zenranor.blehunter.ui.BaseActivity;
import com.zenranor.blehunter.ui.BeginnerGuideDetailActivity;
import com.zenranor.blehunter.ui.HelpCenterActivity;
import app.shared.core.ui.adapter.recycler.SimpleRecyclerAdapter;
import app.tracker.core.ui.widget.recycler.BaseRecyclerAdapter;
import com.zenranor.blehunter.ui.adapter.recycler.base.RecyclerViewHolder;
import app.tracker.core.ui.widget.recycler.wrapper.HeaderFooterAdapter;
import app.common.base.ui.decoration.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import app.shared.core.util.PermissionUtils;

/**
 * 入门指南主页面
 *
 */

public class BeginnerGuideActivity extends BaseActivity{
    /**
     * Sections in display order; the adapter is built from this list and the click handler reads
     * it by position, so both see the same entries.
     */
    private List<BeginnerGuide> mDatas = new ArrayList<>() ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain rv_list, which initView looks up.
        setContentView(R.layout.activity_recyclerview);
        setToolbarTitle(R.string.beginner_guide_title);

        // Order matters: initView hands mDatas to the adapter, so the sections must be added
        // first.
        initData();

        initView();
    }

    /**
     * Appends sections without clearing, so each call would add another full set; onCreate calls
     * it once, giving three sections, or four with the help center.
     */
    private void initData() {
        if (null == mDatas) {
            mDatas = new ArrayList<>() ;
        }

        // 第一部分的入门指南
        BeginnerGuide one = new BeginnerGuide() ;
        // Section one holds three tips; each tip carries two drawable ids plus a title and a
        // description string.
        one.imageResId = R.drawable.img_guideline_list1 ;
        one.title = getString(R.string.beginner_guide_one_title) ;
        one.subtitle = getString(R.string.beginner_guide_one_desc) ;

        one.tips = new ArrayList<>() ;
        BeginnerGuideTip oneTips1 = new BeginnerGuideTip() ;
        // Both images may be the same drawable, as for this tip.
        oneTips1.secondImageResId = R.drawable.img_guideline_binding1 ;
        oneTips1.firstImageResId = R.drawable.img_guideline_binding1 ;
        oneTips1.title = getString(R.string.beginner_guide_one_tip1_title) ;
        oneTips1.description = getString(R.string.beginner_guide_one_tip1_desc) ;
        one.tips.add(oneTips1) ;
        BeginnerGuideTip oneTips2 = new BeginnerGuideTip() ;
        oneTips2.secondImageResId = R.drawable.img_guideline_binding2 ;
        oneTips2.firstImageResId = R.drawable.img_guideline_binding2 ;
        oneTips2.title = getString(R.string.beginner_guide_one_tip2_title) ;
        oneTips2.description = getString(R.string.beginner_guide_one_tip2_desc) ;
        one.tips.add(oneTips2) ;
        BeginnerGuideTip oneTips3 = new BeginnerGuideTip() ;
        oneTips3.secondImageResId = R.drawable.img_guideline_binding3 ;
        // From this tip on, the two image ids differ: firstImageResId takes an _en drawable and
        // secondImageResId the plain one.
        oneTips3.firstImageResId = R.drawable.img_guideline_binding_en ;
        oneTips3.title = getString(R.string.beginner_guide_one_tip3_title) ;
        oneTips3.description = getString(R.string.beginner_guide_one_tip3_desc) ;
        one.tips.add(oneTips3) ;

        mDatas.add(one) ;

        // 第二部分的入门指南
        BeginnerGuide two = new BeginnerGuide() ;
        // Section two holds seven setting tips, so its row shows a count of 7.
        two.imageResId = R.drawable.img_guideline_list2 ;
        two.title = getString(R.string.beginner_guide_two_title) ;
        two.subtitle = getString(R.string.beginner_guide_two_desc) ;

        two.tips = new ArrayList<>() ;
        BeginnerGuideTip twoTips1 = new BeginnerGuideTip() ;
        twoTips1.secondImageResId = R.drawable.img_guideline_setting1 ;
        twoTips1.firstImageResId = R.drawable.img_guideline_setting1_en ;
        twoTips1.title = getString(R.string.beginner_guide_two_tip1_title) ;
        twoTips1.description = getString(R.string.beginner_guide_two_tip1_desc) ;
        two.tips.add(twoTips1) ;
        BeginnerGuideTip twoTips2 = new BeginnerGuideTip() ;
        twoTips2.secondImageResId = R.drawable.img_guideline_setting2 ;
        twoTips2.firstImageResId = R.drawable.img_guideline_setting2_en ;
        twoTips2.title = getString(R.string.beginner_guide_two_tip2_title) ;
        twoTips2.description = getString(R.string.beginner_guide_two_tip2_desc) ;
        two.tips.add(twoTips2) ;
        BeginnerGuideTip twoTips3 = new BeginnerGuideTip() ;
        twoTips3.secondImageResId = R.drawable.img_guideline_setting3 ;
        twoTips3.firstImageResId = R.drawable.img_guideline_setting3_en ;
        twoTips3.title = getString(R.string.beginner_guide_two_tip3_title) ;
        twoTips3.description = getString(R.string.beginner_guide_two_tip3_desc) ;
        two.tips.add(twoTips3) ;
        BeginnerGuideTip twoTips4 = new BeginnerGuideTip() ;
        twoTips4.secondImageResId = R.drawable.img_guideline_setting4 ;
        twoTips4.firstImageResId = R.drawable.img_guideline_setting4_en ;
        twoTips4.title = getString(R.string.beginner_guide_two_tip4_title) ;
        twoTips4.description = getString(R.string.beginner_guide_two_tip4_desc) ;
        two.tips.add(twoTips4) ;
        BeginnerGuideTip twoTips5 = new BeginnerGuideTip() ;
        twoTips5.secondImageResId = R.drawable.img_guideline_setting5 ;
        twoTips5.firstImageResId = R.drawable.img_guideline_setting5_en ;
        twoTips5.title = getString(R.string.beginner_guide_two_tip5_title) ;
        twoTips5.description = getString(R.string.beginner_guide_two_tip5_desc) ;
        two.tips.add(twoTips5) ;
        BeginnerGuideTip twoTips6 = new BeginnerGuideTip() ;
        twoTips6.secondImageResId = R.drawable.img_guideline_setting6 ;
        twoTips6.firstImageResId = R.drawable.img_guideline_setting6_en ;
        twoTips6.title = getString(R.string.beginner_guide_two_tip6_title) ;
        twoTips6.description = getString(R.string.beginner_guide_two_tip6_desc) ;
        two.tips.add(twoTips6) ;
        BeginnerGuideTip twoTips7 = new BeginnerGuideTip() ;
        twoTips7.secondImageResId = R.drawable.img_guideline_setting7 ;
        twoTips7.firstImageResId = R.drawable.img_guideline_setting7_en ;
        twoTips7.title = getString(R.string.beginner_guide_two_tip7_title) ;
        twoTips7.description = getString(R.string.beginner_guide_two_tip7_desc) ;
        two.tips.add(twoTips7) ;

        mDatas.add(two) ;

        // 第三部分的入门指南
        BeginnerGuide three = new BeginnerGuide() ;
        // Section three holds three tips.
        three.imageResId = R.drawable.img_guideline_list3 ;
        three.title = getString(R.string.beginner_guide_three_title) ;
        three.subtitle = getString(R.string.beginner_guide_three_desc) ;

        three.tips = new ArrayList<>() ;
        BeginnerGuideTip threeTips1 = new BeginnerGuideTip() ;
        threeTips1.secondImageResId = R.drawable.img_guideline_silences1 ;
        threeTips1.firstImageResId = R.drawable.img_guideline_silences1_en ;
        threeTips1.title = getString(R.string.beginner_guide_three_tip1_title) ;
        threeTips1.description = getString(R.string.beginner_guide_three_tip1_desc) ;
        three.tips.add(threeTips1) ;
        BeginnerGuideTip threeTips2 = new BeginnerGuideTip() ;
        threeTips2.secondImageResId = R.drawable.img_guideline_silences2 ;
        threeTips2.firstImageResId = R.drawable.img_guideline_silences2_en ;
        threeTips2.title = getString(R.string.beginner_guide_three_tip2_title) ;
        threeTips2.description = getString(R.string.beginner_guide_three_tip2_desc) ;
        three.tips.add(threeTips2) ;
        BeginnerGuideTip threeTips3 = new BeginnerGuideTip() ;
        threeTips3.secondImageResId = R.drawable.img_guideline_silences3 ;
        threeTips3.firstImageResId = R.drawable.img_guideline_silences3_en ;
        threeTips3.title = getString(R.string.beginner_guide_three_tip3_title) ;
        threeTips3.description = getString(R.string.beginner_guide_three_tip3_desc) ;
        three.tips.add(threeTips3) ;

        mDatas.add(three) ;

        // Section four is added only when the help center check passes, so mDatas ends with three
        // or four entries.
        if (PermissionUtils.isHelpCenterAvailable(this)) {
            // 第四部分的入门指南
            BeginnerGuide four = new BeginnerGuide() ;
            four.imageResId = R.drawable.img_guideline_list4 ;
            four.title = getString(R.string.beginner_guide_four_title) ;
            four.subtitle = getString(R.string.beginner_guide_four_desc) ;
            // An empty but non-null list makes the tips.size() > 0 checks fail, which sends this
            // section to the title-based branches in convert and in the click handler.
            four.tips = new ArrayList<>() ;

            mDatas.add(four) ;
        }
    }

    private void initView() {
        RecyclerView rv = (RecyclerView) findViewById(R.id.rv_list);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.addItemDecoration(new DividerItemDecoration(this));

        // Binds one section per row: its image, title, subtitle and a tip count text.
        SimpleRecyclerAdapter<BeginnerGuide> mDataAdapter = new SimpleRecyclerAdapter<BeginnerGuide>(this,R.layout.item_list_beginner_guide,mDatas) {
            @Override
            public void convert(RecyclerViewHolder holder, BeginnerGuide data, int position) {
                if (data != null) {
                    holder.setImageResource(R.id.iv_beginner_guide_type,data.imageResId);
                    holder.setText(R.id.tv_beginner_guide_title,data.title);
                    holder.setText(R.id.tv_beginner_guide_subtitle,data.subtitle);

                    // The count comes from the tip list when it is non-empty; otherwise the title
                    // is compared with the section-four title string. For example, section two
                    // gives 7, section four gives the fixed 17, and any other section without tips
                    // gives 0.
                    int tipsCount = 0 ;
                    if (data.tips != null && data.tips.size() > 0) {
                        tipsCount = data.tips.size() ;
                    } else if (data.title.equals(getString(R.string.beginner_guide_four_title))) {
                        tipsCount = 17 ;
                    }
                    // Formats with the default locale as the number followed directly by the
                    // beginner_guide_tip_count string, with no space between, e.g. 3 and then that
                    // suffix for section one.
                    holder.setText(R.id.tv_beginner_guide_tips_count, String.format(Locale.getDefault(),"%d%s",
                            tipsCount,getString(R.string.beginner_guide_tip_count)));
                }
            }
        };
        // Click handling mirrors convert: a non-empty tip list opens the detail screen, the
        // section-four title opens the help center, and anything else does nothing.
        mDataAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // The wrapped adapter reports its own positions, not counting the header, so the
                // data index is position; e.g. position 0 is section one. Only the upper bound is
                // checked.
                if (mDatas != null && position < mDatas.size()) {
                    // The null check on itemData is only defensive, since initData adds only newly
                    // built sections.
                    BeginnerGuide itemData = mDatas.get(position) ;
                    if (itemData != null && itemData.tips != null && itemData.tips.size() > 0) {
                        Intent intent = new Intent(BeginnerGuideActivity.this,BeginnerGuideDetailActivity.class) ;
                        // tips is an ArrayList of BeginnerGuideTip, which
                        // putParcelableArrayListExtra requires to be Parcelable; it is sent under
                        // the key "tips".
                        intent.putParcelableArrayListExtra("tips",itemData.tips) ;
                        openActivity(intent);
                    } else if (itemData != null && itemData.title.equals(getString(R.string.beginner_guide_four_title))) {
                        // 应用内帮助中心
                        Intent intent = new Intent(BeginnerGuideActivity.this,HelpCenterActivity.class) ;
                        openActivity(intent);
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Returning false leaves long presses unconsumed.
                return false;
            }
        });


        // The list adapter is wrapped so the header row sits above it; the RecyclerView gets the
        // wrapper, not mDataAdapter.
        HeaderFooterAdapter hfw = new HeaderFooterAdapter(mDataAdapter) ;
        // Inflated with no parent, so the root's layout_width and layout_height attributes are not
        // applied; params are set by hand below.
        View headerView = View.inflate(this,R.layout.view_beginner_guide_header,null) ;
        // Only a FrameLayout root gets full width and wrap-content height; a root of any other
        // type is added as inflated.
        if (headerView instanceof FrameLayout) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT) ;
            ((FrameLayout) headerView).setLayoutParams(params);
        }
        hfw.addHeaderView(headerView);
        rv.setAdapter(hfw);
    }

    /**
     * Plain holder for one section. tips is declared as an ArrayList because
     * putParcelableArrayListExtra takes an ArrayList. As a non-static inner class, each instance
     * also keeps a reference to the activity.
     */
    private class BeginnerGuide {
        public int imageResId ;
        public String title ;
        public String subtitle ;
        public ArrayList<BeginnerGuideTip> tips ;

    }
}
