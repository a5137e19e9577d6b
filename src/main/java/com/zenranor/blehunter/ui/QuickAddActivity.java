/*
 * Shows a guide screen that offers to add a friend, bind a device or skip. Each choice logs its
 * own analytics event, and the guide then closes.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.Analytics;

public class QuickAddActivity extends BaseActivity implements View.OnClickListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_quick_add);
    findViewById(R.id.btn_add_friend).setOnClickListener(this);
    findViewById(R.id.btn_add_nut).setOnClickListener(this);
    findViewById(R.id.tv_skip).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tv_skip:
        Analytics.onEvent(this, "unbind_guide_skip");
        break;
      case R.id.btn_add_friend:
        startActivity(new Intent(this, AddFriendActivity.class));
        Analytics.onEvent(this, "unbind_guide_add");
        break;
      case R.id.btn_add_nut:
        startActivity(new Intent(this, ScanDeviceActivity.class));
        Analytics.onEvent(this, "unbind_guide_bind");
        break;
    }
    // finish runs after every click, including skip, so the guide closes after one choice and any
    // newly started screen is left on top.
    finish();
  }
}
