package net.jalsavo.papyrus.basekit;

import java.util.Date;

//
// A simple time profile class for measuring how long a task
// takes to complete.  Uses similar semantics to a stop-watch.
//

public class BKTimeProfile {
    private Date mBeginTime;

    public BKTimeProfile()
    {
        mBeginTime = new Date();
    }

    //
    // Returns the amount of time elapsed since this object
    // was allocated (or last reset), in milliseconds.
    //
    public long getDuration()
    {
        return NSDate.getTimeIntervalSinceNow(mBeginTime);
    }

    public void reset()
    {
        mBeginTime = new Date();
    }

    public String getStats()
    {
        // Formats the elapsed time, e.g. "42 ms".
        return String.format("%d ms", getDuration());
    }
}
