/*
 * Screen for ringing and watching one device, passed in as "nut", with its UI delegated to a
 * RingFragment looked up by tag. The service is bound from onStart to onStop. refreshStatus
 * refreshes the fragment and starts a main-thread poll that requests the device's RSSI every 3.5
 * seconds. handleMessage routes service messages for the current device to the fragment: signal
 * values, connection state and control results. setRinging sends the ring command only while the
 * device is connected, and back stops a ring in progress before leaving.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.zenranor.blehunter.db.entity.Nut;

import lib.app.core.ble.CommandBuilder;
import app.shared.core.ui.fragment.RingFragment;
import app.shared.core.util.ToastUtils;
import app.shared.core.util.ViewUtils;
import timber.log.Timber;

public class FindDeviceActivity
  extends BaseActivity
{
  /**
   * Bound to the main looper, so pollTask runs on the UI thread alongside handleMessage and both
   * can touch nut.
   */
  public Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Holds the last ring state actually sent, and changes only when setRinging sends a command.
   */
  public boolean ringing = false;
  // Queries the device state every 3.5 seconds while the screen is visible
  public Runnable pollTask = new Runnable()
  {
    @Override
    public void run()
    {
      queryDeviceState();
      handler.postDelayed(pollTask, 3500L);
    }
  };
  /**
   * Read from the intent in onCreate and may be null. queryDeviceState and isNotCurrentDevice
   * check for that before using it.
   */
  public Nut nut;
  
  public final void addFragmentIfMissing()
  {
    String tag = RingFragment.TAG;
    // Adds the fragment only when the fragment manager holds none under this tag, which avoids a
    // second copy when the activity is recreated.
    if ((RingFragment)findFragmentByTag(tag) == null)
    {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.add(2131296615, RingFragment.newInstance(), tag);
      transaction.commit();
    }
  }
  
  public final Fragment findFragmentByTag(String tag)
  {
    // An empty or null tag returns null without querying the fragment manager.
    if (TextUtils.isEmpty(tag)) {
      return null;
    }
    return getSupportFragmentManager().findFragmentByTag(tag);
  }
  
  public final void pauseRingingUi()
  {
    RingFragment ringFragment = (RingFragment)findFragmentByTag(RingFragment.TAG);
    if (ringFragment != null) {
      ringFragment.refresh();
    }
  }
  
  public final void queryDeviceState()
  {
    Nut current = nut;
    if (current != null) {
      sendCommand(CommandBuilder.buildReadRssiCommand(current.deviceId));
    }
  }
  
  public final void startPolling()
  {
    try
    {
      // post runs pollTask on the next loop pass, and pollTask then re-posts itself with the
      // 3.5-second delay.
      handler.post(pollTask);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public final void stopPolling()
  {
    try
    {
      // Removing the pending pollTask ends the self-rescheduling chain.
      handler.removeCallbacks(pollTask);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public final void updateFragmentNut(Nut target)
  {
    RingFragment ringFragment = (RingFragment)findFragmentByTag(RingFragment.TAG);
    if (ringFragment != null) {
      ringFragment.updateNut(target);
    }
  }
  
  public final void updateRingingFragment(boolean state)
  {
    RingFragment ringFragment = (RingFragment)findFragmentByTag(RingFragment.TAG);
    if (ringFragment != null) {
      ringFragment.setRingState(state);
    }
  }
  
  @Override
  public int getNavigationIcon()
  {
    return 2131231197;
  }
  
  @Override
  public void handleMessage(Message message)
  {
    // Messages that arrive once the activity is finishing are ignored.
    if (isFinishing()) {
      return;
    }
    Bundle data = message.getData();
    if (data == null) {
      return;
    }
    String deviceId = data.getString("device_id", null);
    int what = message.what;
    // Dispatch by what: 26 sets status 0, 61 goes to handleControlCallback, 21 and 22 carry an
    // RSSI value, 23 sets status 1, and 24 shows the repair prompt. Other codes are ignored, and
    // each device branch first drops messages for another device id.
    if (what != 26)
    {
      if (what != 61)
      {
        switch (what)
        {
        default: 
          break;
        case 21: 
        case 22: 
          if (!isNotCurrentDevice(deviceId))
          {
            int value = data.getInt("bluetooth_service_extra_value");
            Nut current = nut;
            // The shared nut is changed in place and then pushed to the fragment, so the next poll
            // and later messages see the new value.
            current.rssi = value;
            updateFragmentNut(current);
          }
          break;
        case 23: 
          if (!isNotCurrentDevice(deviceId))
          {
            Nut current = nut;
            current.status = 1;
            updateFragmentNut(current);
          }
          break;
        case 24: 
          if (!isNotCurrentDevice(deviceId)) {
            showRepairPrompt(0);
          }
          break;
        }
      }
      else {
        handleControlCallback(data);
      }
    }
    else if (!isNotCurrentDevice(deviceId))
    {
      Nut current = nut;
      current.status = 0;
      updateFragmentNut(current);
    }
  }
  
  /**
   * Command 51 is a ring result: the fragment is set to ringing and a success or failure toast
   * follows, chosen by the flag. Command 52 carries an RSSI value. The device-id check runs before
   * either is handled.
   */
  public final void handleControlCallback(Bundle bundle)
  {
    if (bundle == null)
    {
      Timber.e("device control callback fail, command is null.");
      return;
    }
    int command = CommandBuilder.getCommand(bundle);
    if (isNotCurrentDevice(CommandBuilder.getDeviceId(bundle))) {
      return;
    }
    if (command != 51)
    {
      if (command == 52)
      {
        int value = CommandBuilder.getValue(bundle);
        Nut current = nut;
        current.rssi = value;
        updateFragmentNut(current);
      }
    }
    else
    {
      boolean success = CommandBuilder.getFlag(bundle);
      updateRingingFragment(true);
      if (success) {
        ToastUtils.show(this, getString(2131821381));
      } else {
        ToastUtils.show(this, getString(2131821379));
      }
    }
  }
  
  public final boolean isNotCurrentDevice(String deviceId)
  {
    Nut current = nut;
    // Returns true for a null nut or a different id, and a null deviceId compares unequal, so
    // callers skip the update.
    return current == null || !current.deviceId.equals(deviceId);
  }
  
  @Override
  public void onBackPressed()
  {
    // Stops a ring before leaving; setRinging does nothing when the device is not connected.
    if (ringing) {
      setRinging(false);
    }
    super.onBackPressed();
  }
  
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    setupWindow();
    setContentView(2131492914);
    Intent intent = getSafeIntent(getIntent());
    Nut current = intent.getParcelableExtra("nut");
    nut = current;
    String title;
    if (current != null) {
      title = current.name;
    } else {
      title = "";
    }
    // Without a Nut the toolbar title is the empty string.
    setToolbarTitle(title);
    setToolbarColor(getColorCompat(2131099704));
    addFragmentIfMissing();
  }
  
  @Override
  public void refreshStatus()
  {
    pauseRingingUi();
    startPolling();
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    connectService();
  }
  
  @Override
  public void onStop()
  {
    // Polling stops before the service is unbound, so no read command is queued without a service.
    stopPolling();
    disconnectService();
    super.onStop();
  }
  
  /**
   * When the device is missing or not connected, neither the field nor the device changes.
   */
  public void setRinging(boolean ringing)
  {
    Nut current = nut;
    if ((current != null) && (current.isConnected()))
    {
      this.ringing = ringing;
      sendCommand(CommandBuilder.ring(nut.deviceId, ringing));
    }
  }
  
  /**
   * Shows a snackbar with an action. Tapping it opens RepairActivity only for reason 0, and other
   * reasons do nothing on tap.
   */
  public final void showRepairPrompt(final int reason)
  {
    ViewUtils.showSnackbar(findViewById(2131296785), 2131821258, 2131821257, new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        if (reason == 0)
        {
          Intent intent = new Intent(FindDeviceActivity.this, RepairActivity.class);
          FindDeviceActivity.this.openActivity(intent);
        }
      }
    });
  }
}
