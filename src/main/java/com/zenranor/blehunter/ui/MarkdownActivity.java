/*
 * Shows a markdown page whose title and source come from the intent. A bundled asset is read and
 * rendered at once, while a URL is fetched on a background thread and the result is posted back to
 * the main thread for rendering. If both extras are given, a non-empty remote result replaces the
 * asset text.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import com.zenranor.blehunter.R;

import app.shared.core.util.PermissionUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MarkdownActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_markdown);
        Intent intent = getIntent();
        if (intent != null) {
            String titleName = intent.getStringExtra("title_name");
            setToolbarTitle(titleName);

            String assetResName = intent.getStringExtra("asset_res_name");
            if (!TextUtils.isEmpty(assetResName)) {
                loadAssetMarkdown(assetResName);
            }
            String markdownUrl = intent.getStringExtra("markdown_url");
            if (!TextUtils.isEmpty(markdownUrl)) {
                loadRemoteMarkdown(markdownUrl);
            }
        }
    }

    private void loadAssetMarkdown(String resName) {
        String md = PermissionUtils.readAsset(this, resName);
        renderMarkdown(md);
    }

    /**
     * Empty text or a missing view leaves the view untouched.
     */
    private void renderMarkdown(String md) {
        TextView markdown = findViewById(R.id.markdown);
        if (!TextUtils.isEmpty(md) && markdown != null) {
            com.zzhoujay.richtext.RichText.fromMarkdown(md).singleLoad(false).clickable(true).into(markdown);
        }
    }

    private void loadRemoteMarkdown(String url) {
        // Each call makes its own executor; shutdown lets the queued fetch finish and then ends
        // the thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> renderMarkdownAsync(url, handler));
        executorService.shutdown();
    }

    /**
     * Fetches on the executor thread, then renders on the main looper, because views may only be
     * touched on that thread.
     */
    private void renderMarkdownAsync(String url, Handler handler) {
        String md = PermissionUtils.fetchText(url);
        handler.post(() -> showMarkdown(md));
    }

    private void showMarkdown(String md) {
        renderMarkdown(md);
    }
}
