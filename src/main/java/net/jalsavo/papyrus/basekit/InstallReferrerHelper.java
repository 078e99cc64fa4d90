/*
 * Queries the Play install referrer service asynchronously. The referrer string, or null on any
 * failure, goes to the handler, and the connection is closed after each reported outcome.
 */
package net.jalsavo.papyrus.basekit;

import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class InstallReferrerHelper {

    /**
     * Returns at once; the result arrives only through the handler from the listener callback.
     */
    public static void getInstallReferrer(RunBlock handler) {
        InstallReferrerClient referrerClient;
        referrerClient = InstallReferrerClient.newBuilder(BaseKit.getApplication()).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        try {
                            // On OK the referrer is fetched and passed on. A RemoteException from
                            // the service reports null instead, and both paths end the connection.
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            String referrerUrl = response.getInstallReferrer();
                            handler.run(referrerUrl);
                            referrerClient.endConnection();
                        } catch (RemoteException e) {
                            handler.run(/*error=*/null);
                            referrerClient.endConnection();
                        }
                        break;
                    // Any other response code, such as FEATURE_NOT_SUPPORTED or
                    // SERVICE_UNAVAILABLE, reports null.
                    default:
                        handler.run(/*error=*/null);
                        referrerClient.endConnection();
                        break;
                }
            }

            // A disconnect does nothing here, so the handler is not called for it.
            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }
}
