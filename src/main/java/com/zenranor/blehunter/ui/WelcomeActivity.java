/*
 * Launch screen that decides where the app goes first. In a Chinese locale with no stored
 * acceptance, it shows a privacy dialog that cannot be cancelled; otherwise it waits one second
 * and navigates. Acceptance and "guide shown" flags are stored as booleans in two
 * SharedPreferences files under string keys. navigateNext picks a guide page on the first run
 * under the current guide key and MainActivity on later runs, then finishes the launch screen. The
 * pending delayed navigation is cancelled in onDestroy.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.zenranor.blehunter.ui.findthing.FindGuidePageActivity;
import com.zenranor.blehunter.R;

import core.shared.app.AppConstants;
import com.zenranor.blehunter.Analytics;
import app.shared.core.account.UserManager;
import com.zenranor.blehunter.ui.fragment.dialog.DialogBuilder;
import lib.app.core.ui.widget.dialog.DialogButtonListener;
import common.tracker.app.util.LocaleHelper;
import app.shared.core.util.PermissionUtils;
import androidx.fragment.app.DialogFragment;

public class WelcomeActivity extends BaseActivity {

    public static String getWelcomeKey() {
        // Produces "WelcomeActivity2"; changing the suffix would leave earlier acceptances
        // unrecognised, so the dialog would show again.
        return WelcomeActivity.class.getSimpleName() + "2";
    }

    public boolean hasPrivacyAccepted(String str) {
        // An empty key counts as not accepted and is never looked up.
        return TextUtils.isEmpty(str) ? false : getSharedPreferences("privacy_prefs", 0).getBoolean(str, false);
    }

    public boolean isGuideShown(String str) {
        return TextUtils.isEmpty(str) ? false : getSharedPreferences("guide_prefs", 0).getBoolean(str, false);
    }

    public void markGuideShown(String str) {
        if (!TextUtils.isEmpty(str)) {
            SharedPreferences.Editor edit = getSharedPreferences("guide_prefs", 0).edit();
            edit.putBoolean(str, true);
            // commit writes synchronously, so the flag is stored before the next screen starts.
            edit.commit();
        }
    }

    public void markPrivacyAccepted(String str) {
        if (!TextUtils.isEmpty(str)) {
            SharedPreferences.Editor edit = getSharedPreferences("privacy_prefs", 0).edit();
            edit.putBoolean(str, true);
            edit.commit();
        }
    }

    private void proceedAfterDelay() {
        navigateNext();
    }

    public final void showPrivacyDialog() {
        String string = getString(R.string.app_name);
        // %1 and %2 mark the parts that become links to the terms and the privacy policy
        String str = "感谢您信任并使用" + string + "！\n我们根据最新法律要求，更新了隐私政策，特地向您推送本提示。您可以阅读我们完整的《%1使用条款%1》与《%2隐私协议%2》了解我们的承诺。特向您说明如下：\n1.基于您的明示授权，我们可能会获取您的蓝牙、定位 （为您提供查找设备）等信息，您有权拒绝或取消授权；\n2.未经您同意，我们不会从第三方处获取、共事或向其提供您的信息;\n3.您可以\u67fb询、更正、删除您的个人信息。\n您点击“同意并使用”表示您已阅读完毕并同意使用条款与隐私协议的全部内容，您可以选择“不同意并退出”" + string + "将无法为您提供服务。";
        // Index 1 of the split is the text between the first and second marker, which is the link
        // label.
        String termsText = str.split("%1")[1];
        String privacyText = str.split("%2")[1];
        String replace = str.replace("%1", "").replace("%2", "");
        // Positions are looked up after the markers are removed. This needs each label to appear
        // first at its link position in the message, or the spans land on an earlier copy.
        int termsStart = replace.indexOf(termsText);
        int privacyStart = replace.indexOf(privacyText);
        SpannableString spannableString = new SpannableString(replace);
        spannableString.setSpan(new ForegroundColorSpan(getColorCompat(R.color.light_blue_text)), termsStart, termsText.length() + termsStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getColorCompat(R.color.light_blue_text)), privacyStart, privacyText.length() + privacyStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The colour span and the clickable span cover the same range, so the linked text is
        // coloured without relying on ClickableSpan's default styling.
        spannableString.setSpan(new UrlSpan(AppConstants.URL_USER_AGREEMENT), termsStart, termsText.length() + termsStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UrlSpan(AppConstants.URL_PRIVACY_POLICY), privacyStart, privacyText.length() + privacyStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this);
        builder.setTitle("温馨提示");
        builder.setMessage(spannableString);
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);
        builder.setLinksClickable(true);
        builder.setNegativeButton("不同意并退出", new DialogButtonListener() {
            @Override
            public void onClick(DialogFragment dialog, int i) {
                // Refusing stores the refusal and closes the screen without navigating anywhere.
                LocaleHelper.setPrivacyAgreed(WelcomeActivity.this, false);
                WelcomeActivity.this.finish();
            }
        });
        builder.setPositiveButton("同意并使用", new DialogButtonListener() {
            @Override
            public void onClick(DialogFragment dialog, int i) {
                // Acceptance is stored before analytics starts and before navigation finishes this
                // activity.
                WelcomeActivity.this.markPrivacyAccepted(WelcomeActivity.getWelcomeKey());
                LocaleHelper.setPrivacyAgreed(WelcomeActivity.this, true);
                Analytics.init(WelcomeActivity.this);
                WelcomeActivity.this.navigateNext();
            }
        });
        builder.create().show(this);
    }

    public class UrlSpan extends ClickableSpan {
        public String url;

        public UrlSpan(String str) {
            this.url = str;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(WelcomeActivity.this, JumpWebViewActivity.class);
            intent.putExtra("URL", this.url);
            // Opens the stored address in the in-app web view under the "URL" extra.
            WelcomeActivity.this.openActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            // Does not call super, so only the ForegroundColorSpan colours the link and no
            // underline is drawn.
            textPaint.setUnderlineText(false);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_welcome);
        // A second launch on top of an existing task just closes and leaves the running screens in
        // place.
        if (!isTaskRoot()) {
            finish();
        } else if (!PermissionUtils.isChinese(this) || hasPrivacyAccepted(getWelcomeKey())) {
            scheduleNavigation();
        } else {
            showPrivacyDialog();
        }
    }

    public void navigateNext() {
        Intent intent = new Intent();
        // Runs once per install under the key-6 guide flag. A user still logged in from the key-3
        // guide era is signed out first, and the flag is set before leaving, so later launches go
        // straight to MainActivity.
        if (!isGuideShown(GuidePageActivity.getGuideKey6())) {
            if (isGuideShown(GuidePageActivity.getGuideKey3()) && UserManager.getInstance().isLoggedIn()) {
                UserManager.getInstance().clearUser();
            }
            markGuideShown(GuidePageActivity.getGuideKey6());
            if (PermissionUtils.isLiteMode()) {
                intent.setClass(this, FindGuidePageActivity.class);
            } else {
                intent.setClass(this, GuidePageActivity.class);
            }
        } else {
            intent.setClass(this, MainActivity.class);
        }
        openActivity(intent);
        // Removes the launch screen so Back from the next screen does not return to it.
        finish();
    }

    private Handler navigationHandler;
    /**
     * Kept as a field so onDestroy can remove the same instance that was posted.
     */
    private final Runnable navigationRunnable = () -> proceedAfterDelay();

    public void scheduleNavigation() {
        navigationHandler = new Handler(getMainLooper());
        // Navigation fires 1000 ms after onCreate on the main thread.
        navigationHandler.postDelayed(navigationRunnable, 1000);
    }

    @Override
    protected void onDestroy() {
        if (navigationHandler != null) {
            // Stops a pending navigation from opening the next screen after this activity is gone.
            navigationHandler.removeCallbacks(navigationRunnable);
        }
        super.onDestroy();
    }
}
