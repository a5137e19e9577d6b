/*
 * Runs a four-page introduction pager with a sliding cursor image under it and buttons that leave
 * for MainActivity. onCreate sets the layout and then calls initViews, which inflates the pages,
 * measures the cursor step, wires the pager listener and picks which buttons to show from the
 * login state. On each page selection the cursor animates from currentPage to the new index, and
 * only then is currentPage updated, so those two steps must stay in that order. Any button press
 * starts MainActivity, marks register or login with an intent extra, and finishes this activity.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.ui.widget.ViewPagerFixed;

import androidx.appcompat.app.AppCompatActivity;

import app.shared.core.account.UserManager;
import app.common.core.ui.adapter.GuidePageAdapter;
import app.shared.core.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class GuidePagerActivity extends AppCompatActivity {
    /**
     * Returns the simple class name with "3" appended, giving "GuidePagerActivity3"; getTag5 does
     * the same with "5".
     */
    public static String getTag3() {
        return GuidePagerActivity.class.getSimpleName() + "3";
    }
    public static String getTag5() {
        return GuidePagerActivity.class.getSimpleName() + "5";
    }

    /**
     * Distance in pixels between two cursor positions: 10 dp plus the cursor image width. It is
     * recomputed on every pre-draw and stays 0 until the first one.
     */
    public int cursorWidth;
    public ImageView cursorImage;
    public List<View> pageViews = new ArrayList<>();
    /**
     * Index of the page the cursor currently sits under; moveCursor reads it as the start of the
     * animation.
     */
    public int currentPage = 0;

    /**
     * Code 11 adds the register flag and 12 the login flag. Any other code, such as the 10 sent by
     * the continue button, starts MainActivity with no extra. finish drops this screen from the
     * back stack.
     */
    public void openMainActivity(int page_index) {
        Intent intent = new Intent(this, MainActivity.class);
        if( page_index == 11 )
            intent.putExtra("show_register_activity", true);
        else if ( page_index == 12 )
            intent.putExtra("show_login_activity", true);
        startActivity(intent);
        finish();
    }

    public final void initViews(){
        pageViews.add(LayoutInflater.from(this).inflate(R.layout.guide_1, null));
        pageViews.add(LayoutInflater.from(this).inflate(R.layout.guide_2, null));
        pageViews.add(LayoutInflater.from(this).inflate(R.layout.guide_3, null));
        pageViews.add(LayoutInflater.from(this).inflate(R.layout.guide_4, null));

        cursorImage = (ImageView) findViewById(R.id.cursor_img);
        // The cursor width is only known after layout, so it is read in a pre-draw listener rather
        // than here. Returning true lets the draw go ahead.
        ViewTreeObserver vto = cursorImage.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                cursorWidth = (int) DisplayUtils.dpToPx(10.0f);
                cursorWidth += cursorImage.getWidth();
                return true;
            }
        });

        ViewPager viewPager = (ViewPagerFixed) findViewById(R.id.viewpage_layout);
        GuidePageAdapter adapter = new GuidePageAdapter(pageViews);
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            @Override
            public void onPageScrollStateChanged(int i) {
            }
            @Override
            public void onPageSelected(int i) {
                // moveCursor must run before currentPage changes, since it uses the old page as
                // the animation's start point.
                moveCursor(i);
                currentPage = i;
                int max = pageViews.size() - 1;
            }
        });

        // Show/Hide Buttons
        boolean user_login = false;
        UserManager userMan = UserManager.getInstance();
        if( userMan.isLoggedIn() )
            user_login = true;
        // Logged-in users see only the continue button; everyone else sees the register and login
        // buttons instead.
        Button btn = (Button) findViewById(R.id.btn_continue);
        btn.setVisibility( user_login ? View.VISIBLE: View.GONE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainActivity(10);
            }
        });
        btn = (Button) findViewById(R.id.btn_register);
        btn.setVisibility( user_login ? View.GONE: View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainActivity(11);
            }
        });
        btn = (Button) findViewById(R.id.btn_login);
        btn.setVisibility( user_login ? View.GONE: View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainActivity(12);
            }
        });
    }

    public final void moveCursor(int toIndex){
        float startPosition = 0;
        float toPosition = 0;
        //根据当前滑动到的页面确定其偏移距离
        startPosition = currentPage * cursorWidth;
        toPosition = toIndex * cursorWidth;
        TranslateAnimation animation = new TranslateAnimation(startPosition, toPosition, 0, 0);
        animation.setDuration(300);
        // Keeps the cursor at its end position after the 300 ms animation instead of letting it
        // snap back to the start.
        animation.setFillAfter(true);
        //播放动画
        cursorImage.startAnimation(animation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_viewpager);
        initViews();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
