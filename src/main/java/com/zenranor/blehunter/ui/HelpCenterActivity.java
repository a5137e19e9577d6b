/*
 * Fetches a help-center index as JSON on a background thread and parses it into titled sections of
 * HelpItem lists. It then fills up to three fixed recycler views, one per section, each with a
 * header showing the section title. A loading dialog is shown while fetching, and the fetched text
 * is posted back to the main thread. There the dialog is dismissed and showSections parses and
 * renders the text, storing the parsed map in the sections field. Tapping an item opens its url in
 * the markdown screen, and the toolbar buttons close the screen or open web pages for help and
 * feedback.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.ui.widget.MaxRecyclerView;

import core.shared.app.AppConstants;
import f.j.a.GuideParser;
import app.common.core.data.HelpItem;
import app.shared.core.account.UserManager;
import app.tracker.core.ui.widget.recycler.BaseRecyclerAdapter;
import app.shared.core.ui.adapter.recycler.SimpleRecyclerAdapter;
import com.zenranor.blehunter.ui.adapter.recycler.base.RecyclerViewHolder;
import app.tracker.core.ui.widget.recycler.wrapper.HeaderFooterAdapter;
import app.common.base.ui.decoration.DividerItemDecoration;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import app.shared.core.util.PermissionUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：帮助中心界面
 */
public class HelpCenterActivity extends BaseActivity {
    /**
     * Insertion order follows the order of the JSON data array, and that order decides which
     * recycler view each section fills; showSections replaces the whole map.
     */
    public Map<String, List<HelpItem>> sections = new LinkedHashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_center);
        setToolbarTitle(R.string.help_center);
        bindToolbarButtons();
        String url;
        url = "https://apps.vendor.example/help-center/app/help-center-index-cn.json";
        loadHelpIndex(url);
    }

    //toolbar按钮设置
    public final void bindToolbarButtons() {
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.discover_image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HelpCenterActivity.this, JumpWebViewActivity.class);
                intent.putExtra("URL", AppConstants.HELP_URL);
                openActivity(intent);
            }
        });

        findViewById(R.id.feedback_image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HelpCenterActivity.this, JumpWebViewActivity.class);
                User user = UserManager.getInstance().getUser();
                if (user != null) {
                    // With no logged-in user no URL extra is set, so the web screen gets an empty
                    // URL and stops its setup after setting the title.
                    intent.putExtra("URL", AppConstants.MY_FEEDBACK_URL + user.accessToken);
                }
                openActivity(intent);
            }
        });
    }

    //加载帮助中心索引
    public final void loadHelpIndex(String url) {
        //加载web资源
        LoadingDialog.show(this);

        // A new single-thread executor is created on each call; calling shutdown right after
        // execute still lets the queued task run, then releases the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        final Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // With an empty url nothing is fetched or posted back, so onHelpContentReady is not
            // called.
            if (!TextUtils.isEmpty(url)) {
                String jsonResponse = PermissionUtils.fetchText(url);

                // Posting to the main looper is needed because dismissing the dialog and binding
                // views must run on the UI thread.
                handler.post(() -> onHelpContentReady(jsonResponse));
            }
        });
        executor.shutdown();
    }

    private void onHelpContentReady(String jsonResponse) {
        // The dialog is dismissed before parsing, so it closes even when no section ends up shown.
        LoadingDialog.dismiss(this);

        showSections(jsonResponse);
    }

    public final Map<String, List<HelpItem>> parseSections(String jsonResponse) {
        Map<String, List<HelpItem>> sections = new LinkedHashMap<>();

        try {
            // Expects an object whose data array holds objects, each with a title and a helpList
            // string; GuideParser parses that string again into HelpItem objects.
            JSONObject jsonObject = new JSONObject(jsonResponse);
            JSONArray jsonArray = jsonObject.optJSONArray("data");

            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonItem = (JSONObject) jsonArray.get(i);
                    // getString throws when title or helpList is missing; that jumps to the catch,
                    // ending the loop, and the sections collected so far are returned.
                    String title = jsonItem.getString("title");
                    String helpList = jsonItem.getString("helpList");

                    if (!TextUtils.isEmpty(helpList)) {
                        List<HelpItem> itemList = GuideParser.parseList(helpList, HelpItem.class);
                        if (itemList != null && !itemList.isEmpty()) {
                            // Sections whose item list is empty or null are dropped; a repeated
                            // title replaces the earlier list but keeps the earlier position in
                            // the map.
                            sections.put(title, itemList);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sections;
    }

    //show sections
    public final void showSections(String jsonResponse) {
        sections = parseSections(jsonResponse);
        // An empty result leaves all three section views untouched.
        if (sections == null || sections.isEmpty()) {
            return;
        }

        // count only advances for non-empty titles, so the first three titled sections fill
        // section1, section2 and section3 in map order; e.g. titles A, empty, B, C, D give A, B,
        // C, and D matches no branch and is not shown.
        int count = 0;
        Iterator<String> iterator = sections.keySet().iterator();
        while (iterator.hasNext()) {
            String title = iterator.next();
            if (!TextUtils.isEmpty(title)) {
                //add sections
                if (count == 0) {
                    addSectionView(R.id.section1_recycler_view, title, sections.get(title));
                    count++;
                } else if (count == 1) {
                    addSectionView(R.id.section2_recycler_view, title, sections.get(title));
                    count ++;
                } else if (count == 2) {
                    addSectionView(R.id.section3_recycler_view, title, sections.get(title));
                    //目前只有3个，超出自动忽略
                    count ++;
                }
            }
        }
    }

    public final void addSectionView(int resId, String title, List<HelpItem> itemList) {
        // An invalid id, an empty title or an empty list means nothing is bound for that section.
        if (resId <= 0 || TextUtils.isEmpty(title) || itemList == null || itemList.size() <= 0) {
            return;
        }

        final List<HelpItem> items = itemList;

        MaxRecyclerView recyclerView = (MaxRecyclerView) findViewById(resId);

        //构建recyclerView
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        //设置分割线
        recyclerView.addItemDecoration(new DividerItemDecoration(this));

        //adapter
        BaseRecyclerAdapter adapter = new SimpleRecyclerAdapter<HelpItem>(this,
                R.layout.view_item_help_center, items) {
            @Override
            public void convert(RecyclerViewHolder holder, HelpItem item, int position) {
                holder.setText(R.id.help_title_text_view, item.title);
            }
        };

        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                return false;
            }

            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                // the wrapped adapter reports its own positions, without the header
                int index = position;
                // items is this section's own list, captured when the view was built, so each
                // recycler view looks up its taps in its own section.
                if (items != null && index >= 0 && index < items.size()) {
                    HelpItem item = items.get(index);
                    if (item != null) {
                        openHelpMarkdown(item.url);
                    }
                }
            }
        });

        //添加header
        HeaderFooterAdapter headerRecyclerAdapter = new HeaderFooterAdapter(adapter);
        View header = View.inflate(this, R.layout.view_item_section_header, null);
        // The layout params and the title are only applied when the inflated header root is a
        // FrameLayout; otherwise the header is added without a title.
        if (header instanceof FrameLayout) {
            ((FrameLayout)header).setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            TextView titleView = (TextView) ((FrameLayout)header).findViewById(R.id.title_text_view);
            if (titleView != null) {
                titleView.setText(title);
            }
        }

        headerRecyclerAdapter.addHeaderView(header);
        //设置adapter
        recyclerView.setAdapter(headerRecyclerAdapter);
    }

    public final void openHelpMarkdown(String url) {
        // Items without a url do nothing when tapped.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        //打开MarkDown页面
        Intent intent = new Intent(this, MarkdownActivity.class);
        intent.putExtra("title_name", getString(R.string.help_center));
        intent.putExtra("markdown_url", url);
        openActivity(intent);
    }
}
