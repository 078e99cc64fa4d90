/*
 * Builds a PUT request to "tracks" whose "tracks" value is a list of maps, one per TrackRecord in
 * input order, with fields renamed to snake_case keys.
 */
package net.jalsavo.papyrus.tracker;

import java.util.ArrayList;
import java.util.HashMap;

public class TrackListRegisterRequest extends TrackerDataRequest {

    public ArrayList<TrackRecord> mTracks;

    public TrackListRegisterRequest(ArrayList<TrackRecord> tracks) {
        mTracks = tracks;

        ArrayList<HashMap<String, Object>> trackList = new ArrayList<HashMap<String, Object>>();

        // Every record must have a date set, because getDate().getTime() is called
        // unconditionally; an empty list yields an empty "tracks" value.
        for (TrackRecord track : mTracks) {
            HashMap<String, Object> data = new HashMap<String, Object>();

            data.put("user_id", track.getUser());
            data.put("item_id", track.getItem());
            data.put("product_id", track.getProduct());
            data.put("points_id", track.getPoints());
            // Milliseconds are turned into whole seconds by integer division, so 1500 ms becomes 1
            // and sub-second precision is dropped.
            data.put("read_at", track.getDate().getTime() / 1000);
            data.put("duration", track.getDuration());
            data.put("location", track.getLocation());
            data.put("volume", track.getVolume());

            trackList.add(data);
        }

        setValueForKey("tracks", trackList);
    }

    public ArrayList<TrackRecord> getTracks() {
        return mTracks;
    }

    /* override */

    @Override
    public String getHttpMethod() {
        return "PUT";
    }

    @Override
    public String getPathForURL() {
        return "tracks";
    }
}
