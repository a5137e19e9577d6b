/*
 * Displays the SIM operator and phone number of the device in the intent's Locator, and closes at
 * once when no locator is passed.
 */
package com.zenranor.blehunter.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.Tracker;
import com.zenranor.blehunter.entity.Locator;
import com.zenranor.blehunter.entity.SimInfo;

public class SIMInfoActivity extends BaseActivity {


    private Locator locator;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sim_info);

        locator = this.getIntent().getParcelableExtra("locator");
        if (locator == null) {
            finish();
            return;
        }

        showSimInfo();
    }

    private void showSimInfo() {

        // With no device the text view keeps its layout content.
        if ( locator.device == null ||   !( locator.device instanceof Tracker)){
            return;
        }
        SimInfo simInfo = locator.device.simInfo;
        if (simInfo != null) {
            // For example, operator "X" and phone "123" give "(X)123"; a null field would print as
            // "null" through string concatenation.
            String info = "(" + simInfo.operator + ")" + simInfo.phone;
            TextView tvSimInfo = (TextView) findViewById(R.id.tv_sim_info);
            tvSimInfo.setText(info);
        }
    }

}
