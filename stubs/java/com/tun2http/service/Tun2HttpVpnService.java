// Stand-in for tun2http's Tun2HttpVpnService (com.tun2http.service), which no registry serves. A
// plain VpnService: it opens no tunnel and relays nothing. Subclasses name the packages that the
// tunnel would be limited to (null: every app).
package com.tun2http.service;

import android.net.VpnService;

import java.util.ArrayList;

public class Tun2HttpVpnService extends VpnService {

    protected ArrayList<String> getAllowedApplications() {
        return null;
    }
}
