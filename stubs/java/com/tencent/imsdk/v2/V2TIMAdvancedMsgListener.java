package com.tencent.imsdk.v2;

/**
 * Stand-in for the IM SDK's listener of new messages.
 */
public interface V2TIMAdvancedMsgListener {
    void onRecvNewMessage(V2TIMMessage msg);
}
