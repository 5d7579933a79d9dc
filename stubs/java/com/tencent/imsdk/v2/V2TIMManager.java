package com.tencent.imsdk.v2;

/**
 * Stand-in for the IM SDK's manager; no server is reached. A run logs a user in as the chat UI's
 * IM plugin does.
 */
public class V2TIMManager {

    public static final int V2TIM_STATUS_LOGINED = 1;
    public static final int V2TIM_STATUS_LOGOUT = 3;

    private static final V2TIMManager instance = new V2TIMManager();
    private static final V2TIMMessageManager messageManager = new V2TIMMessageManager();
    private String loginUser;

    public static V2TIMManager getInstance() {
        return instance;
    }

    public static V2TIMMessageManager getMessageManager() {
        return messageManager;
    }

    public String getVersion() {
        return "7.0.0";
    }

    public void login(String userID) {
        // Takes only the id and logs in at once, where the SDK's login also takes a signature and
        // a callback.
        loginUser = userID;
    }

    public void logout() {
        loginUser = null;
    }

    public int getLoginStatus() {
        return loginUser != null ? V2TIM_STATUS_LOGINED : V2TIM_STATUS_LOGOUT;
    }
}
