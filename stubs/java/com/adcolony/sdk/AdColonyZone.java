// Stand-in for AdColony's zone (com.adcolony.sdk), which no registry here serves: the zone named in
// an unfilled request.
package com.adcolony.sdk;

public final class AdColonyZone {
    private final String mZoneId;

    AdColonyZone(String zoneId) {
        mZoneId = zoneId;
    }
}
