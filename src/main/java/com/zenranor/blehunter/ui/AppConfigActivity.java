/*
 * Lets the signed-in user pick an interval from a fixed list and stores it in the user's mapStyle
 * field. initViews shows the current value with an "s" suffix. Tapping the row opens a number
 * picker tagged "picker_number", and the dialog callback updates the label and persists the value
 * through UserManager.
 */
package com.zenranor.blehunter.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenranor.blehunter.entity.User;

import app.shared.core.account.UserManager;
import lib.app.core.ui.widget.dialog.DialogButtonListener;
import lib.app.core.ui.widget.dialog.NumberPickerDialog;
import androidx.fragment.app.DialogFragment;

public class AppConfigActivity extends BaseActivity implements View.OnClickListener, DialogButtonListener {
    public TextView intervalText;
    /**
     * The picker choices, each of which must parse as an int because the dialog callback uses
     * Integer.parseInt; "-1" and "0" are offered alongside the positive values.
     */
    public static final String[] valueOptions = new String[]{"-1", "0", "3", "5", "10", "15"};
    public User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(2131492901);
        this.setToolbarTitle(2131820628);
        // The user is fetched once, and checkNotNull makes a missing user fail at creation.
        this.user = checkNotNull(UserManager.getInstance().getUser());
        this.initViews();
    }

    public final void initViews() {
        this.findViewById(2131296608).setOnClickListener(this);
        this.intervalText = (TextView)this.findViewById(2131297162);
        if(this.intervalText != null && this.user != null) {
            this.intervalText.setText(this.user.mapStyle + "s");
        }

    }

    @Override
    public void onClick(DialogFragment dialog, int whichButton) {
        String tag = dialog.getTag();
        if(tag.equals("picker_number")) {
            String newInterval = ((NumberPickerDialog)dialog).getValue();
            // The label changes even when user is null; only saveInterval checks for it.
            this.intervalText.setText(newInterval + "s");
            this.saveInterval(Integer.parseInt(newInterval));
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case 2131296608:
            NumberPickerDialog numberPickerDialog = null;
            // The picker opens on the stored value, or on "0" when there is no user; a stored
            // value that is not in valueOptions is passed as it is.
            numberPickerDialog = NumberPickerDialog.newInstance(this, 2131820626, this.user == null?"0":this.user.mapStyle + "", valueOptions, this);
            numberPickerDialog.show(this, "picker_number");
            break;
        default:
            return;
        }

    }

    public final void saveInterval(int newInterval) {
        if(this.user != null) {
            // Updates the cached user object and writes it back through UserManager.saveUser.
            this.user.mapStyle = newInterval;
            UserManager.getInstance().saveUser(this.user);
        }

    }

}
