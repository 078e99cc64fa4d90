/*
 * Limits the inherited Tun2HttpVpnService tunnel to this app's own package.
 */
package net.jalsavo.papyrus.basekit;

import com.tun2http.service.Tun2HttpVpnService;

import java.util.ArrayList;

public class BKVpnService extends Tun2HttpVpnService {

    @Override
    protected ArrayList<String> getAllowedApplications() {
        return NSArray.getArrayWithObjects(BaseKit.getPackageName());
    }

}
