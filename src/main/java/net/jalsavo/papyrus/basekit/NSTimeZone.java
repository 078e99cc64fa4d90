/*
 * Wraps java.util.TimeZone, offering a shared local-zone instance built from the default zone,
 * plus a fresh wrapper for each zone looked up by ID.
 */
package net.jalsavo.papyrus.basekit;

import java.util.TimeZone;

public class NSTimeZone {
    private static NSTimeZone sLocalTimeZone;
    private static DispatchOnce sLocalTimeZoneOnce = new DispatchOnce();

    private TimeZone mTimeZone;

    private NSTimeZone(TimeZone timeZone) {
        mTimeZone = timeZone;
    }

    public TimeZone getTimeZone() {
        return mTimeZone;
    }

    public static NSTimeZone getLocalTimeZone() {
        // sLocalTimeZone is assigned only inside the block handed to sLocalTimeZoneOnce, so the
        // method returns whatever that block last stored.
        sLocalTimeZoneOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object arguments) {
                sLocalTimeZone = new NSTimeZone(TimeZone.getDefault());
            }
        });
        return sLocalTimeZone;
    }

    public static NSTimeZone getTimeZoneWithAbbreviation(String zoneID) {
        TimeZone timeZone = TimeZone.getTimeZone(zoneID);
        // An unrecognised ID still yields a wrapper, around GMT, because TimeZone.getTimeZone
        // falls back to GMT rather than returning null.
        if (timeZone != null) {
            return new NSTimeZone(timeZone);
        }
        return null;
    }
}
