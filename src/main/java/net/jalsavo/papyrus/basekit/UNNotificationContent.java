/*
 * Holds what a local notification shows (title, subtitle, body and badge) and its user info. Every
 * field starts null and is set one by one after the empty constructor; a UNNotificationRequest
 * carries the finished content.
 */
package net.jalsavo.papyrus.basekit;

import java.util.HashMap;

/**
 * What a notification shows, and the user info handed back when it is tapped.
 */
public class UNNotificationContent {

    private String mTitle;
    private String mSubtitle;
    private String mBody;
    private Number mBadge;
    private HashMap<String, Object> mUserInfo;

    public UNNotificationContent() {
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public String getBody() {
        return mBody;
    }

    public void setBadge(Number badge) {
        mBadge = badge;
    }

    /**
     * The map is kept as passed, not copied, so later changes by the caller show through
     * getUserInfo.
     */
    public void setUserInfo(HashMap<String, Object> userInfo) {
        mUserInfo = userInfo;
    }

    public HashMap<String, Object> getUserInfo() {
        return mUserInfo;
    }
}
