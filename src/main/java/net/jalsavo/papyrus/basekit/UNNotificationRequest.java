/*
 * Bundles an identifier, content and optional trigger into a request that cannot change after it
 * is built. The private constructor means createRequestWithIdentifier is the only way to make one.
 */
package net.jalsavo.papyrus.basekit;

/**
 * A notification to deliver: its identifier, content and trigger (null to deliver at once).
 */
public class UNNotificationRequest {

    /**
     * Nothing is checked on the way in, so a null identifier or null content is kept as given.
     */
    private final String mIdentifier;
    private final UNNotificationContent mContent;
    private final UNNotificationTrigger mTrigger;

    private UNNotificationRequest(String identifier, UNNotificationContent content, UNNotificationTrigger trigger) {
        mIdentifier = identifier;
        mContent = content;
        mTrigger = trigger;
    }

    public static UNNotificationRequest createRequestWithIdentifier(String identifier, UNNotificationContent content, UNNotificationTrigger trigger) {
        return new UNNotificationRequest(identifier, content, trigger);
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public UNNotificationContent getContent() {
        return mContent;
    }

    public UNNotificationTrigger getTrigger() {
        return mTrigger;
    }
}
