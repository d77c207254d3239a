/*
 * Stand-in for the Tencent (QQ) open SDK's IUiListener: the callback of login, share and the
 * profile request.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
