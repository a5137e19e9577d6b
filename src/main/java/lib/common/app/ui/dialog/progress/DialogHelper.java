package lib.common.app.ui.dialog.progress;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.FragmentManager;

import com.zenranor.blehunter.ui.fragment.dialog.BaseDialog;

/**
 * Base of the dialogs that offer a short list of choices at the bottom of the screen (where a
 * photo comes from, how long to stay silent): the key of the choice made and its data go to the
 * result listener, the screen's OnDialogInputListener.
 */
public class DialogHelper extends BaseDialog {

    protected OnDialogInputListener mBottomListTypeListener;

    public DialogHelper setResultListener(OnDialogInputListener listener) {
        mBottomListTypeListener = listener;
        return this;
    }

    public void show(FragmentManager manager) {
        show(manager, getClass().getSimpleName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
