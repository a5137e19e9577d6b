/*
 * Shows three static intro pages with a page indicator and a get started button. Tapping the
 * button checks settings and permissions: if both pass, it opens MainActivity and finishes; if
 * not, it opens PermissionGuideActivity for a result. When that screen returns with request code
 * 100, main opens whatever the result code was.
 */
package com.zenranor.blehunter.ui.findthing;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.ui.BaseActivity;
import com.zenranor.blehunter.ui.MainActivity;
import com.zenranor.blehunter.ui.PermissionGuideActivity;
import com.zenranor.blehunter.ui.widget.CirclePageIndicator;
import com.zenranor.blehunter.ui.widget.ViewPagerFixed;

import app.common.core.ui.adapter.GuidePageAdapter;
import app.shared.core.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

public class FindGuidePageActivity extends BaseActivity {

    /**
     * Links the launchForResult call in checkPermissionAndEnter to the check in onActivityResult.
     */
    private static final int REQUEST_CODE_PERMISSION = 100;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_guide);
        initPages();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so main opens even if the permission screen ends without
        // granting.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            openMain();
        }
    }

    /**
     * finish after starting main takes this guide off the back stack, so back from main does not
     * return to it.
     */
    public void openMain() {
        openActivity(new Intent(this, MainActivity.class));
        finish();
    }

    public final void initPages() {
        List<View> views = new ArrayList<>();
        // Each page is inflated once, with no parent, and the adapter gets the whole list up
        // front.
        views.add(LayoutInflater.from(this).inflate(R.layout.item_guide_page_01, null));
        views.add(LayoutInflater.from(this).inflate(R.layout.item_guide_page_02, null));
        views.add(LayoutInflater.from(this).inflate(R.layout.item_guide_page_03, null));
        GuidePageAdapter adapter = new GuidePageAdapter(views);
        ViewPagerFixed viewPager = (ViewPagerFixed) findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(viewPager);
        ((Button) findViewById(R.id.btn_get_started)).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onGetStarted(FindGuidePageActivity.this);
            }
        });
    }

    public static void onGetStarted(FindGuidePageActivity activity) {
        activity.checkPermissionAndEnter();
    }

    public final void checkPermissionAndEnter() {
        // Both checks must pass to go straight to main; if either fails, the permission guide
        // opens first.
        if (PermissionUtils.isSettingsGranted(this) && PermissionUtils.hasPermissions(this)) {
            openMain();
        } else {
            Intent intent = new Intent(this, PermissionGuideActivity.class);
            launchForResult(intent, REQUEST_CODE_PERMISSION);
        }
    }
}
