package f.j.a.t.c0;

import com.app.core.ui.login.AccountForm;
import com.zenranor.blehunter.R;

import app.shared.core.util.ToastUtils;
import lib.core.app.util.ValidationUtils;

/**
 * The lite AccountActivity's password reset by e-mail: the address (inputValue, from the log-in
 * form) gets a reset mail; the screen's save item submits.
 */
public class InputFragment extends AccountForm {
    public String inputValue;

    @Override
    protected int getLayout() {
        return R.layout.fragment_input;
    }

    @Override
    protected void restore() {
        etEmail.setText(inputValue);
    }

    @Override
    public void submit() {
        String email = text(etEmail);
        if (!ValidationUtils.isValidEmail(email)) {
            ToastUtils.show(getActivity(), R.string.invalid_email);
            return;
        }
        lite().requestPasswordReset(email);
    }
}
