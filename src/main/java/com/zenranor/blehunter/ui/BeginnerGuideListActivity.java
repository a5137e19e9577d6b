/*
 * Builds the Beginner's Guide screen: a list of guide groups, each with an icon, title, subtitle
 * and a list of illustrated tips, shown in a RecyclerView below one header row. onCreate sets the
 * layout and toolbar title, then calls loadGroups to fill the shared groups list before
 * setupRecyclerView hands that same list to the adapter, so these two calls must keep that order.
 * Tapping a group that has tips sends its tips to BeginnerGuideDetailActivity. Tapping the
 * tip-less Help Center group opens HelpCenterActivity instead.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.BeginnerGuideTip;

import app.tracker.core.ui.widget.recycler.BaseRecyclerAdapter;
import app.shared.core.ui.adapter.recycler.SimpleRecyclerAdapter;
import com.zenranor.blehunter.ui.adapter.recycler.base.RecyclerViewHolder;
import app.tracker.core.ui.widget.recycler.wrapper.HeaderFooterAdapter;
import app.common.base.ui.decoration.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import app.shared.core.util.PermissionUtils;

public class BeginnerGuideListActivity extends BaseActivity {

    /**
     * Holds the groups in display order; the adapter is built over this list, so an index here is
     * the row position the click handler uses.
     */
    public List<GuideGroup> groups = new ArrayList<>();

    /**
     * One row of the list: iconResId, title and subtitle fill the row views, and tips gives both
     * the count shown and the list passed to the detail screen; an empty tips list marks a group
     * that opens somewhere else.
     */
    public class GuideGroup{
        //如:Notification Settings
        public String title;
        public String subtitle;
        //tips数据
        public ArrayList<BeginnerGuideTip> tips;

        public int iconResId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beginner_guide_list);
        setToolbarTitle(R.string.txt_Beginners_Guide);
        // Runs before setupRecyclerView so that groups already holds every group when the adapter
        // is created over it.
        loadGroups();
        setupRecyclerView();
    }

    /**
     * Appends the groups in a fixed order and never clears the list, so each extra call would add
     * another full set of rows. Every text comes from getString, so it follows the locale in
     * effect when this runs.
     */
    public final void loadGroups() {
        // groups is public and not final, so it is recreated here if it was set to null.
        if (groups == null) {
            groups = new ArrayList<>();
        }

        // 第一组：Notification Settings
        GuideGroup group1 = new GuideGroup();
        group1.iconResId = R.mipmap.notification_settings;
        group1.title = getString(R.string.txt_Notification_Settings);
        group1.subtitle = getString(R.string.txt_Read_the_full_notification_setti);
        group1.tips = new ArrayList<>();

        // Each tip carries two image resources plus a title and a description; in this first tip
        // both images are the same resource.
        BeginnerGuideTip tip1 = new BeginnerGuideTip();
        tip1.firstImageResId = R.mipmap.leap_tip_phone_notice1;
        tip1.secondImageResId = R.mipmap.leap_tip_phone_notice1;
        tip1.title = getString(R.string.txt_Instructions_for_turning_on_notificatio);
        tip1.description = getString(R.string.txt_Turn_on_all_permissions_for_your_device);
        group1.tips.add(tip1);

        BeginnerGuideTip tip2 = new BeginnerGuideTip();
        tip2.firstImageResId = R.mipmap.leap_tip_phone_notice2;
        tip2.secondImageResId = R.mipmap.leap_tip_phone_notice2;
        tip2.title = getString(R.string.txt_Choose_a_reminder_type);
        tip2.description = getString(R.string.txt_Different_brands_of_devices_have_diffe);
        group1.tips.add(tip2);

        BeginnerGuideTip tip3 = new BeginnerGuideTip();
        tip3.firstImageResId = R.mipmap.leap_tip_phone_notice3;
        tip3.secondImageResId = R.mipmap.leap_tip_phone_notice4;
        tip3.title = getString(R.string.txt_Instructions_for_disabling_notificatio);
        tip3.description = getString(R.string.txt_Turn_off_all_reminders_for_your_device);
        group1.tips.add(tip3);

        groups.add(group1);

        // 第二组：Common Phone Features
        GuideGroup group2 = new GuideGroup();
        group2.iconResId = R.mipmap.common_phone_features;
        group2.title = getString(R.string.txt_Common_Phone_Features);
        group2.subtitle = getString(R.string.txt_Already_comes_with_sq_mini_SQ_ide);
        group2.tips = new ArrayList<>();

        // This group gets seven tips, so its row shows a count of 7.
        BeginnerGuideTip feature1 = new BeginnerGuideTip();
        feature1.firstImageResId = R.mipmap.leap_tip_phone_features_right_screen1;
        feature1.secondImageResId = R.mipmap.leap_tip_phone_features_right_screen2;
        feature1.title = getString(R.string.txt_Add_shortcut_to_control_center);
        feature1.description = getString(R.string.txt_After_the_shortcut_is_added_swippin);
        group2.tips.add(feature1);

        BeginnerGuideTip feature2 = new BeginnerGuideTip();
        feature2.firstImageResId = R.mipmap.leap_tip_phone_features_right_all1;
        feature2.secondImageResId = R.mipmap.leap_tip_phone_features_right_all2;
        feature2.title = getString(R.string.txt_Bluetooth_connection_instructions);
        feature2.description = getString(R.string.txt_Go_to_the_phone_setting_interface_cl);
        group2.tips.add(feature2);

        BeginnerGuideTip feature3 = new BeginnerGuideTip();
        feature3.firstImageResId = R.mipmap.leap_tip_phone_features_ota1;
        feature3.secondImageResId = R.mipmap.leap_tip_phone_features_ota2;
        feature3.title = getString(R.string.txt_OTA_upgrade_and_step_count_instruct);
        feature3.description = getString(R.string.txt_When_OTA_upgrade_files_are_release_1);
        group2.tips.add(feature3);

        BeginnerGuideTip feature4 = new BeginnerGuideTip();
        feature4.firstImageResId = R.mipmap.leap_tip_phone_features_reset1;
        feature4.secondImageResId = R.mipmap.leap_tip_phone_features_reset2;
        feature4.title = getString(R.string.txt_Re_power_on_the_device);
        feature4.description = getString(R.string.txt_Long_press_power_button_for_5_secon);
        group2.tips.add(feature4);

        BeginnerGuideTip feature5 = new BeginnerGuideTip();
        feature5.firstImageResId = R.mipmap.leap_tip_phone_features_blacklist1;
        feature5.secondImageResId = R.mipmap.leap_tip_phone_features_blacklist2;
        feature5.title = getString(R.string.txt_Enter_blacklist_mode);
        feature5.description = getString(R.string.txt_Take_the_Android_phone_f_1);
        group2.tips.add(feature5);

        BeginnerGuideTip feature6 = new BeginnerGuideTip();
        feature6.firstImageResId = R.mipmap.leap_tip_phone_features_short_dail1;
        feature6.secondImageResId = R.mipmap.leap_tip_phone_features_short_dail2;
        feature6.title = getString(R.string.txt_Setting_short_dial_contacts);
        feature6.description = getString(R.string.txt_After_completing_the_contact_setti);
        group2.tips.add(feature6);

        BeginnerGuideTip feature7 = new BeginnerGuideTip();
        // The images here are set with dial2 first and dial1 second.
        feature7.firstImageResId = R.mipmap.leap_tip_phone_features_dial2;
        feature7.secondImageResId = R.mipmap.leap_tip_phone_features_dial1;
        feature7.title = getString(R.string.txt_Swipping_right_on_the_call_interfac);
        feature7.description = getString(R.string.txt_When_receiving_an_incoming_call_an);
        group2.tips.add(feature7);

        groups.add(group2);

        // 第三组：How to Use
        GuideGroup group3 = new GuideGroup();
        group3.iconResId = R.mipmap.how_to_use;
        group3.title = getString(R.string.txt_How_to_Use);
        group3.subtitle = getString(R.string.txt_Examples_of_common_operations_Wh);
        group3.tips = new ArrayList<>();

        BeginnerGuideTip use1 = new BeginnerGuideTip();
        use1.firstImageResId = R.mipmap.leap_tip_how_to_use1;
        use1.secondImageResId = R.mipmap.leap_tip_how_to_use2;
        use1.title = getString(R.string.txt_Use_Device_Illustrator_feature);
        use1.description = getString(R.string.txt_If_you_wear_the_device_upside_down_et);
        group3.tips.add(use1);
        BeginnerGuideTip use2 = new BeginnerGuideTip();
        use2.firstImageResId = R.mipmap.leap_tip_how_to_use3;
        use2.secondImageResId = R.mipmap.leap_tip_how_to_use4;
        use2.title = getString(R.string.txt_After_using_device_Illustrator_feature);
        use2.description = getString(R.string.txt_Illustrator_name_can_be_edited_oppos);
        group3.tips.add(use2);
        BeginnerGuideTip use3 = new BeginnerGuideTip();
        use3.firstImageResId = R.mipmap.leap_tip_how_to_use5;
        use3.secondImageResId = R.mipmap.leap_tip_how_to_use6;
        use3.title = getString(R.string.txt_Use_Spotify_playback_function);
        use3.description = getString(R.string.txt_In_the_application_store_find_and_do);
        group3.tips.add(use3);
        groups.add(group3);

        // 第四组：Help Center
        if (PermissionUtils.isHelpCenterAvailable(this)) {
            GuideGroup group4 = new GuideGroup();
            group4.iconResId = R.mipmap.help_center;
            group4.title = getString(R.string.txt_Help_Center);
            group4.subtitle = getString(R.string.txt_Read_the_full_FAQ_for_help);
            // Its tips list stays empty; the adapter and the click handler rely on that to treat
            // this row as a link to HelpCenterActivity rather than as a set of tips.
            group4.tips = new ArrayList<>();


            groups.add(group4);
        }
    }

    /**
     * Wires the list: a vertical LinearLayoutManager with dividers, a SimpleRecyclerAdapter over
     * groups whose convert fills each row, a click listener on that inner adapter, and a
     * HeaderFooterAdapter that wraps it to place one header view above the groups.
     */
    public final void setupRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this));

        // 创建适配器
        BaseRecyclerAdapter adapter = new SimpleRecyclerAdapter<GuideGroup>(this, R.layout.item_beginner_guide_group, groups) {
            @Override
            public void convert(RecyclerViewHolder holder, GuideGroup item, int position) {
                if (item == null) return;
                holder.setImageResource(R.id.iv_group_icon, item.iconResId);
                holder.setText(R.id.tv_group_title, item.title);
                holder.setText(R.id.tv_group_subtitle, item.subtitle);

                // The count is the tips size when the list is non-empty. Otherwise only the Help
                // Center row, matched by its localized title, gets the fixed value 17, and any
                // other empty group shows 0. For example, Notification Settings has three tips and
                // shows 3.
                int count = 0;
                if (item.tips != null && item.tips.size() > 0) {
                    count = item.tips.size();
                } else {
                    // Help Center 的计数写死
                    if (item.title.equals(getString(R.string.txt_Help_Center))) {
                        count = 17;
                    }
                }
                // %d%s joins the number and the suffix with nothing between them, so any spacing
                // must come from the txt_items string; Locale.getDefault formats the digits for
                // the user's locale.
                holder.setText(R.id.tv_tip_count, String.format(Locale.getDefault(), "%d%s", count, getString(R.string.txt_items)));
            }
        };

        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, RecyclerView.ViewHolder holder, int position) {
                // The wrapped adapter reports its own positions, not counting the header added
                // below, so a row's group index is position; for example, position 0 opens
                // groups.get(0), the Notification Settings group.
                if (groups != null && position < groups.size()) {
                    // A group with tips opens the detail screen. A tip-less group opens Help
                    // Center only if its title matches. Any other tip-less group does nothing when
                    // tapped.
                    GuideGroup group = groups.get(position);
                    if (group != null && group.tips != null && group.tips.size() > 0) {
                        // 跳转到详情页面
                        Intent intent = new Intent(BeginnerGuideListActivity.this, BeginnerGuideDetailActivity.class);
                        // The tapped group's whole tips list is sent under the key "tips", which
                        // requires BeginnerGuideTip to be Parcelable.
                        intent.putParcelableArrayListExtra("tips", group.tips);
                        openActivity(intent);
                    } else if (group != null && group.title.equals(getString(R.string.txt_Help_Center))) {
                        // 跳转到帮助中心
                        Intent intent = new Intent(BeginnerGuideListActivity.this, HelpCenterActivity.class);
                        // This branch is reached only through the title comparison above, so it
                        // depends on loadGroups setting the Help Center title from the same string
                        // resource.
                        openActivity(intent);
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View itemView, RecyclerView.ViewHolder holder, int position) {
                // Returning false leaves long presses unhandled.
                return false;
            }
        });

        HeaderFooterAdapter headerRecyclerAdapter = new HeaderFooterAdapter(adapter);
        // The header is inflated with a null parent, so its root view carries no layout params of
        // its own.
        View headerView = View.inflate(this, R.layout.item_beginner_guide_header, null);
        if (headerView instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) headerView;
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the header spans the list width at
            // its natural height; a root of any other type is added exactly as inflated.
            frameLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        }
        headerRecyclerAdapter.addHeaderView(headerView);
        // The wrapper, not the inner adapter, becomes the RecyclerView's adapter, so the header is
        // drawn above the group rows.
        recyclerView.setAdapter(headerRecyclerAdapter);
    }
}
