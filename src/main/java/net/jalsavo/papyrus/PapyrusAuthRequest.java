/*
 * Holds an authorization request and a handler, and passes an opened URL to the handler only when
 * the request recognizes it as its redirect URL.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.AuthRequest;

public class PapyrusAuthRequest {

    protected AuthRequest mRequest;
    protected RunBlock mHandler;

    public PapyrusAuthRequest(AuthRequest request, RunBlock handler) {
        mRequest = request;
        mHandler = handler;
    }

    public boolean handleOpenURL(Uri url) {
        // Any other URL returns false without calling the handler.
        if (mRequest.isRedirectURL(url)) {
            mHandler.run(url);
            return true;
        }
        return false;
    }
}
