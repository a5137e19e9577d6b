/*
 * Shows a help screen whose body is markdown text obtained from PermissionUtils.readAsset, using
 * the name in the launching intent's "asset_res_name" extra; onCreate sets layout and title, then
 * hands that name to renderAssetHelp.
 */
package com.zenranor.blehunter.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.zenranor.blehunter.ui.BaseActivity;
import app.shared.core.util.PermissionUtils;
import com.zzhoujay.richtext.RichTextConfig;

public class HelpDetailActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492913);
        setToolbarTitle(2131821043);
        // The extra may be absent, so a null name is passed through unchanged.
        renderAssetHelp(getIntent().getStringExtra("asset_res_name"));
    }

    // Loads the named asset's text and renders it into the help text view.
    public final void renderAssetHelp(String assetResName) {
        String markdown = PermissionUtils.readAsset(this, assetResName);
        TextView textView = (TextView) findViewById(2131297082);
        // Empty or null text, or a missing view, leaves the view untouched.
        if (!TextUtils.isEmpty(markdown) && textView != null) {
            RichTextConfig.RichTextConfigBuild builder = com.zzhoujay.richtext.RichText.fromMarkdown(markdown);
            builder.singleLoad(false);
            builder.clickable(true);
            builder.into(textView);
        }
    }
}
