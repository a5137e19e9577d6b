/*
 * Shows a rating dialog as soon as the activity is created, logs an analytics event for it, and
 * closes the activity when the dialog reports its dismissal through the listener it was given.
 */
package com.zenranor.blehunter.ui;

import android.os.Bundle;

import com.zenranor.blehunter.R;

import com.zenranor.blehunter.Analytics;
import com.zenranor.blehunter.ui.BaseActivity;
import app.shared.core.ui.widget.dialog.AppRaterDialog;
import app.shared.core.ui.widget.dialog.RatingDialog;

public class UserRatingActivity  extends BaseActivity  implements RatingDialog.OnDismissListener
{
    /**
     * 显示评级对话框
     */
    public final void showRatingDialog()
    {
        RatingDialog appRaterDialog = AppRaterDialog.newInstance();
        appRaterDialog.setListener(this);
        appRaterDialog.show(getSupportFragmentManager());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_rating);

        showRatingDialog();

        Analytics.onEvent(this,"app_rater_showed");
    }

    @Override
    public void onDismiss() {
        // The activity only hosts the dialog, so it ends when the dialog does.
        finish();
    }
}
