package net.jalsavo.papyrus.basekit;

import java.util.HashMap;

/**
 * What NSNotificationCenter hands to an observer: the name, the object that posted it (may be
 * null) and the user info.
 */
public class NSNotification {

    private final String mName;
    private final Object mObject;
    private final HashMap<String, Object> mUserInfo;

    public NSNotification(String name, Object object, HashMap<String, Object> userInfo) {
        mName = name;
        mObject = object;
        mUserInfo = userInfo;
    }

    public String getName() {
        return mName;
    }

    public Object getObject() {
        return mObject;
    }

    public HashMap<String, Object> getUserInfo() {
        return mUserInfo;
    }
}
