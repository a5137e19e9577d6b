/*
 * Lets the user choose a category for one tracker from a fixed list of twelve, each row showing an
 * icon, a label and a check mark on the category whose code equals the Nut's category. Tapping a
 * different row stores that category's code in the Nut and goes back, and pressing back returns
 * the Nut's current code as the selected_category extra with RESULT_OK. Tapping the row that is
 * already checked does nothing.
 */
package com.zenranor.blehunter.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.ui.widget.CircleImageView;

import app.shared.core.model.ProductCategory;
import app.tracker.core.ui.widget.recycler.BaseRecyclerAdapter;
import app.shared.core.ui.adapter.recycler.SimpleRecyclerAdapter;
import com.zenranor.blehunter.ui.adapter.recycler.base.RecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SettingCategoryActivity extends BaseActivity {

    /**
     * Read from the nut extra in onCreate; its category code drives the check marks and the
     * returned result.
     */
    public Nut mNut;
    /**
     * List positions index this list, so its order is the display order and the click handler
     * reads the category by position.
     */
    public List<ProductCategory> mCategories = new ArrayList<>();
    public SimpleRecyclerAdapter<ProductCategory> mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_category);
        setToolbarTitle(R.string.setting_category_title);
        mNut = checkNotNull(checkNotNull(getIntent()).getParcelableExtra("nut"));
        populateCategories();
        setupList();
    }

    @Override
    public void onBackPressed() {
        if (mNut != null) {
            Intent data = new Intent();
            data.putExtra("selected_category", mNut.category);
            setResult(Activity.RESULT_OK, data);
        }
        super.onBackPressed();
    }

    /**
     * Appends without clearing, so it must run once per activity; onCreate calls it before
     * setupList hands the list to the adapter.
     */
    public final void populateCategories() {
        if (mCategories == null) {
            mCategories = new ArrayList<>();
        }

        mCategories.add(ProductCategory.KEY);
        mCategories.add(ProductCategory.WALLET);
        mCategories.add(ProductCategory.LAPTOP);
        mCategories.add(ProductCategory.SUITCASE);
        mCategories.add(ProductCategory.SATCHEL);
        mCategories.add(ProductCategory.PET);
        mCategories.add(ProductCategory.UMBRELLA);
        mCategories.add(ProductCategory.CAMERA);
        mCategories.add(ProductCategory.REMOTE);
        mCategories.add(ProductCategory.TOY);
        mCategories.add(ProductCategory.PASSPORT);
        mCategories.add(ProductCategory.OTHERS);
    }

    public final void setupList() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
        mAdapter = new SimpleRecyclerAdapter<ProductCategory>(this, R.layout.list_item_category, mCategories) {
            @Override
            public void convert(RecyclerViewHolder vh, ProductCategory object, int i) {
                CircleImageView icon = (CircleImageView) vh.getView(R.id.icon);
                icon.setImageResource(iconResIdFor(object));
                CheckedTextView nameTextView = (CheckedTextView) vh.getView(R.id.name);
                nameTextView.setText(labelResIdFor(object));
                // A row is checked when its code equals the stored category, so at most one row
                // per distinct code is checked.
                nameTextView.setChecked(object.getCode().equals(mNut.category));
            }
        };

        mAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder hondler, int position) {
                return false;
            }

            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder hondler, int position) {
                // The bounds check ignores positions outside the list, such as a stale position
                // from a view that is being removed.
                if (mCategories != null && (position >= 0 && position < mCategories.size())) {
                    ProductCategory category = mCategories.get(position);
                    if (!category.getCode().equals(mNut.category)) {
                        // The new code is stored before onBackPressed, because onBackPressed puts
                        // mNut.category into the result; for example, choosing WALLET returns
                        // WALLET's code.
                        mNut.category = category.getCode();
                        mAdapter.notifyDataSetChanged();
                        onBackPressed();
                    }
                }
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * OTHERS and any category without its own case get the generic icon.
     */
    public final int iconResIdFor(ProductCategory category) {
        switch (category) {
            case WALLET:
                return R.drawable.ic_category_wallet;

            case CAMERA:
                return R.drawable.ic_category_camera;

            case LAPTOP:
                return R.drawable.ic_category_laptop;

            case SATCHEL:
                return R.drawable.ic_category_satchel;

            case REMOTE:
                return R.drawable.ic_category_remote;

            case PET:
                return R.drawable.ic_category_pet;

            case KEY:
                return R.drawable.ic_category_key;

            case PASSPORT:
                return R.drawable.ic_category_passport;

            case SUITCASE:
                return R.drawable.ic_category_suitcase;

            case TOY:
                return R.drawable.ic_category_toy;

            case UMBRELLA:
                return R.drawable.ic_category_umbrella;

            default:
                return R.drawable.ic_category_others;
        }
    }

    /**
     * Follows the same cases as iconResIdFor, so a category without its own case gets the generic
     * label, matching its generic icon.
     */
    public final int labelResIdFor(ProductCategory category) {
        switch (category) {
            case WALLET:
                return R.string.category_label_wallet;

            case CAMERA:
                return R.string.category_label_camera;

            case LAPTOP:
                return R.string.category_label_laptop;

            case SATCHEL:
                return R.string.category_label_satchel;

            case REMOTE:
                return R.string.category_label_remote;

            case PET:
                return R.string.category_label_pet;

            case KEY:
                return R.string.category_label_key;

            case PASSPORT:
                return R.string.category_label_passport;

            case SUITCASE:
                return R.string.category_label_suitcase;

            case TOY:
                return R.string.category_label_toy;

            case UMBRELLA:
                return R.string.category_label_umbrella;

            default:
                return R.string.category_label_others;
        }
    }
}
