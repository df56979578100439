/*
 * 替代件（stand-in）：QQ互联SDK（com.tencent.tauth）的错误信息。不是腾讯的代码。
 */
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int nErrorCode, String strErrorMessage, String strErrorDetail) {
        errorCode = nErrorCode;
        errorMessage = strErrorMessage;
        errorDetail = strErrorDetail;
    }

    @Override
    public String toString() {
        return "errorCode: " + errorCode + ", errorMsg: " + errorMessage + ", errorDetail: " + errorDetail;
    }
}
