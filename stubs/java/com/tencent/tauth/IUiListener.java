// Stand-in for QQ's IUiListener (com.tencent.tauth): the result callback of a QQ sign-in.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
