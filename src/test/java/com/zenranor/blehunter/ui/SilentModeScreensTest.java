package com.zenranor.blehunter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.AppDatabase;
import com.zenranor.blehunter.db.entity.SilentPeriod;

import app.shared.core.account.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SilentModeScreensTest {
    private final NutTrackerApplication app = (NutTrackerApplication) RuntimeEnvironment.getApplication();

    /** Statics outlive one test's application, so the process state starts over here. */
    @Before
    public void startProcess() {
        UserManager.getInstance().clearUser();
        if (AppDatabase.instance != null) {
            AppDatabase.instance.close();
            AppDatabase.instance = null;
        }
    }

    private <T extends BaseActivity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
    }

    /** The dialog shown under this tag, after the main looper has run. */
    private static AlertDialog dialog(FragmentActivity screen, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enterName(SilentPeriodActivity editor, String name) {
        editor.findViewById(R.id.createSilencePeriod).performClick();
        AlertDialog input = dialog(editor, "input_name");
        find(input.getWindow().getDecorView(), EditText.class).setText(name);
        confirm(input);
    }

    @SuppressWarnings("deprecation")
    private static void enterTime(SilentPeriodActivity editor, int startHour, int endHour) {
        editor.findViewById(R.id.time).performClick();
        AlertDialog times = dialog(editor, "set_time");
        ((TimePicker) times.findViewById(R.id.start_time)).setCurrentHour(startHour);
        ((TimePicker) times.findViewById(R.id.end_time)).setCurrentHour(endHour);
        ((TimePicker) times.findViewById(R.id.start_time)).setCurrentMinute(0);
        ((TimePicker) times.findViewById(R.id.end_time)).setCurrentMinute(0);
        confirm(times);
    }

    /** The period editor as the list opens it for a new period. */
    private SilentPeriodActivity newPeriodEditor() {
        SilentPeriod period = new SilentPeriod();
        period.name = "Period";
        period.startTime = 22 * 3600;
        period.endTime = 7 * 3600;
        period.repeatMask = 127;
        return start(SilentPeriodActivity.class, new Intent().putExtra("silent_period", period));
    }

    @Test
    public void aPeriodWithNoNameOrNoTimeIsRefusedWithItsMessage() {
        SilentPeriodActivity editor = newPeriodEditor();
        enterName(editor, "");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        assertEquals("Enter a name for the silent period", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        enterName(editor, "Work");
        enterTime(editor, 0, 0);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        assertEquals("Choose the time of the silent period", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        enterTime(editor, 8, 18);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        assertTrue(editor.isFinishing());
    }
}
