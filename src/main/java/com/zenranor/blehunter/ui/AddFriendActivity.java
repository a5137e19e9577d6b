/*
 * Lets the user invite a friend by phone number or by email, using two tabs in a ViewPager with a
 * tab strip. Each page change invalidates the options menu, and onCreateOptionsMenu enables send
 * only when the current tab's isInputValid is true. Send calls that tab's sendInvite and logs an
 * analytics event for that tab. gotoMain passes a tip flag, computed once in onCreate, to
 * MainActivity. showUserNotExistDialog offers to share an app invitation text.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.astuetz.PagerSlidingTabStrip;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.Analytics;
import app.shared.core.account.UserManager;
import com.zenranor.blehunter.provider.LocatorDao;
import com.zenranor.blehunter.ui.adapter.TabPagerAdapter;
import com.zenranor.blehunter.ui.fragment.PhoneRegisterTab;
import com.zenranor.blehunter.ui.fragment.EmailRegisterTab;
import com.zenranor.blehunter.ui.fragment.RegisterTab;
import com.zenranor.blehunter.ui.fragment.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

public class AddFriendActivity extends BaseActivity implements RegisterTab.Host {
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    /**
     * Set once in onCreate from whether any locators are stored, and only read in gotoMain.
     */
    private boolean showTips = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        setToolbarTitle(R.string.add_friend_title);
        showTips = LocatorDao.getInstance().hasLocators();
        setupViewPager();
    }

    private void setupViewPager() {
        PhoneRegisterTab phoneFragment = new PhoneRegisterTab();
        EmailRegisterTab emailFragment = new EmailRegisterTab();
        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.register_via_phone_number));
        titles.add(getString(R.string.register_via_email));
        // The tab order must match the titles and the indices in the menu switches: index 0 is
        // cast to PhoneRegisterTab and index 1 to EmailRegisterTab, so reordering here makes those
        // casts fail.
        List<RegisterTab> tabs = new ArrayList<>();
        tabs.add(phoneFragment);
        tabs.add(emailFragment);

        viewPager = findViewById(R.id.view_pager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), titles, tabs);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                refreshOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        PagerSlidingTabStrip indicator = findViewById(R.id.tabs);
        indicator.setViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        boolean isEnabled = false;
        // Any other page index leaves send disabled.
        switch (viewPager.getCurrentItem()) {
            case 0:
                PhoneRegisterTab phoneFragment = (PhoneRegisterTab) pagerAdapter.getItem(viewPager.getCurrentItem());
                isEnabled = phoneFragment != null && phoneFragment.isInputValid();
                break;
            case 1:
                EmailRegisterTab emailFragment = (EmailRegisterTab) pagerAdapter.getItem(viewPager.getCurrentItem());
                isEnabled = emailFragment != null && emailFragment.isInputValid();
                break;
        }

        menu.findItem(R.id.action_send).setEnabled(isEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_send) {
            switch (viewPager.getCurrentItem()) {
                case 0:
                    PhoneRegisterTab phoneFragment = (PhoneRegisterTab) pagerAdapter.getItem(viewPager.getCurrentItem());
                    if (phoneFragment != null) {
                        phoneFragment.sendInvite(null);
                    }
                    Analytics.onEvent(this, "add_friend_with_phone");
                    break;
                case 1:
                    EmailRegisterTab emailFragment = (EmailRegisterTab) pagerAdapter.getItem(viewPager.getCurrentItem());
                    if (emailFragment != null) {
                        emailFragment.sendInvite(null);
                    }
                    Analytics.onEvent(this, "add_friend_with_email");
                    break;
            }
        }

        // The base result is returned even after send is handled, so items such as Up still reach
        // BaseActivity.
        return super.onOptionsItemSelected(item);
    }

    public void refreshOptionsMenu() {
        // invalidateOptionsMenu leads to onCreateOptionsMenu running again, which recomputes
        // whether send is enabled.
        invalidateOptionsMenu();
    }

    public void gotoMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // Uses the same resume action and index 1 that the push handler puts on its MainActivity
        // intents.
        intent.setAction("com.wellelio.action.resume.main");
        intent.putExtra("index", 1);
        intent.putExtra("show_tips", showTips);
        startActivity(intent);
    }

    public void showUserNotExistDialog(String account) {
        // The invite button shares a text built from the signed-in user's name. Two separate
        // analytics events record that the dialog was shown and that invite was tapped.
        ConfirmDialog.create(this, getString(R.string.error_user_not_exist),
                getString(R.string.dmsg_invite_user_not_exist, account),
                R.string.dbtn_invite_user,
                (fragment, which) -> {
                    String username = UserManager.getInstance().getUser().name;
                    String body = getString(R.string.share_nut_app, username);
                    shareText(body);

                    Analytics.onEvent(this, "add_friend_unregisted_alert_invite");
                }).show(this);
        Analytics.onEvent(this, "add_friend_unregisted_alert");
    }
}
