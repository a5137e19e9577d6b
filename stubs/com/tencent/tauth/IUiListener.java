/* Stand-in for the QQ SDK's listener (sign-in SDK, not rebuilt). */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
