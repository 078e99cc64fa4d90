/*
 * GET request for one user's stats over a period. The range is sent as location and length query
 * parameters, and the parsed JSON reply is read through the inherited data accessors.
 */
package net.jalsavo.papyrus.tracker;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.RunBlock;

public class UserStatsListRequest extends TrackerDataRequest {
    private NSRange mRange;
    private RunBlock mHandler;
    private String mPeriod;
    public ArrayList<TrackRecord> mTracks;

    /**
     * range must be non-null because its fields are read here. For example, period "week" with
     * range location 0 and length 20 sends period=week, location=0 and length=20, plus app_id once
     * it is set.
     */
    public UserStatsListRequest(String period, NSRange range, RunBlock handler) {
        mPeriod = period;
        mRange = range;
        mHandler = handler;
        this.setValueForKey("period", period);
        this.setValueForKey("location", String.valueOf(mRange.location));
        this.setValueForKey("length", String.valueOf(mRange.length));
    }

    public String getPeriod() { return mPeriod; }
    public RunBlock getHandler() { return mHandler; }

    @Override
    public String getPathForURL() {
        return String.format("stats/users/%s", this.getUserID());
    }

    public ArrayList<TrackRecord> getTracks() {
        return mTracks;
    }

    @Override
    public String getHttpMethod() { return "GET"; }
}
