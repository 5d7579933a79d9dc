package com.tencent.imsdk.v2;

/**
 * Stand-in for an IM message element.
 */
public class V2TIMElem {

    /** Progress of a download. */
    public static class V2ProgressInfo {
    }
}
