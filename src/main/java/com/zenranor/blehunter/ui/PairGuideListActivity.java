/*
 * Shows a fixed list of tracker models, each with an icon and name, and leads the user either to a
 * model's pairing instructions or back with a plain choice. addDefaultItems fills the shared items
 * list, and initGuideList builds the adapter over that list. Tapping the catch-all entry returns
 * its name as "pair_type" straight away. Any other entry opens PairGuideDetailActivity with
 * request 100, and onActivityResult passes that page's result back to this screen's caller and
 * closes. A feedback footer is wrapped around the list only when feedback is enabled.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.PairGuideItem;

import app.tracker.core.ui.widget.recycler.BaseRecyclerAdapter;
import app.shared.core.ui.adapter.recycler.SimpleRecyclerAdapter;
import com.zenranor.blehunter.ui.adapter.recycler.base.RecyclerViewHolder;
import app.tracker.core.ui.widget.recycler.wrapper.HeaderFooterAdapter;
import app.common.base.ui.decoration.DividerItemDecoration;
import app.shared.core.util.PermissionUtils;

import java.util.ArrayList;

//配对指导列表界面
public class PairGuideListActivity extends BaseActivity {
    /**
     * Filled once by addDefaultItems in onCreate and handed to the adapter as its backing list, so
     * click positions index straight into it.
     */
    public ArrayList<PairGuideItem> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_guide_list);
        setToolbarTitle(R.string.pair_guide_title);
        // Items must exist before initGuideList builds the adapter over this list; in the other
        // order the list would show empty, because nothing here notifies the adapter later.
        addDefaultItems();
        initGuideList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code used by openDetailPage; the detail page's result code and data
        // go unchanged to whoever opened this list, which then closes, so the choice flows back
        // one level.
        if (requestCode == 100) {
            setResult(resultCode, data);
            finish();
        }
    }

    public final void initGuideList() {
        RecyclerView guideList = findViewById(R.id.guideList);
        guideList.setLayoutManager(new LinearLayoutManager(this));
        guideList.addItemDecoration(new DividerItemDecoration(this));
        BaseRecyclerAdapter<PairGuideItem> adapter = new SimpleRecyclerAdapter<PairGuideItem>
                (this, R.layout.item_guide_list, items) {
            @Override
            public void convert(RecyclerViewHolder holder, PairGuideItem item, int pos) {
                holder.setImageResource(R.id.itemIcon, item.iconResId);
                holder.setText(R.id.itemName, item.name);
            }
        };
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, RecyclerView.ViewHolder viewHolder, int pos) {
                // Positions outside items are ignored.
                if (items != null && pos >= 0 && pos < items.size()) {
                    PairGuideItem item = items.get(pos);
                    // The catch-all entry is recognised by its localized name, the same string
                    // addDefaultItems stores in it; it skips the detail page and returns that name
                    // under "pair_type" with RESULT_OK before closing.
                    if (getString(R.string.ota_other_device).equals(item.name)) {
                        Intent intent = new Intent();
                        intent.putExtra("pair_type", item.name);
                        setResult(RESULT_OK, intent);
                        onBackPressed();
                    } else {
                        openDetailPage(item);
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View v, RecyclerView.ViewHolder viewHolder, int pos) {
                // Returning false leaves long presses unconsumed.
                return false;
            }
        });

        // The feedback view is only added when PermissionUtils reports feedback as enabled.
        // Otherwise the plain adapter is used.
        if(PermissionUtils.isFeedbackEnabled(this)) {
            // The wrapper places the feedback view after the guide rows while the inner adapter
            // still renders the items.
            HeaderFooterAdapter headerAdapter = new HeaderFooterAdapter<>(adapter);
            View footViewContainer = View.inflate(this,  R.layout.footer_feedback, null);
            if(footViewContainer instanceof FrameLayout) {
                //重置父容器的LayoutParams
                FrameLayout viewFrameLayout = (FrameLayout) footViewContainer;
                // Inflating with a null parent leaves the root without LayoutParams, so full width
                // and content height are set here; if the root is not a FrameLayout it is added as
                // inflated, with no params and no click handling.
                FrameLayout.LayoutParams footLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                viewFrameLayout.setLayoutParams(footLayoutParams);
                viewFrameLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String feedbackContent = PermissionUtils.getFeedbackContent(PairGuideListActivity.this);
                        // Feedback opens only when there is non-empty content to send; otherwise
                        // the tap does nothing.
                        if(!TextUtils.isEmpty(feedbackContent)) {
                            PermissionUtils.openFeedback(PairGuideListActivity.this, feedbackContent);
                        }
                    }
                });
            }
            headerAdapter.addFooterView(footViewContainer);
            guideList.setAdapter(headerAdapter);
        }else {
            guideList.setAdapter(adapter);
        }
    }

    public final void openDetailPage(PairGuideItem item) {
        Intent intent = new Intent(this, PairGuideDetailActivity.class);
        intent.putExtra("title", item.title);
        intent.putExtra("subtitle", item.subtitle);
        intent.putExtra("image_res_id", item.imageResId);
        launchForResult(intent, 100);
    }

    public final void addDefaultItems() {
        // Each model entry pairs a list icon and name with the title, subtitle and illustration
        // the detail page shows; all but Nut Mini share the same title and subtitle strings.
        PairGuideItem item1 = new PairGuideItem();
        item1.iconResId = R.drawable.nuta;
        item1.name = "Nutale Pro";
        item1.title = getString(R.string.how_to_use_tracker_title);
        item1.subtitle = getString(R.string.how_to_use_tracker_content);
        item1.imageResId = R.drawable.guide_nutag1;
        items.add(item1);

        PairGuideItem item2 = new PairGuideItem();
        item2.iconResId = R.drawable.nutb;
        item2.name = "Nut Mate";
        item2.title = getString(R.string.how_to_use_tracker_title);
        item2.subtitle = getString(R.string.how_to_use_tracker_content);
        item2.imageResId = R.drawable.guide_nutab;
        items.add(item2);

        PairGuideItem item3 = new PairGuideItem();
        item3.iconResId = R.drawable.nutc;
        item3.name = "Nutale Focus";
        item3.title = getString(R.string.how_to_use_tracker_title);
        item3.subtitle = getString(R.string.how_to_use_tracker_content);
        item3.imageResId = R.drawable.guide_nutagc;
        items.add(item3);

        PairGuideItem item4 = new PairGuideItem();
        item4.iconResId = R.drawable.nutd;
        item4.name = "Nut 3";
        item4.title = getString(R.string.how_to_use_tracker_title);
        item4.subtitle = getString(R.string.how_to_use_tracker_content);
        item4.imageResId = R.drawable.guide_nut31;
        items.add(item4);

        PairGuideItem item5 = new PairGuideItem();
        item5.iconResId = R.drawable.nute;
        item5.name = "Nut 2";
        item5.title = getString(R.string.how_to_use_tracker_title);
        item5.subtitle = getString(R.string.how_to_use_tracker_content);
        item5.imageResId = R.drawable.guide_nut2;
        items.add(item5);

        PairGuideItem item6 = new PairGuideItem();
        item6.iconResId = R.drawable.nutf;
        item6.name = "Nut Mini";
        // Nut Mini is the only entry with its own instruction strings.
        item6.title = getString(R.string.how_to_use_tracker_title_mini);
        item6.subtitle = getString(R.string.how_to_use_tracker_content_mini);
        item6.imageResId = R.drawable.guide_nut_mini;
        items.add(item6);

        PairGuideItem item7 = new PairGuideItem();
        item7.iconResId = R.drawable.nutg;
        item7.name = "Nut find";
        item7.title = getString(R.string.how_to_use_tracker_title);
        item7.subtitle = getString(R.string.how_to_use_tracker_content);
        item7.imageResId = R.drawable.guide_nutfind;
        items.add(item7);

        PairGuideItem item8 = new PairGuideItem();
        // The last entry sets only icon and name; its title, subtitle and image stay unset because
        // tapping it returns a result and never opens the detail page.
        item8.iconResId = R.drawable.noimage_default;
        item8.name = getString(R.string.ota_other_device);
        items.add(item8);
    }

}
