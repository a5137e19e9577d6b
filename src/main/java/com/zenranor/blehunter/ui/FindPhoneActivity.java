/*
 * Lets the user switch find-phone on or off for the device passed as "nut", and links to the
 * permission-status screen. The checkbox writes findPhoneEnabled as 1 or 0 into the held Nut and
 * saves it. On back, the Nut is put into the launching intent and returned with result -1,
 * Activity.RESULT_OK, so the caller gets the changed copy.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenranor.blehunter.db.entity.Nut;

public class FindPhoneActivity
  extends BaseActivity
  implements CompoundButton.OnCheckedChangeListener
{
  public Nut nut;
  
  @Override
  public void onBackPressed()
  {
    Intent intent = getIntent();
    intent.putExtra("nut", nut);
    setResult(-1, intent);
    super.onBackPressed();
  }
  
  @Override
  public void onCheckedChanged(CompoundButton button, boolean checked)
  {
    // Only the find-phone checkbox id updates the Nut; other buttons reaching this listener are
    // ignored.
    if (button.getId() == 2131296437)
    {
      Nut current = nut;
      if (current != null)
      {
        current.findPhoneEnabled = checked ? 1 : 0;
        saveNut(current);
      }
    }
  }
  
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    setupWindow();
    setContentView(2131492911);
    setToolbarTitle(2131821298);
    Intent intent = getIntent();
    Nut current = intent.getParcelableExtra("nut");
    nut = current;
    // A null Nut makes bindNut return early, leaving the checkbox and hint unbound.
    bindNut(current);
  }
  
  public final void bindNut(Nut target)
  {
    if (target == null) {
      return;
    }
    CheckBox checkBox = (CheckBox)findViewById(2131296437);
    // The checked state is set before the listener is attached, so the initial value does not
    // trigger a save.
    checkBox.setChecked(nut.findPhoneEnabled == 1);
    checkBox.setOnCheckedChangeListener(this);
    TextView hintView = (TextView)findViewById(2131297264);
    String text = getString(2131821219);
    // The part after the "%1" marker is shown as a link to the permission page
    String[] parts = text.split("%1");
    // Fewer than two parts means the marker is absent, and the text is shown as is.
    if (parts.length >= 2)
    {
      String link = parts[1];
      // For "Tap %1here" the parts are "Tap " and "here" and the plain text is "Tap here". indexOf
      // gives start 4, so the span covers 4 to 8.
      String plain = text.replace("%1", "");
      int start = plain.indexOf(link);
      SpannableString spannable = new SpannableString(plain);
      // The colour span and the clickable span cover the same range.
      spannable.setSpan(new ForegroundColorSpan(getColorCompat(2131099708)), start, link.length() + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      PermissionLinkSpan linkSpan = new PermissionLinkSpan();
      spannable.setSpan(linkSpan, start, link.length() + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      hintView.setText(spannable);
    }
    else
    {
      hintView.setText(text);
    }
    // Tapping the hint outside the link also opens the permission page, which covers text without
    // the marker.
    hintView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Intent intent = new Intent(FindPhoneActivity.this, PermissionStatusActivity.class);
        FindPhoneActivity.this.openActivity(intent);
      }
    });
    // LinkMovementMethod lets the ClickableSpan receive taps in the TextView.
    hintView.setMovementMethod(LinkMovementMethod.getInstance());
  }
  
  public class PermissionLinkSpan
    extends ClickableSpan
  {
    @Override
    public void onClick(View view)
    {
      // Cancelling pending input events keeps the same tap from also firing the hint view's own
      // click listener.
      view.cancelPendingInputEvents();
      Intent intent = new Intent(FindPhoneActivity.this, PermissionStatusActivity.class);
      FindPhoneActivity.this.openActivity(intent);
    }
    
    @Override
    public void updateDrawState(TextPaint paint)
    {
      // The underline is removed; the link's colour comes from the ForegroundColorSpan.
      paint.setUnderlineText(false);
    }
  }
}
