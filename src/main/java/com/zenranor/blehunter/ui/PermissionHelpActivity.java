/*
 * Shows device-specific help for enabling permissions. A remote JSON config, fetched off the main
 * thread from the URL passed in, is filtered by the phone's manufacturer into guide lists keyed by
 * version, and each version becomes a tab. Selecting a tab fills a looping pager with that
 * version's guide pages. Tapping a page or the open button launches the settings screen, app or
 * component that the guide names. The tab listener, refreshSelectedTab and the open button all
 * read the shared guidesByVersion map and guides list, and two footer links open web pages in
 * JumpWebViewActivity.
 */
package com.zenranor.blehunter.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.ui.widget.CirclePageIndicator;
import com.zenranor.blehunter.ui.widget.LoopViewPager;

import core.shared.app.AppConstants;
import f.j.a.GuideParser;
import com.zenranor.blehunter.ImageLoader;
import lib.common.app.data.GuideItem;
import app.shared.core.account.UserManager;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import app.shared.core.util.PermissionUtils;

import logging.core.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//权限帮助界面
public class PermissionHelpActivity extends BaseActivity {
    public TabLayout tabLayout;
    public LoopViewPager viewPager;
    public GuidePagerAdapter guideAdapter;
    /**
     * Copy of the guides currently shown in the pager; the open button indexes it by the pager's
     * current item.
     */
    public List<GuideItem> guides = new ArrayList<>();
    /**
     * Maps a version name to its guide list and is replaced as a whole by applyGuideJson; each
     * tab's text is its key.
     */
    public Map<String, List<GuideItem>> guidesByVersion = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_help);
        initFooterLinks();
        // initViews runs before fetchGuides so that tabLayout and viewPager exist when parsing
        // adds tabs and the pager is filled.
        initViews();
        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("title_name");
            setToolbarTitle(title);
            String url = intent.getStringExtra("permission_url");
            if(!TextUtils.isEmpty(url)) {
                // Without a URL nothing is loaded, and the pager stays empty with no tabs.
                fetchGuides(url);
            }
        }
    }

    public final void initFooterLinks() {
        findViewById(R.id.nutHelpLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PermissionHelpActivity.this, JumpWebViewActivity.class);
                intent.putExtra("URL", AppConstants.HELP_URL);
                openActivity(intent);
            }
        });
        findViewById(R.id.shareDataLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PermissionHelpActivity.this, JumpWebViewActivity.class);
                final User user = UserManager.getInstance().getUser();
                if (null != user) {
                    // The user's access token is appended to the user URL; with no signed-in user
                    // the page opens without a URL extra.
                    String url = AppConstants.USER_URL + user.accessToken;
                    intent.putExtra("URL", url);
                }
                openActivity(intent);
            }
        });
    }

    public final void initViews() {
        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab != null) {
                    CharSequence tabText = tab.getText();
                    // On the first parse, the first tab added is selected automatically while
                    // guidesByVersion still holds the old empty map, so this check fails and
                    // refreshSelectedTab shows that tab instead.
                    if (tabText != null && !guidesByVersion.isEmpty()) {
                        String key = tabText.toString();
                        List<GuideItem> guides = guidesByVersion.get(key);
                        if (guides != null && !guides.isEmpty()) {
                            showGuideList(guides);
                        }
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        viewPager = findViewById(R.id.viewPager);
        CirclePageIndicator indicator = findViewById(R.id.indicator);
        // Starts with a null list, so the pager has zero pages until showGuideList installs a real
        // adapter.
        guideAdapter = new GuidePagerAdapter(this, null);
        viewPager.setAdapter(guideAdapter);
        viewPager.setBoundaryCaching(true);
        indicator.setViewPager(viewPager);
        findViewById(R.id.openBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewPager != null) {
                    int curtPos = viewPager.getCurrentItem();
                    if (guides != null && !guides.isEmpty()) {
                        // The pager position is used directly as an index into guides.
                        GuideItem guide = guides.get(curtPos);
                        openGuide(guide);
                    }
                }
            }
        });
    }

    public final void openGuide(GuideItem guide) {
        if (guide != null) {
            // An action wins and uses packageName as its package data; otherwise packageName opens
            // an explicit component when className is set, or else the app's launch intent.
            if(!TextUtils.isEmpty(guide.action)) {
                openSettingsAction(guide.action, guide.packageName);
            }else if(!TextUtils.isEmpty(guide.packageName)) {
                if(TextUtils.isEmpty(guide.className)) {
                    openAppLaunch(guide.packageName);
                }else {
                    openComponent(guide.packageName, guide.className);
                }
            }
        }
    }

    public final void openSettingsAction(String action, String data) {
        try {
            Intent intent = null;
            // 配置中的 action 为 Settings 常量的全名
            switch (action) {
                case "android.provider.Settings.ACTION_SETTINGS":
                    intent = new Intent(Settings.ACTION_SETTINGS);
                    break;
                case "android.provider.Settings.ACTION_APPLICATION_SETTINGS":
                    intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                    break;
                case "android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS":
                    intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    break;
                case "android.provider.Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS":
                    intent = new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
                    break;
                case "android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS":
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    break;
            }
            if (intent != null && !TextUtils.isEmpty(data)) {
                // A package name p becomes the URI package:p, which names the app the settings
                // screen should open for.
                intent.setData(Uri.fromParts("package", data, null));
            }
            startActivity(intent);
        } catch (Exception e) {
            // Launch failures are logged and the screen stays as it is.
            AppLogger.error(e);
        }
    }

    public final void openAppLaunch(String pkgName) {
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage(pkgName);
            startActivity(intent);
        }catch (Exception e) {
            AppLogger.error(e);
        }
    }

    public final void openComponent(String pkgName, String className) {
        try {
            Intent intent = new Intent();
            ComponentName componentName = new ComponentName(pkgName, className);
            intent.setComponent(componentName);
            // NEW_TASK starts the target in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }catch (Exception e) {
            AppLogger.error(e);
        }
    }

    public final void fetchGuides(String url) {
        LoadingDialog.show(this);
        // A single-thread executor runs the network read; calling shutdown right after execute
        // still lets the queued task finish and then releases the thread.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        // The handler on the main looper makes parsing, tab changes and dismissing the dialog
        // happen on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> loadRemoteGuides(url, handler));
        executor.shutdown();
    }

    private void loadRemoteGuides(String url, Handler handler) {
        final String json = PermissionUtils.fetchText(url);
        // The raw text goes back to the main thread, and parsing happens there because parseGuides
        // adds tabs.
        handler.post(() -> applyGuideJson(json));
    }

    private void applyGuideJson(String jsonStr) {
        LoadingDialog.dismiss(this);
        // parseGuides adds tabs as it goes, and the first tab added is selected before this
        // assignment; refreshSelectedTab therefore runs afterwards to show that tab's guides.
        guidesByVersion = parseGuides(jsonStr);
        refreshSelectedTab();
        if (tabLayout != null && !guidesByVersion.isEmpty()) {
            // 默认选择最后一个版本
            TabLayout.Tab tab = tabLayout.getTabAt(guidesByVersion.size() - 1);
            if (tab != null) tab.select();
        }
    }

    public final Map<String, List<GuideItem>> parseGuides(String jsonStr) {
        Map<String, List<GuideItem>> guidesByVersion = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONArray dataJsonArray = jsonObject.optJSONArray("data");
            if (null != dataJsonArray && dataJsonArray.length() > 0) {
                String defaultVersion = "";
                String defaultSettings = "";
                for (int i = 0; i < dataJsonArray.length(); i++) {
                    // Entries whose manufacturer equals the lower-cased Build.MANUFACTURER add one
                    // version each; entries named "default" are kept aside, and the last such
                    // entry wins.
                    JSONObject dataJson = (JSONObject) dataJsonArray.get(i);
                    String manufacturer = dataJson.getString("manufacturer");
                    if (manufacturer.equals(Build.MANUFACTURER.toLowerCase())) {
                        String version = dataJson.getString("version");
                        String settingsJson = dataJson.getString("settings");
                        // Entries with an empty version or settings are skipped; settings is
                        // itself a JSON string holding the guide list.
                        if (TextUtils.isEmpty(settingsJson) || TextUtils.isEmpty(version)) continue;
                        final List<GuideItem> guides = GuideParser.parseList(settingsJson, GuideItem.class);
                        if (guides != null && !guides.isEmpty()) {
                            // A repeated version replaces the earlier list in the map but still
                            // adds another tab.
                            guidesByVersion.put(version, guides);
                            addVersionTab(version);
                        }
                    } else if (manufacturer.equals("default")) {
                        defaultVersion = dataJson.getString("version");
                        defaultSettings = dataJson.getString("settings");
                    }
                }
                // The default entry is used only when no manufacturer entry produced guides.
                if (guidesByVersion.isEmpty() && !TextUtils.isEmpty(defaultVersion) && !TextUtils.isEmpty(defaultSettings)) {
                    final List<GuideItem> guides = GuideParser.parseList(defaultSettings, GuideItem.class);
                    if (guides != null && !guides.isEmpty()) {
                        guidesByVersion.put(defaultVersion, guides);
                        addVersionTab(defaultVersion);
                    }
                }
            }
        } catch (JSONException e) {
            // getString throws on a missing key, which ends the loop; versions already parsed, and
            // their tabs, are kept and returned.
            e.printStackTrace();
        }
        return guidesByVersion;
    }

    public final void addVersionTab(String version) {
        if (tabLayout != null && !TextUtils.isEmpty(version)) {
            TabLayout.Tab tab = tabLayout.newTab().setText(version);
            tabLayout.addTab(tab);
        }
    }

    public final void refreshSelectedTab() {
        // Returns early on an empty map; if no tab is selected, getTabAt(-1) returns null and
        // nothing is shown.
        if (guidesByVersion.isEmpty()) return;
        int position = tabLayout.getSelectedTabPosition();
        TabLayout.Tab selectedTab = tabLayout.getTabAt(position);
        if (selectedTab != null) {
            CharSequence tabText = selectedTab.getText();
            if (tabText != null) {
                String key = tabText.toString();
                List<GuideItem> guides = guidesByVersion.get(key);
                if (guides != null && !guides.isEmpty()) {
                    showGuideList(guides);
                }
            }
        }
    }

    public final void showGuideList(List<GuideItem> list) {
        if (list != null && !list.isEmpty()) {
            if (guideAdapter != null) {
                // Clears the shared list and the pager's views before the new adapter goes in, so
                // the open button indexes only the new guides.
                guides.clear();
                viewPager.removeAllViews();
            }
            if (guides == null) {
                guides = new ArrayList<>();
            }
            guides.addAll(list);
            // Each call installs a fresh adapter over the given list rather than updating the old
            // one.
            guideAdapter = new GuidePagerAdapter(this, list);
            viewPager.setAdapter(guideAdapter);
        }
    }

    public class GuidePagerAdapter extends PagerAdapter {
        public LayoutInflater inflater;
        public List<GuideItem> guides;

        public GuidePagerAdapter(Context context, List<GuideItem> list) {
            this.inflater = LayoutInflater.from(context);
            this.guides = list;
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return guides == null ? 0 : guides.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is identified by its root view, which instantiateItem returns as the page
            // key.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.item_permission_help, container, false);
            ImageView image = view.findViewById(R.id.itemImage);
            TextView content = view.findViewById(R.id.itemContent);
            // The view is attached to the container only when there is a guide for it.
            if (guides != null && !guides.isEmpty()) {
                final GuideItem guide = guides.get(position);
                ImageLoader.load(image, guide.imageUrl, R.drawable.bitmap_default);
                content.setText(guide.text);
                container.addView(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGuide(guide);
                    }
                });
            }
            return view;
        }
    }
}
