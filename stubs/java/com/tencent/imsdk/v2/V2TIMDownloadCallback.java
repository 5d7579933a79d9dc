package com.tencent.imsdk.v2;

/**
 * Stand-in for the IM SDK's download callback.
 */
public interface V2TIMDownloadCallback {
    void onError(int code, String desc);

    void onProgress(V2TIMElem.V2ProgressInfo progressInfo);

    void onSuccess();
}
