/*
 * Shows a clear icon in the end compound-drawable slot and handles taps on it in onTouchEvent.
 * init loads the icon and ties updateClearIcon to focus changes and text changes, so the icon
 * comes and goes without outside calls. A tap on the icon empties the field, which hides the icon
 * again through the text watcher, and then passes the old text to the listener.
 */
package com.zenranor.blehunter.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.zenranor.blehunter.R;

/**
 * A text field with a clear button at its end, shown while it has focus and text. A tap on the
 * button empties the field and tells the listener the text it held.
 */
public class ClearEditText extends AppCompatEditText {

    /** Hears the clear button, with the text the field held before it was cleared. */
    public interface OnClickClearListener {
        void onClickClear(String s);
    }

    private Drawable clearIcon;
    private OnClickClearListener onClickClearListener;

    public ClearEditText(Context context) {
        super(context);
        init(context);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // setCompoundDrawablesRelative draws a drawable at its own bounds, so they are set once
        // here to its natural size.
        clearIcon = ContextCompat.getDrawable(context, R.drawable.ic_clear_text);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        // This uses the view's focus listener; a listener set later with setOnFocusChangeListener
        // replaces this one.
        setOnFocusChangeListener((v, hasFocus) -> updateClearIcon());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearIcon();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        updateClearIcon();
    }

    public void setOnClickClearListener(OnClickClearListener listener) {
        onClickClearListener = listener;
    }

    private void updateClearIcon() {
        Drawable[] drawables = getCompoundDrawablesRelative();
        // Shown only with focus and at least one character.
        boolean show = hasFocus() && getText() != null && getText().length() > 0;
        // Slots 0, 1 and 3 (start, top, bottom) are kept; only the end slot changes.
        setCompoundDrawablesRelative(drawables[0], drawables[1], show ? clearIcon : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Acts when the finger lifts, and only while the icon shows. The hit zone is the icon's
        // width plus the end padding. In left-to-right layouts it runs from width - paddingRight -
        // iconWidth to the right edge; in right-to-left layouts, from the left edge to paddingLeft
        // + iconWidth.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawablesRelative()[2] != null
                && (getLayoutDirection() == LAYOUT_DIRECTION_RTL
                        ? event.getX() <= getPaddingLeft() + clearIcon.getBounds().width()
                        : event.getX() >= getWidth() - getPaddingRight() - clearIcon.getBounds().width())) {
            // The old text is read before setText(""), which fires the watcher and hides the icon.
            String text = getText() == null ? "" : getText().toString();
            setText("");
            if (onClickClearListener != null) {
                onClickClearListener.onClickClear(text);
            }
            // Consumed, so EditText does not also handle the tap.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
