/*
 * 替代件（stand-in）：QQ互联SDK（com.tencent.tauth）的分享结果监听。不是腾讯的代码。
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();

    void onWarning(int nCode);
}
