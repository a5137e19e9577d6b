/*
 * Sends a share invite for the locator passed in the intent, by phone number or by email, on two
 * tabs of a ViewPager. The send action's enabled state comes from the current tab's isInputValid.
 * Every page change rebuilds the options menu, so that state follows the visible tab. Pressing
 * send hands locator.uuid to the current tab's sendInvite. If the invited user does not exist,
 * showUserNotExistDialog offers to share an invitation text instead.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.astuetz.PagerSlidingTabStrip;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.Locator;
import com.zenranor.blehunter.ui.adapter.TabPagerAdapter;
import com.zenranor.blehunter.ui.fragment.dialog.ConfirmDialog;
import com.zenranor.blehunter.ui.fragment.EmailRegisterTab;
import com.zenranor.blehunter.ui.fragment.PhoneRegisterTab;
import com.zenranor.blehunter.ui.fragment.RegisterTab;
import app.shared.core.account.UserManager;

import java.util.ArrayList;
import java.util.List;

public class SendShareInviteActivity extends BaseActivity implements RegisterTab.Host {
    private Locator locator;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_share_invite);

        setToolbarTitle(R.string.title_look_for_share);

        Intent intent = getIntent();
        if (intent != null) {
            // May stay null; then the send action does nothing.
            locator = intent.getParcelableExtra("locator");
        }

        setupPager();
    }

    private void setupPager() {
        PhoneRegisterTab phoneRegisterTab = new PhoneRegisterTab();
        EmailRegisterTab emailRegisterTab = new EmailRegisterTab();

        // Titles and pages must keep the same order: index 0 is phone and index 1 is email, and
        // the switch cases in the menu methods cast on that basis.
        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.register_via_phone_number));
        titles.add(getString(R.string.register_via_email));

        List<RegisterTab> pages = new ArrayList<>();
        pages.add(phoneRegisterTab);
        pages.add(emailRegisterTab);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), titles, pages);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // invalidateOptionsMenu makes onCreateOptionsMenu run again, so the send item is
                // re-checked for the newly shown tab.
                refreshOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_send, menu);

        // Stays false for any page index other than 0 or 1, which leaves send disabled.
        boolean inputValid = false;

        switch (viewPager.getCurrentItem()) {
            case 0:
                // The cast relies on page 0 being the phone tab, as built in setupPager.
                PhoneRegisterTab phoneTab = (PhoneRegisterTab) pagerAdapter.getItem(viewPager.getCurrentItem());
                if (phoneTab != null) {
                    inputValid = phoneTab.isInputValid();
                }
                break;
            case 1:
                EmailRegisterTab emailTab = (EmailRegisterTab) pagerAdapter.getItem(viewPager.getCurrentItem());
                if (emailTab != null) {
                    inputValid = emailTab.isInputValid();
                }
                break;
        }

        // The send item is enabled only when the visible tab reports valid input.
        menu.findItem(R.id.action_send).setEnabled(inputValid);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_send) {
            // Without a locator there is no uuid to invite for, so the press is refused.
            if (locator == null) {
                return false;
            }
            switch (viewPager.getCurrentItem()) {
                case 0:
                    PhoneRegisterTab phoneTab = (PhoneRegisterTab) pagerAdapter.getItem(viewPager.getCurrentItem());
                    if (phoneTab != null) {
                        // The tab does the sending with the locator's uuid.
                        phoneTab.sendInvite(locator.uuid);
                    }
                    break;
                case 1:
                    EmailRegisterTab emailTab = (EmailRegisterTab) pagerAdapter.getItem(viewPager.getCurrentItem());
                    if (emailTab != null) {
                        emailTab.sendInvite(locator.uuid);
                    }
                    break;
            }
        }

        // After a send, the item is still passed to super.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Public entry point that makes the options menu rebuild, and so re-checks the send action's
     * enabled state.
     */
    public void refreshOptionsMenu() {
        invalidateOptionsMenu();
    }

    /**
     * The dialog shows the username that was not found; its confirm button shares an invitation
     * text built from the current user's name.
     */
    public void showUserNotExistDialog(String username) {
        ConfirmDialog dialog = ConfirmDialog.create(SendShareInviteActivity.this, getString(R.string.error_user_not_exist),
                                                    getString(R.string.dmsg_invite_user_not_exist, username),
                                                    R.string.dbtn_invite_user, (dialog1, which) -> {
                    String text = getString(R.string.share_nut_app, UserManager.getInstance().getUser().name);
                    shareText(text);
                });
        dialog.show(SendShareInviteActivity.this);
    }
}
