/*
 * Hosts one alert dialog for a device, chosen by the integer "type" extra of the launching intent
 * together with a Parcelable Nut under "nut". Each show method builds a ConfirmDialog through
 * DialogBuilder, with the device name formatted into its message and this activity registered as
 * callback, and shows it tagged with the device id. Several buttons send a local stop-sound
 * broadcast before, or instead of, opening a follow-up screen that receives the same Nut. The
 * activity finishes when the dialog reports cancel, and at once when type is 0 or the nut is
 * missing.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenranor.blehunter.db.entity.Nut;

import common.tracker.app.AppConfig;
import com.zenranor.blehunter.ui.fragment.dialog.DialogBuilder;
import lib.app.core.ui.widget.dialog.DialogButtonListener;
import app.shared.core.ui.fragment.dialog.DialogCallback;
import com.zenranor.blehunter.ui.fragment.dialog.ConfirmDialog;
import com.wellelio.nutapp.util.PrefUtils;
import app.shared.core.util.PermissionUtils;

public class DialogContainerActivity
  extends BaseActivity
  implements DialogCallback
{
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    // A missing extra reads as 0, which, like a missing nut, leads straight to finish().
    int type = getIntent().getIntExtra("type", 0);
    Nut nut = (Nut)getIntent().getParcelableExtra("nut");
    if ((type != 0) && (nut != null))
    {
      // Types 2 and 9 both show the guide with its standard message, and 7 shows it with the alert
      // text. A type outside 1 to 9 falls to default, so no dialog is shown, and the return still
      // keeps the activity open.
      switch (type)
      {
      default: 
        break;
      case 9: 
        showGuideDialog(nut, false);
        break;
      case 8: 
        showLocationDialog(nut);
        break;
      case 7: 
        showGuideDialog(nut, true);
        break;
      case 6: 
        showFindPhoneDialog(nut);
        break;
      case 5: 
        showBatteryDialog(nut);
        break;
      case 4: 
        showDisconnectedDialog(nut);
        break;
      case 3: 
        showStopSoundDialog(nut);
        break;
      case 2: 
        showGuideDialog(nut, false);
        break;
      case 1: 
        showAlertModeSettingDialog(nut);
      }
      // The return skips finish(), so the activity stays behind the dialog until onDialogCancel
      // closes it.
      return;
    }
    finish();
  }
  
  @Override
  public void onDialogCancel(DialogFragment dialog)
  {
    // Every builder here registers this activity through setCallback, so the activity's lifetime
    // is tied to the dialog it shows.
    finish();
  }
  
  /**
   * The positive button opens AlertModeSettingActivity with the Nut. The negative listener is
   * empty and relies on setDismissOnClick(true) to close the dialog.
   */
  public void showAlertModeSettingDialog(final Nut nut)
  {
    String message = getString(2131821174, new Object[] { nut.name });
    DialogBuilder.Builder builder = new DialogBuilder.Builder(this);
    builder.setTitle(2131820910);
    builder.setLayout(2131492978);
    builder.setCallback(this);
    // The dialog is built as non-cancelable, so it is meant to close through its buttons.
    builder.setCancelable(false);
    builder.setDismissOnClick(true);
    builder.setNegativeButton(2131820803, new DialogButtonListener()
    {
      @Override
      public void onClick(DialogFragment dialog, int which) {}
    });
    builder.setPositiveButton(2131820602, new DialogButtonListener()
    {
      @Override
      public void onClick(DialogFragment dialog, int which)
      {
        Intent intent = new Intent(DialogContainerActivity.this, AlertModeSettingActivity.class);
        intent.putExtra("nut", nut);
        DialogContainerActivity.this.openActivity(intent);
      }
    });
    // Using nut.deviceId as the fragment tag gives each device's dialog its own tag in the
    // fragment manager.
    ConfirmDialog.create(nut, message, builder).show(getSupportFragmentManager(), nut.deviceId);
  }
  
  /**
   * The positive button opens JumpWebViewActivity with an "URL" extra built as
   * AppConfig.webBaseUrl plus "/#/changeBattery", and the negative button only dismisses.
   */
  public void showBatteryDialog(Nut nut)
  {
    String message = getString(2131821170, new Object[] { nut.name });
    DialogBuilder.Builder builder = new DialogBuilder.Builder(this);
    builder.setLayout(2131492978);
    builder.setCallback(this);
    builder.setCancelable(false);
    builder.setDismissOnClick(true);
    builder.setNegativeButton(2131820803, new DialogButtonListener()
    {
      @Override
      public void onClick(DialogFragment dialog, int which) {}
    });
    builder.setPositiveButton(2131820809, new DialogButtonListener()
    {
      @Override
      public void onClick(DialogFragment dialog, int which)
      {
        Intent intent = new Intent();
        intent.setClass(DialogContainerActivity.this, JumpWebViewActivity.class);
        intent.putExtra("URL", AppConfig.webBaseUrl + "/#/changeBattery");
        DialogContainerActivity.this.openActivity(intent);
      }
    });
    ConfirmDialog.create(nut, message, builder).show(getSupportFragmentManager(), nut.deviceId);
  }
  
  /**
   * Only a negative button is set, so this dialog offers just a dismiss.
   */
  public void showDisconnectedDialog(Nut nut)
  {
    String message = getString(2131821169, new Object[] { nut.name });
    DialogBuilder.Builder builder = new DialogBuilder.Builder(this);
    builder.setLayout(2131492978);
    builder.setCallback(this);
    builder.setCancelable(false);
    builder.setDismissOnClick(true);
    builder.setNegativeButton(2131820803, new DialogButtonListener()
    {
      @Override
      public void onClick(DialogFragment dialog, int which) {}
    });
    ConfirmDialog.create(nut, message, builder).show(getSupportFragmentManager(), nut.deviceId);
  }
  
  /**
   * Both buttons stop the sound first. The positive one, when it is added, then opens
   * FindPhoneActivity with the Nut.
   */
  public void showFindPhoneDialog(final Nut nut)
  {
    String message = getString(2131821165, new Object[] { nut.name });
    DialogBuilder.Builder builder = new DialogBuilder.Builder(this);
    builder.setLayout(2131492978);
    builder.setCallback(this);
    builder.setCancelable(false);
    builder.setDismissOnClick(true);
    builder.setNegativeButton(2131820803, new DialogButtonListener()
    {
      @Override
      public void onClick(DialogFragment dialog, int which)
      {
        DialogContainerActivity.this.sendStopSoundBroadcast();
      }
    });
    // While PermissionUtils.isRestricted() is true there is no primary button, and only the stop
    // action is offered.
    if (!PermissionUtils.isRestricted()) {
      builder.setPositiveButton(2131820602, new DialogButtonListener()
      {
        @Override
        public void onClick(DialogFragment dialog, int which)
        {
          DialogContainerActivity.this.sendStopSoundBroadcast();
          Intent intent = new Intent(DialogContainerActivity.this, FindPhoneActivity.class);
          intent.putExtra("nut", nut);
          DialogContainerActivity.this.openActivity(intent);
        }
      });
    }
    ConfirmDialog.create(nut, message, builder).show(getSupportFragmentManager(), nut.deviceId);
  }
  
  /**
   * alertText picks which of two message resources is formatted with nut.name. The positive button
   * always stops the sound and opens MapLocationActivity.
   */
  public void showGuideDialog(final Nut nut, boolean alertText)
  {
    String message = alertText ? getString(2131820869, new Object[] { nut.name }) : getString(2131821167, new Object[] { nut.name });
    DialogBuilder.Builder builder = new DialogBuilder.Builder(this);
    builder.setLayout(2131492978);
    builder.setCallback(this);
    builder.setCancelable(false);
    builder.setDismissOnClick(true);
    // Until the tip has been shown once, the secondary button leads to the alert mode settings
    if (PrefUtils.shouldShow(this, "guide_alert_mode_tips")) {
      builder.setNegativeButton(2131820602, new DialogButtonListener()
      {
        @Override
        public void onClick(DialogFragment dialog, int which)
        {
          // The tip is marked as shown before navigating, so later guide dialogs take the else
          // branch with the plain stop-sound button.
          PrefUtils.markShown(DialogContainerActivity.this, "guide_alert_mode_tips");
          DialogContainerActivity.this.sendStopSoundBroadcast();
          Intent intent = new Intent();
          intent.setClass(DialogContainerActivity.this, AlertModeSettingActivity.class);
          intent.putExtra("nut", nut);
          DialogContainerActivity.this.openActivity(intent);
        }
      });
    } else {
      builder.setNegativeButton(2131820803, new DialogButtonListener()
      {
        @Override
        public void onClick(DialogFragment dialog, int which)
        {
          DialogContainerActivity.this.sendStopSoundBroadcast();
        }
      });
    }
    builder.setPositiveButton(2131820798, new DialogButtonListener()
    {
      @Override
      public void onClick(DialogFragment dialog, int which)
      {
        DialogContainerActivity.this.sendStopSoundBroadcast();
        Intent intent = new Intent();
        intent.setClass(DialogContainerActivity.this, MapLocationActivity.class);
        intent.putExtra("nut", nut);
        DialogContainerActivity.this.openActivity(intent);
      }
    });
    ConfirmDialog.create(nut, message, builder).show(getSupportFragmentManager(), nut.deviceId);
  }
  
  /**
   * Unlike the guide dialog, neither button here sends the stop-sound broadcast. The positive one
   * opens MapLocationActivity with the Nut.
   */
  public void showLocationDialog(final Nut nut)
  {
    String message = getString(2131821171, new Object[] { nut.name });
    DialogBuilder.Builder builder = new DialogBuilder.Builder(this);
    builder.setLayout(2131492978);
    builder.setCallback(this);
    builder.setCancelable(false);
    builder.setDismissOnClick(true);
    builder.setNegativeButton(2131820803, new DialogButtonListener()
    {
      @Override
      public void onClick(DialogFragment dialog, int which) {}
    });
    builder.setPositiveButton(2131820800, new DialogButtonListener()
    {
      @Override
      public void onClick(DialogFragment dialog, int which)
      {
        Intent intent = new Intent();
        intent.setClass(DialogContainerActivity.this, MapLocationActivity.class);
        intent.putExtra("nut", nut);
        DialogContainerActivity.this.openActivity(intent);
      }
    });
    ConfirmDialog.create(nut, message, builder).show(getSupportFragmentManager(), nut.deviceId);
  }
  
  public final void sendStopSoundBroadcast()
  {
    // Sent through LocalBroadcastManager, so only receivers registered with it in this process see
    // the action.
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.wellelio.action.stop.play.sound"));
  }
  
  /**
   * The single positive button sends the stop-sound broadcast, and there is no negative button.
   */
  public void showStopSoundDialog(Nut nut)
  {
    String message = getString(2131821172, new Object[] { nut.name });
    DialogBuilder.Builder builder = new DialogBuilder.Builder(this);
    builder.setLayout(2131492978);
    builder.setCallback(this);
    builder.setCancelable(false);
    builder.setDismissOnClick(true);
    builder.setPositiveButton(2131820803, new DialogButtonListener()
    {
      @Override
      public void onClick(DialogFragment dialog, int which)
      {
        DialogContainerActivity.this.sendStopSoundBroadcast();
      }
    });
    ConfirmDialog.create(nut, message, builder).show(getSupportFragmentManager(), nut.deviceId);
  }
}
