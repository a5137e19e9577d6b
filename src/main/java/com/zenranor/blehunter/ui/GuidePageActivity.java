/*
 * Shows a four-page swipeable guide with an indicator and an enter button that leads to the main
 * screen. Pressing enter checks settings and permissions through PermissionUtils. If both pass,
 * the main screen opens at once; otherwise the permission guide is launched with request code 100,
 * and the main screen opens when it returns. Opening the main screen also finishes this activity,
 * so the guide is not left behind it.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.ui.widget.CirclePageIndicator;
import com.zenranor.blehunter.ui.widget.ViewPagerFixed;

import app.common.core.ui.adapter.GuidePageAdapter;
import app.shared.core.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：引导页
 */
public class GuidePageActivity extends BaseActivity {

    /**
     * Key built from the runtime simple class name plus a suffix; for this class it is
     * "GuidePageActivity3", so renaming the class changes the key.
     */
    public static String getGuideKey3() {
        return GuidePageActivity.class.getSimpleName() + "3";
    }

    public static String getGuideKey6() {
        return GuidePageActivity.class.getSimpleName() + "6";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_page);
        initViews();
    }

    //init views
    public final void initViews() {
        // The order of this list is the swipe order of the pages; each page is inflated with a
        // null parent and is attached by the pager adapter.
        List<View> views = new ArrayList<>();
        views.add(LayoutInflater.from(this).inflate(R.layout.view_guide_1, null));
        views.add(LayoutInflater.from(this).inflate(R.layout.view_guide_2, null));
        views.add(LayoutInflater.from(this).inflate(R.layout.view_guide_3, null));
        views.add(LayoutInflater.from(this).inflate(R.layout.view_guide_4, null));
        GuidePageAdapter pageAdapter = new GuidePageAdapter(views);

        ViewPagerFixed viewPager = (ViewPagerFixed)findViewById(R.id.view_pager);
        viewPager.setAdapter(pageAdapter);

        CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        circleIndicator.setViewPager(viewPager);

        Button mEnterBtn = (Button) findViewById(R.id.btn_enter);
        mEnterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionsAndEnter();
            }
        });
    }

    public final void checkPermissionsAndEnter() {
        // Both checks must pass; if either fails, the user goes through the permission guide
        // first.
        if (PermissionUtils.isSettingsGranted(this) && PermissionUtils.hasPermissions(this)) {
            startMainActivity();
        } else {
            //申请权限
            Intent intent = new Intent(this, PermissionGuideActivity.class);
            launchForResult(intent, 100);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked and resultCode is ignored, so the main screen opens
        // however the permission guide ended.
        if (requestCode == 100) {
            startMainActivity();
        }
    }

    //启动mainActivity
    public void startMainActivity() {
        Intent intent = new Intent(this , MainActivity.class);
        openActivity(intent);
        // Finishing here removes the guide from the back stack, so pressing back on the main
        // screen does not return to it.
        finish();
    }


}
