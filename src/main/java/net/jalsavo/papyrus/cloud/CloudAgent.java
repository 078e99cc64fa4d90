/*
 * Runs requests against a cloud service on background workers and turns each reply into one call
 * on a delegate. Each public request method builds a request object, stamps it with the delegate's
 * session and settings plus this agent's identifier, and hands it to sendRequest. sendRequest
 * starts an NSURLConnection on a worker thread's run loop and records it in the shared mRequests
 * map. The connection and stream callbacks find the request through that map, feed it data, and
 * report through didFinishToRequest or didFailToRequestWithError, which dispatch on the request's
 * type. File requests write into a temporary file and move it into place when the transfer ends; a
 * finished or failed request loses its map entry and has its run loop stopped.
 */
package net.jalsavo.papyrus.cloud;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusGroupMark;
import net.jalsavo.papyrus.PapyrusHighlight;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObjectMark;
import net.jalsavo.papyrus.PapyrusReadingMark;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.PapyrusSectionMark;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.FileHandle;
import net.jalsavo.papyrus.basekit.HttpStream;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSInputStream;
import net.jalsavo.papyrus.basekit.NSOperationQueue;
import net.jalsavo.papyrus.basekit.NSRunLoop;
import net.jalsavo.papyrus.basekit.NSStream;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.NSURLConnection;
import net.jalsavo.papyrus.basekit.NSURLResponse;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.store.PurchaseInfo;

/**
 * One instance acts as delegate for every connection and stream it creates, so all in-flight
 * requests report to the same callbacks and are told apart only by the mRequests lookup on the
 * sender object.
 */
public class CloudAgent implements NSURLConnection.Delegate, NSStream.Delegate {

    /*
     * Callback
     */

    public static interface Delegate {
        /**
         * Success and failure callbacks come in pairs, one pair per request kind. The connection
         * is scheduled on the worker thread's run loop, so these methods are reached from the code
         * running on that loop rather than from the thread that issued the request.
         */
        void cloudAgentDidRegisterViaChannel(CloudAgent sender, String channel, HashMap<String, Object> dataDict);
        void cloudAgentDidFailToRegisterViaChannelWithError(CloudAgent sender, String channel, int errorCode);
        void cloudAgentDidLoginViaChannel(CloudAgent sender, String channel, CloudSession session);
        void cloudAgentDidFailToLoginViaChannelWithError(CloudAgent sender, String channel, int errorCode);
        void cloudAgentDidVerifyUserForChannel(CloudAgent sender, String channel, HashMap<String, Object> infoDict);
        void cloudAgentDidFailToVerifyUserForChannelWithError(CloudAgent sender, String channel, int errorCode);
        void cloudAgentDidRequestToActivate(CloudAgent sender);
        void cloudAgentDidFailToRequestToActivateWithError(CloudAgent sender, int errorCode);
        void cloudAgentDidResetPasswordForEmail(CloudAgent sender, String email);
        void cloudAgentDidFailToResetPasswordForEmailWithError(CloudAgent sender, String channel, int errorCode);
        /**
         * The list holds one device per entry of the response's "devices" array, in response
         * order; a device without "login_at" or "updated_at" gets the epoch date for that value.
         */
        void cloudAgentDidInquireDeviceList(CloudAgent sender, ArrayList<CloudDevice> deviceList);
        void cloudAgentDidFailToInquireDeviceListWithError(CloudAgent sender, int errorCode);
        void cloudAgentDidRegisterDevice(CloudAgent sender, CloudDevice device);
        void cloudAgentDidFailToRegisterDeviceWithError(CloudAgent sender, CloudDevice device, int errorCode);
        void cloudAgentDidUnregisterDevice(CloudAgent sender, CloudDevice device);
        void cloudAgentDidFailToUnregisterDeviceWithError(CloudAgent sender, CloudDevice device, int errorCode);
        /**
         * The status argument is the same value that was just stored on the device from the
         * response's "status" field.
         */
        void cloudAgentDidInquireDevice(CloudAgent sender, CloudDevice device, String status);
        void cloudAgentDidFailToInquireDeviceWithError(CloudAgent sender, CloudDevice device, int errorCode);
        void cloudAgentDidInquireAppList(CloudAgent sender, ArrayList<String> appList);
        void cloudAgentDidFailToInquireAppListWithError(CloudAgent sender, int errorCode);
        void cloudAgentDidInquireAppList(CloudAgent sender, ArrayList<String> appList, String appID);
        void cloudAgentDidFailToInquireAppListWithError(CloudAgent sender, String appID, int errorCode);
        /**
         * Receives the server's "item_list_version" as an int, for requests whose filter is null.
         */
        void cloudAgentDidInquireItemList(CloudAgent sender, ArrayList<CloudItem> itemList, int versionNumber);
        void cloudAgentDidFailToInquireItemListWithError(CloudAgent sender, int errorCode);
        void cloudAgentDidInquireItemList(CloudAgent sender, ArrayList<CloudItem> itemList, String filter);
        /**
         * Failure counterpart used only when the request carries a non-null filter; unfiltered
         * failures go to the overload without a filter argument.
         */
        void cloudAgentDidFailToInquireItemListWithError(CloudAgent sender, String filter, int errorCode);
        /**
         * The item is the one passed to inquirePurchaseInfoForItem; the purchase info always has
         * "cloud" as its fourth constructor argument.
         */
        void cloudAgentDidInquirePurchaseInfoForItem(CloudAgent sender, PurchaseInfo purchaseInfo, String productIdentifier, CloudItem item);
        void cloudAgentDidFailToInquirePurchaseInfoForItemWithError(CloudAgent sender, CloudItem item, int errorCode);
        /**
         * The errors map has one entry per key of the response's "errors" dictionary, holding that
         * entry's int value; it is empty, not null, when the response has no "errors" dictionary.
         */
        void cloudAgentDidRegisterPurchaseList(CloudAgent sender, HashMap<String, PurchaseInfo> purchaseList, HashMap<String, Integer> errors);
        void cloudAgentDidFailToRegisterPurchaseListWithError(CloudAgent sender, HashMap<String, PurchaseInfo> purchaseList, int errorCode);
        /**
         * location and volume default to 0 when the response omits them; item and episode are
         * echoed from the request.
         */
        void cloudAgentDidInquireRecentLocationForItem(CloudAgent sender, long location, long volume, Date updatedAt, CloudItem item, String episode);
        void cloudAgentDidFailToInquireRecentLocationForItemWithError(CloudAgent sender, CloudItem item, String episode, int errorCode);
        /**
         * location and volume here are the values that were sent, not values from the response;
         * only updatedAt comes from the reply.
         */
        void cloudAgentDidSaveRecentLocationForItem(CloudAgent sender, long location, long volume, Date updatedAt, CloudItem item, String episode);
        void cloudAgentDidFailToSaveRecentLocationForItemWithError(CloudAgent sender, CloudItem item, String episode, int errorCode);
        void cloudAgentDidInquireReviewForItem(CloudAgent sender, PapyrusReview review, CloudItem item);
        void cloudAgentDidFailToInquireReviewForItemWithError(CloudAgent sender, CloudItem item, int errorCode);
        void cloudAgentDidSaveReviewForItem(CloudAgent sender, PapyrusReview review, CloudItem item);
        void cloudAgentDidFailToSaveReviewForItemWithError(CloudAgent sender, CloudItem item, int errorCode);
        /**
         * Marks are rebuilt from the response, each tagged with source "cloud", and versionNumber
         * is the response's "mark_list_version".
         */
        void cloudAgentDidInquireMarksForItem(CloudAgent sender, ArrayList<PapyrusMark> markList, CloudItem item, int versionNumber);
        void cloudAgentDidFailToInquireMarksForItemWithError(CloudAgent sender, CloudItem item, int errorCode);
        void cloudAgentDidSaveMarksForItem(CloudAgent sender, ArrayList<PapyrusMark> markList, CloudItem item, int versionNumber);
        void cloudAgentDidFailToSaveMarksForItemWithError(CloudAgent sender, CloudItem item, int errorCode);
        /**
         * Steps are keyed by their identifier, so two response entries with the same identifier
         * leave only the later one in the map.
         */
        void cloudAgentDidInquireReadingStepsForItem(CloudAgent sender, HashMap<String, PapyrusReadingStep> stepList, CloudItem item, int versionNumber);
        void cloudAgentDidFailToInquireReadingStepsForItemWithError(CloudAgent sender, CloudItem item, int errorCode);
        void cloudAgentDidSaveReadingStepsForItem(CloudAgent sender, HashMap<String, PapyrusReadingStep> stepList, CloudItem item, int versionNumber);
        /**
         * Unlike most failure callbacks, this one hands back the steps that failed to save so the
         * caller can keep them.
         */
        void cloudAgentDidFailToSaveReadingStepsForItemWithError(CloudAgent sender, HashMap<String, PapyrusReadingStep> stepList, CloudItem item, int errorCode);
        void cloudAgentDidRecordActionForItem(CloudAgent sender, String type, CloudItem item);
        void cloudAgentDidFailToRecordActionForItemWithError(CloudAgent sender, String type, CloudItem item, int errorCode);
        void cloudAgentDidInquireUserInfo(CloudAgent sender, UserInfo userInfo);
        void cloudAgentDidFailToInquireUserInfoWithError(CloudAgent sender, int errorCode);
        void cloudAgentDidSaveUserInfo(CloudAgent sender, UserInfo userInfo);
        void cloudAgentDidFailToSaveUserInfoWithError(CloudAgent sender, UserInfo userInfo, int errorCode);

        /**
         * The image is loaded from the final cache path only after the temporary download file has
         * been moved there.
         */
        void cloudAgentDidInquireProfileImage(CloudAgent sender, UIImage profileImage);
        void cloudAgentDidFailToInquireProfileImageWithError(CloudAgent sender, int errorCode);
        void cloudAgentDidSaveProfileImage(CloudAgent sender, UIImage profileImage);
        void cloudAgentDidFailToSaveProfileImageWithError(CloudAgent sender, UIImage profileImage, int errorCode);
        void cloudAgentDidInquireUserDataForIdentifier(CloudAgent sender, HashMap<String, Object> dataDict, String identifier);
        void cloudAgentDidFailToInquireUserDataForIdentifierWithError(CloudAgent sender, String identifier, int errorCode);
        void cloudAgentDidSaveUserDataForIdentifier(CloudAgent sender, HashMap<String, Object> dataDict, String identifier);
        void cloudAgentDidFailToSaveUserDataForIdentifierWithError(CloudAgent sender, HashMap<String, Object> dataDict, String identifier, int errorCode);
        void cloudAgentDidSendInquiry(CloudAgent sender, UserInquiry inquiry);
        void cloudAgentDidFailToSendInquiryWithError(CloudAgent sender, UserInquiry inquiry, int errorCode);

        /**
         * Consulted each time a request is built; whatever it returns replaces mAppSettings for
         * that request, even null.
         */
        AppSettings getSettingsForCloudAgent(CloudAgent sender);
        /**
         * Consulted each time a request is built, except for register, login and password reset
         * requests, which carry no session.
         */
        CloudSession getSessionForCloudAgent(CloudAgent sender);
    }

    /**
     * Sent as the app ID on every request and used to look up the main settings in the
     * constructor.
     */
    private String mIdentifier;
    /**
     * Fallback settings used only while no delegate is set; handed back in release.
     */
    protected AppSettings mAppSettings;
    /**
     * With no delegate set, every result is dropped silently, because each callback site checks
     * for null first.
     */
    private Delegate mDelegate;

    /**
     * Each request runs as one operation that stays on its worker until the request's run loop is
     * stopped.
     */
    protected NSOperationQueue mOperationQueue;
    /**
     * Maps each live NSURLConnection or NSStream to its request. A remote file transfer moves from
     * a connection key to a stream key halfway through. Every read and write is synchronized on
     * the map itself, because callbacks, cancellation and new requests touch it from different
     * threads.
     */
    protected HashMap<Object, CloudRequest> mRequests;

    public CloudAgent(String identifier) {
        mIdentifier = identifier;

        // Settings are fetched once here and must be returned through release when the agent is no
        // longer needed.
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier, null);

        mRequests = new HashMap<Object, CloudRequest>();

        mOperationQueue = new NSOperationQueue();
        // At most four requests run at once; further ones wait in the queue until a worker's run
        // loop is stopped.
        mOperationQueue.setMaxConcurrentOperationCount(4);
    }

    /*
     * Identifier
     */

    public String getIdentifier() {
        return mIdentifier;
    }

    /*
     * Delegate
     */

    public void setDelegate(Delegate delegate) {
        // The delegate is read when requests are built and again when results arrive, so replacing
        // it while requests are in flight redirects their results to the new delegate.
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /*
     * Request
     */

    public void registerViaChannel(String channel, HashMap<String, Object> dataDict) {
        CloudRegisterRequest request = new CloudRegisterRequest(channel, dataDict);
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * Login carries no session; on success a new CloudSession is built from the reply and handed
     * to the delegate.
     */
    public void loginViaChannel(String channel, HashMap<String, Object> dataDict) {
        CloudLoginRequest request = new CloudLoginRequest(channel, dataDict);
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * Verification is the only channel request that carries the current session.
     */
    public void verifyUserForChannel(String channel, HashMap<String, Object> dataDict) {
        CloudVerifyRequest request = new CloudVerifyRequest(channel, dataDict);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * The request has no arguments; the session alone identifies whom to activate.
     */
    public void requestToActivate() {
        CloudActivateRequest request = new CloudActivateRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * Sent without a session; on success the delegate receives the email kept in the request.
     */
    public void resetPasswordForEmail(String email) {
        CloudPasswordResetRequest request = new CloudPasswordResetRequest(email);
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * The version number is passed on to the request unchanged.
     */
    public void inquireDeviceListWithVersion(int versionNumber) {
        CloudDeviceListRequest request = new CloudDeviceListRequest(versionNumber);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * On success or failure the delegate receives the device object that was passed in.
     */
    public void registerDevice(CloudDevice device) {
        CloudDeviceRegisterRequest request = new CloudDeviceRegisterRequest(device);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * On success or failure the delegate receives the device object that was passed in.
     */
    public void unregisterDevice(CloudDevice device) {
        CloudDeviceUnregisterRequest request = new CloudDeviceUnregisterRequest(device);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * On success the delegate receives a new CloudDevice built from the reply, not the device
     * passed in; the passed device is only echoed on failure.
     */
    public void inquireDevice(CloudDevice device) {
        CloudDeviceInquireRequest request = new CloudDeviceInquireRequest(device);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * On success the delegate receives this same purchase list together with per-key error codes
     * from the reply.
     */
    public void registerPurchaseList(HashMap<String, PurchaseInfo> purchaseList) {
        CloudPurchaseListRegisterRequest request = new CloudPurchaseListRegisterRequest(purchaseList);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * The reply's "product_id" and "purchase_info" fields become the callback's product identifier
     * and PurchaseInfo.
     */
    public void inquirePurchaseInfoForItem(CloudItem item) {
        CloudPurchaseRequest request = new CloudPurchaseRequest(item);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * On success each element of the reply's data array is cast to String; a non-string element
     * would throw ClassCastException.
     */
    public void inquireAppList() {
        CloudAppListRequest request = new CloudAppListRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * Uses the version constructor; didFinishToRequest treats the request as unfiltered whenever
     * getFilter() returns null and then reports the reply's "item_list_version".
     */
    public void inquireItemListWithVersion(int versionNumber, boolean readItemList) {
        CloudItemListRequest request = new CloudItemListRequest(versionNumber, readItemList);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * Results go to the filter-taking callbacks as long as getFilter() on the built request is
     * non-null.
     */
    public void inquireItemListWithFilter(String filter) {
        CloudItemListRequest request = new CloudItemListRequest(filter);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * The episode string is kept on the request and echoed to both the success and failure
     * callbacks.
     */
    public void inquireRecentLocationForItem(CloudItem item, String episode) {
        CloudLocationRequest request = new CloudLocationRequest(item, episode);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * The constructor takes the item and episode before location and volume, the reverse of this
     * method's order; mixing them up would swap the saved values.
     */
    public void saveRecentLocationForItem(long location, long volume, CloudItem item, String episode) {
        CloudLocationRegisterRequest request = new CloudLocationRegisterRequest(item, episode, location, volume);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * A reply without "review" produces a review with empty text rather than null text.
     */
    public void inquireReviewForItem(CloudItem item) {
        CloudReviewRequest request = new CloudReviewRequest(item);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * On success the review held by the request gets source "cloud" before it is reported.
     */
    public void saveReviewForItem(PapyrusReview review, CloudItem item) {
        CloudReviewRegisterRequest request = new CloudReviewRegisterRequest(item, review);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * The version number is sent with the request; the callback receives the version from the
     * reply, not this one.
     */
    public void inquireMarksForItem(CloudItem item, int versionNumber) {
        CloudMarkListRequest request = new CloudMarkListRequest(item, versionNumber);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * On success every mark in the request's list is set to source "cloud", and the version
     * reported is the reply's "mark_list_version".
     */
    public void saveMarksForItem(ArrayList<PapyrusMark> markList, CloudItem item, int versionNumber) {
        CloudMarkListRegisterRequest request = new CloudMarkListRegisterRequest(item, markList, versionNumber);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * The version reported back comes from the reply's "step_list_version" field.
     */
    public void inquireReadingStepsForItem(CloudItem item, int versionNumber) {
        CloudStepListRequest request = new CloudStepListRequest(item, versionNumber);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * On success the request's own steps are reported with the reply's "step_list_version".
     */
    public void saveReadingStepsForItem(HashMap<String, PapyrusReadingStep> stepList, CloudItem item, int versionNumber) {
        CloudStepListRegisterRequest request = new CloudStepListRegisterRequest(item, stepList, versionNumber);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * The type string is stored as the request's action and comes back through getAction in both
     * callbacks.
     */
    public void recordActionForItem(String type, CloudItem item) {
        CloudActionRecordRequest request = new CloudActionRecordRequest(item, type);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * Only the reply's "name" and "email" fields are copied into the new UserInfo.
     */
    public void inquireUserInfo() {
        CloudUserInfoRequest request = new CloudUserInfoRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * On success or failure the delegate receives the UserInfo object that was passed in.
     */
    public void saveUserInfo(UserInfo userInfo) {
        CloudUserInfoRegisterRequest request = new CloudUserInfoRegisterRequest(userInfo);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * Downloads into a fixed cache file, so only one profile image is kept and each inquiry
     * overwrites it.
     */
    public void inquireProfileImage() {
        CloudProfileImageRequest request = new CloudProfileImageRequest();
        // The final path is the cache directory joined with "profile.jpg"; the download first
        // lands in the same path with ".tmp" appended.
        String path = String.format("%s/%s", BaseKit.getPathForCacheDirectory(), "profile.jpg");
        String tempPath = path + ".tmp";
        // An existing temp file is kept, not truncated. Its size becomes the received size in
        // connectionDidReceiveResponse, so for example 1000 leftover bytes plus a Content-Length
        // of 4000 give a file size of 5000.
        if (!BKFileManager.fileExistsAtPath(tempPath)) {
            // The temp file is created empty only when missing, so that
            // connectionDidReceiveResponse can open a handle for updating on it.
            BKFileManager.createDirectoryAtPath(NSString.getStringByDeletingLastPathComponent(tempPath), true);
            BKFileManager.createFileAtPath(tempPath, null);
        }
        // Both paths must be set before sendRequest; the response and finish handlers read them on
        // the worker thread.
        request.setPath(path);
        request.setTempPath(tempPath);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * On success or failure the delegate receives the image object that was passed in.
     */
    public void saveProfileImage(UIImage profileImage) {
        CloudProfileImageRegisterRequest request = new CloudProfileImageRegisterRequest(profileImage);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * On success the delegate receives the reply's "data" dictionary and this identifier.
     */
    public void inquireUserDataForIdentifier(String identifier) {
        CloudUserDataRequest request = new CloudUserDataRequest(identifier);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * On success the delegate receives this same dictionary and identifier rather than anything
     * from the reply.
     */
    public void saveUserDataForIdentifier(HashMap<String, Object> dataDict, String identifier) {
        CloudUserDataRegisterRequest request = new CloudUserDataRegisterRequest(identifier, dataDict);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * On success or failure the delegate receives the inquiry object that was passed in.
     */
    public void sendInquiry(UserInquiry inquiry) {
        CloudInquiryRegisterRequest request = new CloudInquiryRegisterRequest(inquiry);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * Cancels in-flight requests for one item without calling the delegate. Requests still waiting
     * in the operation queue have no map entry yet, so they are not found here.
     */
    public void cancelRequestsForItem(CloudItem item) {
        // The whole scan holds the map lock, so no callback can add or remove entries while
        // requests are being torn down.
        synchronized (mRequests) {
            // Iterates over a copy of the keys because removing entries while looping over the
            // live key set would throw ConcurrentModificationException.
            ArrayList<Object> keys = new ArrayList<Object>(mRequests.keySet());
            for (Object key : keys) {
                CloudRequest request = mRequests.get(key);
                // isRelatedToItem decides membership; requests it rejects, including ones for
                // other items, are left running.
                if (!request.isRelatedToItem(item))
                    continue;
                // A key may be a connection or, during a remote file transfer, a stream; each kind
                // is detached from the request's run loop before being cancelled or closed.
                if (key instanceof NSURLConnection) {
                    NSURLConnection connection = (NSURLConnection)key;
                    // Stop transfer if active.
                    connection.unscheduleFromRunLoop(request.getRunLoop());
                    connection.cancel();
                }
                if (key instanceof NSStream) {
                    NSStream stream = (NSStream)key;
                    // Stop transfer if active.
                    stream.removeFromRunLoop(request.getRunLoop());
                    stream.close();
                }
                // Cancelled file transfers close their handle and delete the temp file, so partial
                // data is discarded; failure paths elsewhere leave the temp file in place.
                if (request instanceof CloudFileRequest) {
                    CloudFileRequest fileRequest = (CloudFileRequest)request;
                    if (fileRequest.getFileHandle() != null) {
                        FileHandle.closeFile(fileRequest.getFileHandle());
                    }
                    BKFileManager.removeItemAtPath(fileRequest.getTempPath());
                }
                // Stopping the run loop lets the worker operation that sendRequest started come to
                // an end.
                stopRunLoopForRequest(request);
                mRequests.remove(key);
            }
        }
    }

    /**
     * Queues one operation per request; the request is turned into a URL request on the worker
     * thread, not on the caller's.
     */
    private void sendRequest(final CloudRequest request) {
        Runnable operation = new Runnable() {
            public void run() {
                NSURLConnection connection = new NSURLConnection(request.getURLRequest(), CloudAgent.this, false);
                // The run loop is stored on the request before anything else, because every later
                // stop or unschedule call reads it from there.
                request.setRunLoop(NSRunLoop.getCurrentRunLoop());
                connection.scheduleInRunLoop(request.getRunLoop());
                // Registering and starting under the map lock means cancelRequestsForItem sees the
                // connection only once it has been started.
                synchronized (mRequests) {
                    CloudAgent.this.setRequestForConnection(request, connection);
                    connection.start();
                }
                // Runs this worker's run loop, where the connection (and any stream that follows
                // it) delivers events, until stopRunLoopForRequest stops it.
                NSRunLoop.run();
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Needs the run loop that sendRequest stored, so it may only be called for a request whose
     * operation has begun running.
     */
    private void stopRunLoopForRequest(CloudRequest request) {
        NSRunLoop runLoop = request.getRunLoop();
        runLoop.stop();
    }

    /**
     * Returns null when no delegate is set, so requests built then carry no session.
     */
    private CloudSession getSession() {
        if (mDelegate != null) {
            return mDelegate.getSessionForCloudAgent(this);
        }
        return null;
    }

    /**
     * The delegate's settings take precedence; mAppSettings is used only when there is no delegate
     * at all, not when the delegate returns null.
     */
    private AppSettings getSettings() {
        if (mDelegate != null) {
            return mDelegate.getSettingsForCloudAgent(this);
        }
        return mAppSettings;
    }

    /**
     * Nested synchronization on the map is harmless here because Java monitors are reentrant;
     * sendRequest calls this while already holding the lock.
     */
    private void setRequestForConnection(CloudRequest request, NSURLConnection connection) {
        synchronized (mRequests) {
            mRequests.put(connection, request);
        }
    }

    /**
     * After removal, later events from the same connection find no request and are ignored by the
     * callbacks.
     */
    private void removeRequestForConnection(NSURLConnection connection) {
        synchronized (mRequests) {
            mRequests.remove(connection);
        }
    }

    /**
     * Returns null for a connection that was never registered or has already been removed.
     */
    private CloudRequest getRequestForConnection(NSURLConnection connection) {
        synchronized (mRequests) {
            return mRequests.get(connection);
        }
    }

    private NSURLConnection getConnectionForRequest(CloudRequest request) {
        synchronized (mRequests) {
            Object[] keys = mRequests.keySet().toArray();
            for (Object key : keys) {
                if (key instanceof NSURLConnection) {
                    NSURLConnection connection = (NSURLConnection)key;
                    if (mRequests.get(connection) == request) {
                        return connection;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Used only for remote file transfers, so every stream value in the map is a CloudFileRequest.
     */
    private void setRequestForStream(CloudRequest request, NSStream stream) {
        synchronized (mRequests) {
            mRequests.put(stream, request);
        }
    }

    /**
     * Removing the stream entry is the last bookkeeping step of a finished, failed or ended stream
     * transfer.
     */
    private void removeRequestForStream(NSStream stream) {
        synchronized (mRequests) {
            mRequests.remove(stream);
        }
    }

    /**
     * Returns null once the stream entry has been removed.
     */
    private CloudRequest getRequestForStream(NSStream stream) {
        synchronized (mRequests) {
            return mRequests.get(stream);
        }
    }

    /**
     * Reverse lookup by identity: scans a copy of the keys and returns the first stream whose
     * mapped request is this exact object, or null if none.
     */
    private NSStream getStreamForRequest(CloudRequest request) {
        synchronized (mRequests) {
            Object[] keys = mRequests.keySet().toArray();
            for (Object key : keys) {
                if (key instanceof NSStream) {
                    NSStream stream = (NSStream)key;
                    if (mRequests.get(stream) == request) {
                        return stream;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Turns a completed reply into the matching success callback. Checks run in order and the
     * first matching type returns, so a subclass placed after its parent type would never be
     * reached. Profile image downloads are not handled here; they report through
     * didFinishDownloadForRequest.
     */
    private void didFinishToRequest(CloudRequest request) {
        if (request instanceof CloudRegisterRequest) {
            CloudRegisterRequest cloudRequest = (CloudRegisterRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidRegisterViaChannel(this, cloudRequest.getChannel(), cloudRequest.getCredentials());
            }
            return;
        }
        if (request instanceof CloudLoginRequest) {
            CloudLoginRequest cloudRequest = (CloudLoginRequest)request;
            // The session's channel comes from the request; user ID and session key come from the
            // reply's "user_id" and "session_key".
            CloudSession session = new CloudSession(cloudRequest.getChannel(),
                    NSDictionary.getStringForKey(cloudRequest.getDataDict(), "user_id"),
                    NSDictionary.getStringForKey(cloudRequest.getDataDict(), "session_key"));
            session.setName(NSDictionary.getStringForKey(cloudRequest.getDataDict(), "name"));
            session.setEmail(NSDictionary.getStringForKey(cloudRequest.getDataDict(), "email"));
            session.setExpiredDate(NSDictionary.getDateForKey(cloudRequest.getDataDict(), "session_expired"));
            session.setActivated(NSDictionary.getBoolForKey(cloudRequest.getDataDict(), "activated"));
            session.setDeviceStatus(NSDictionary.getStringForKey(cloudRequest.getDataDict(), "device_status"));
            session.setEmailStatus(NSDictionary.getStringForKey(cloudRequest.getDataDict(), "email_status"));
            session.setExternalID(NSDictionary.getStringForKey(cloudRequest.getDataDict(), "external_id"));
            session.setChannelData(NSDictionary.getDictionaryForKey(cloudRequest.getDataDict(), "channel_data"));
            // Each entry of "linked" adds channel → user_id, e.g. [{channel: "a", user_id: "1"}]
            // gives {"a": "1"}; a repeated channel keeps the last entry, and with no "linked"
            // array the session's linked IDs are left unset.
            ArrayList<HashMap> linked = NSDictionary.getArrayForKey(cloudRequest.getDataDict(), "linked");
            if (linked != null) {
                HashMap<String, Object> linkedIDs = new HashMap<String, Object>();
                for (HashMap dict : linked) {
                    linkedIDs.put(NSDictionary.getStringForKey(dict, "channel"), NSDictionary.getStringForKey(dict, "user_id"));
                }
                session.setLinkedIDs(linkedIDs);
            }
            if (mDelegate != null) {
                mDelegate.cloudAgentDidLoginViaChannel(this, cloudRequest.getChannel(), session);
            }
            return;
        }
        if (request instanceof CloudVerifyRequest) {
            CloudVerifyRequest cloudRequest = (CloudVerifyRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidVerifyUserForChannel(this, cloudRequest.getChannel(), cloudRequest.getCredentials());
            }
            return;
        }
        if (request instanceof CloudActivateRequest) {
            if (mDelegate != null) {
                mDelegate.cloudAgentDidRequestToActivate(this);
            }
            return;
        }
        if (request instanceof CloudPasswordResetRequest) {
            CloudPasswordResetRequest cloudRequest = (CloudPasswordResetRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidResetPasswordForEmail(this, cloudRequest.getEmail());
            }
            return;
        }
        if (request instanceof CloudDeviceListRequest) {
            CloudDeviceListRequest cloudRequest = (CloudDeviceListRequest) request;
            ArrayList<CloudDevice> deviceList = new ArrayList<CloudDevice>();
            // Each device entry is read with the same field names used by the single-device
            // inquiry below; missing dates become the epoch rather than null.
            ArrayList<HashMap> deviceArray = NSDictionary.getSafeArrayForKey(cloudRequest.getDataDict(), "devices");
            for (HashMap deviceDict : deviceArray) {
                CloudDevice device = new CloudDevice(NSDictionary.getStringForKey(deviceDict, "device_id"));
                device.setName(NSDictionary.getStringForKey(deviceDict, "device_name"));
                device.setType(NSDictionary.getStringForKey(deviceDict, "device_type"));
                device.setStatus(NSDictionary.getStringForKey(deviceDict, "status"));
                device.setOSVersion(NSDictionary.getStringForKey(deviceDict, "os_version"));
                device.setLastLoginDate(NSDictionary.getDateForKey(deviceDict, "login_at", new Date(0)));
                device.setLastSyncDate(NSDictionary.getDateForKey(deviceDict, "updated_at", new Date(0)));
                deviceList.add(device);
            }
            if (mDelegate != null) {
                mDelegate.cloudAgentDidInquireDeviceList(this, deviceList);
            }
            return;
        }
        if (request instanceof CloudDeviceRegisterRequest) {
            CloudDeviceRegisterRequest cloudRequest = (CloudDeviceRegisterRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidRegisterDevice(this, cloudRequest.getDevice());
            }
            return;
        }
        if (request instanceof CloudDeviceUnregisterRequest) {
            CloudDeviceUnregisterRequest cloudRequest = (CloudDeviceUnregisterRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidUnregisterDevice(this, cloudRequest.getDevice());
            }
            return;
        }
        if (request instanceof CloudDeviceInquireRequest) {
            CloudDeviceInquireRequest cloudRequest = (CloudDeviceInquireRequest) request;
            // The reply's top level is the device record itself, not a list.
            CloudDevice device = new CloudDevice(NSDictionary.getStringForKey(cloudRequest.getDataDict(), "device_id"));
            device.setName(NSDictionary.getStringForKey(cloudRequest.getDataDict(), "device_name"));
            device.setType(NSDictionary.getStringForKey(cloudRequest.getDataDict(), "device_type"));
            device.setStatus(NSDictionary.getStringForKey(cloudRequest.getDataDict(), "status"));
            device.setOSVersion(NSDictionary.getStringForKey(cloudRequest.getDataDict(), "os_version"));
            device.setLastLoginDate(NSDictionary.getDateForKey(cloudRequest.getDataDict(), "login_at", new Date(0)));
            device.setLastSyncDate(NSDictionary.getDateForKey(cloudRequest.getDataDict(), "updated_at", new Date(0)));
            if (mDelegate != null) {
                mDelegate.cloudAgentDidInquireDevice(this, device, device.getStatus());
            }
            return;
        }
        if (request instanceof CloudAppListRequest) {
            CloudAppListRequest cloudRequest = (CloudAppListRequest) request;
            ArrayList<String> appList = new ArrayList<String>();
            // NSArray.safeArray wraps the data array before iteration; each element becomes one
            // app ID in order.
            for (Object appObj : NSArray.safeArray(cloudRequest.getDataArray())) {
                String appID = (String)appObj;
                appList.add(appID);
            }
            if (mDelegate != null) {
                mDelegate.cloudAgentDidInquireAppList(this, appList);
            }
            return;
        }
        if (request instanceof CloudItemListRequest) {
            CloudItemListRequest cloudRequest = (CloudItemListRequest) request;
            // Items are built only from "items" entries; fields other than ID, title, product and
            // expiry date are ignored.
            ArrayList<HashMap<?, ?>> itemDicts = NSDictionary.getSafeArrayForKey(cloudRequest.getDataDict(), "items");
            Number itemListVersion = NSDictionary.getNumberForKey(cloudRequest.getDataDict(), "item_list_version");
            // Sized to the number of item entries so the list is allocated once.
            ArrayList<CloudItem> itemList = new ArrayList<CloudItem>(itemDicts.size());
            for (HashMap<?, ?> itemDict : itemDicts) {
                CloudItem item = new CloudItem(NSDictionary.getStringForKey(itemDict, "item_id"));
                item.setTitle(NSDictionary.getStringForKey(itemDict, "title"));
                item.setProduct(NSDictionary.getStringForKey(itemDict, "product_id"));
                item.setExpiredDate(NSDictionary.getDateForKey(itemDict, "expired_at"));
                itemList.add(item);
            }
            // A filtered request reports through the overload that takes the filter string in its
            // filter parameter, and the list version is not used. An unfiltered request reports the
            // version instead.
            if (cloudRequest.getFilter() == null) {
                if (mDelegate != null) {
                    mDelegate.cloudAgentDidInquireItemList(this, itemList, itemListVersion.intValue());
                }
            }
            else {
                if (mDelegate != null) {
                    mDelegate.cloudAgentDidInquireItemList(this, itemList, cloudRequest.getFilter());
                }
            }
            return;
        }
        if (request instanceof CloudPurchaseListRegisterRequest) {
            CloudPurchaseListRegisterRequest cloudRequest = (CloudPurchaseListRegisterRequest) request;
            // Without an "errors" dictionary the reported map is empty, which the delegate can
            // read as full success.
            HashMap<?, ?> errorDict = NSDictionary.getDictionaryForKey(cloudRequest.getDataDict(), "errors");
            HashMap<String, Integer> errors = new HashMap<String, Integer>();
            if (errorDict != null) {
                Set<?> keySet = errorDict.keySet();
                for (Object key : keySet) {
                    // Each error value is read as a number and narrowed to int; keys are cast to
                    // String.
                    errors.put((String)key, NSDictionary.getNumberForKey(errorDict, (String)key).intValue());
                }
            }
            if (mDelegate != null) {
                mDelegate.cloudAgentDidRegisterPurchaseList(this, cloudRequest.getPurchaseList(), errors);
            }
            return;
        }
        if (request instanceof CloudPurchaseRequest) {
            CloudPurchaseRequest cloudRequest = (CloudPurchaseRequest) request;
            String productID = NSDictionary.getStringForKey(cloudRequest.getDataDict(), "product_id");
            HashMap<?, ?> purchaseInfoDict = NSDictionary.getDictionaryForKey(cloudRequest.getDataDict(), "purchase_info");
            String receipt = NSDictionary.getStringForKey(purchaseInfoDict, "receipt");
            String type = NSDictionary.getStringForKey(purchaseInfoDict, "type");
            String store = NSDictionary.getStringForKey(purchaseInfoDict, "store");
            // The purchase info is built from the nested "purchase_info" dictionary's receipt,
            // type and store, plus the fixed string "cloud".
            PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, store, "cloud");
            purchaseInfo.setPurchaseDate(NSDictionary.getDateForKey(purchaseInfoDict, "created_at"));
            purchaseInfo.setExpiredDate(NSDictionary.getDateForKey(purchaseInfoDict, "expired_at"));
            if (mDelegate != null) {
                // The product ID from the response is passed in the delegate's productIdentifier parameter.
                mDelegate.cloudAgentDidInquirePurchaseInfoForItem(this, purchaseInfo, productID, cloudRequest.getItem());
            }
            return;
        }
        if (request instanceof CloudLocationRequest) {
            CloudLocationRequest cloudRequest = (CloudLocationRequest) request;
            // A reply without "location" or "volume" reports 0 for that value.
            Number location = NSDictionary.getNumberForKey(cloudRequest.getDataDict(), "location", 0);
            Number volume = NSDictionary.getNumberForKey(cloudRequest.getDataDict(), "volume", 0);
            Date updatedAt = NSDictionary.getDateForKey(cloudRequest.getDataDict(), "updated_at");
            if (mDelegate != null) {
                mDelegate.cloudAgentDidInquireRecentLocationForItem(this, location.longValue(), volume.longValue(), updatedAt, cloudRequest.getItem(), cloudRequest.getEpisode());
            }
            return;
        }
        if (request instanceof CloudReviewRequest) {
            CloudReviewRequest cloudRequest = (CloudReviewRequest) request;
            // A fresh review is built from the reply's "review" text only, tagged with source
            // "cloud".
            PapyrusReview review = new PapyrusReview();
            review.setText(NSDictionary.getStringForKey(cloudRequest.getDataDict(), "review", ""));
            review.setSource("cloud");
            if (mDelegate != null) {
                mDelegate.cloudAgentDidInquireReviewForItem(this, review, cloudRequest.getItem());
            }
            return;
        }
        if (request instanceof CloudReviewRegisterRequest) {
            CloudReviewRegisterRequest cloudRequest = (CloudReviewRegisterRequest) request;
            // The saved review is tagged as coming from the cloud so callers can tell it apart
            // from local reviews.
            cloudRequest.getReview().setSource("cloud");
            if (mDelegate != null) {
                mDelegate.cloudAgentDidSaveReviewForItem(this, cloudRequest.getReview(), cloudRequest.getItem());
            }
            return;
        }
        if (request instanceof CloudLocationRegisterRequest) {
            CloudLocationRegisterRequest cloudRequest = (CloudLocationRegisterRequest) request;
            // Only the timestamp comes from the reply; the location, volume, item and episode
            // passed on are those of the request.
            Date updatedAt = NSDictionary.getDateForKey(cloudRequest.getDataDict(), "updated_at");
            if (mDelegate != null) {
                mDelegate.cloudAgentDidSaveRecentLocationForItem(this, cloudRequest.getLocation(), cloudRequest.getVolume(), updatedAt, cloudRequest.getItem(), cloudRequest.getEpisode());
            }
            return;
        }
        if (request instanceof CloudMarkListRequest) {
            CloudMarkListRequest cloudRequest = (CloudMarkListRequest) request;
            // The version is read before the marks so the callback can report it alongside them.
            Number versionNumber = NSDictionary.getNumberForKey(cloudRequest.getDataDict(), "mark_list_version");
            ArrayList<PapyrusMark> markList = new ArrayList<PapyrusMark>();
            ArrayList<HashMap> markArray = NSDictionary.getSafeArrayForKey(cloudRequest.getDataDict(), "marks");
            for (HashMap markDict : markArray) {
                // The mark's concrete class is chosen by the reply's "type" string, and the
                // instanceof checks below fill the fields that class supports.
                PapyrusMark mark = PapyrusBook.createMarkForType(NSDictionary.getStringForKey(markDict, "type"));
                mark.setLocation(NSDictionary.getNumberForKey(markDict, "location", 0).longValue());
                mark.setLength(NSDictionary.getNumberForKey(markDict, "length", 0).longValue());
                mark.setVolume(NSDictionary.getNumberForKey(markDict, "volume", 0).longValue());
                // A mark without "marked_time" gets the current time, so repeated fetches of the
                // same mark may report different times.
                mark.setMarkedTime(NSDictionary.getDateForKey(markDict, "marked_time", new Date()));
                mark.setPreviewText(NSDictionary.getStringForKey(markDict, "preview_text", ""));
                mark.setSource("cloud");
                // Only highlights among reading marks carry extra fields: color index (0 when
                // absent) and note text.
                if (mark instanceof PapyrusReadingMark) {
                    if (mark instanceof PapyrusHighlight) {
                        PapyrusHighlight highlight = (PapyrusHighlight) mark;
                        highlight.setColorIndex(NSDictionary.getNumberForKey(markDict, "color", 0).intValue());
                        highlight.setNoteText(NSDictionary.getStringForKey(markDict, "note_text"));
                    }
                }
                // Input marks carry a states dictionary, question and right-answer flag; object
                // and group marks add an ID or group name on top of that.
                if (mark instanceof PapyrusInputMark) {
                    PapyrusInputMark inputMark = (PapyrusInputMark) mark;
                    inputMark.setStatesDict(NSDictionary.getDictionaryForKey(markDict, "states_dict"));
                    inputMark.setQuestion(NSDictionary.getStringForKey(markDict, "question"));
                    inputMark.setRightAnswer(NSDictionary.getBoolForKey(markDict, "right_answer"));
                    if (inputMark instanceof PapyrusObjectMark) {
                        PapyrusObjectMark objectMark = (PapyrusObjectMark) inputMark;
                        objectMark.setIdentifier(NSDictionary.getStringForKey(markDict, "id"));
                    }
                    if (inputMark instanceof PapyrusGroupMark) {
                        PapyrusGroupMark groupMark = (PapyrusGroupMark) inputMark;
                        groupMark.setGroup(NSDictionary.getStringForKey(markDict, "group"));
                    }
                }
                // Section marks read their identifier from the same "id" key used by object marks.
                if (mark instanceof PapyrusSectionMark) {
                    PapyrusSectionMark sectionMark = (PapyrusSectionMark) mark;
                    sectionMark.setIdentifier(NSDictionary.getStringForKey(markDict, "id"));
                }
                markList.add(mark);
            }
            if (mDelegate != null) {
                mDelegate.cloudAgentDidInquireMarksForItem(this, markList, cloudRequest.getItem(), versionNumber.intValue());
            }
            return;
        }
        if (request instanceof CloudMarkListRegisterRequest) {
            CloudMarkListRegisterRequest cloudRequest = (CloudMarkListRegisterRequest) request;
            Number versionNumber = NSDictionary.getNumberForKey(cloudRequest.getDataDict(), "mark_list_version");
            ArrayList<PapyrusMark> markList = cloudRequest.getMarks();
            // The request's own mark objects are tagged in place, so the list reported is the one
            // that was sent.
            for (PapyrusMark mark : markList) {
                mark.setSource("cloud");
            }
            if (mDelegate != null) {
                mDelegate.cloudAgentDidSaveMarksForItem(this, cloudRequest.getMarks(), cloudRequest.getItem(), versionNumber.intValue());
            }
            return;
        }
        if (request instanceof CloudStepListRequest) {
            CloudStepListRequest cloudRequest = (CloudStepListRequest) request;
            Number versionNumber = NSDictionary.getNumberForKey(cloudRequest.getDataDict(), "step_list_version");
            HashMap<String, PapyrusReadingStep> stepList = new HashMap<String, PapyrusReadingStep>();
            ArrayList<HashMap> stepArray = NSDictionary.getSafeArrayForKey(cloudRequest.getDataDict(), "steps");
            // Each step keeps its identifier both as map key and in the step itself; location,
            // length and position default to 0.
            for (HashMap stepDict : stepArray) {
                String identifier = NSDictionary.getStringForKey(stepDict, "identifier");
                PapyrusReadingStep step = new PapyrusReadingStep(identifier);
                step.setLocation(NSDictionary.getNumberForKey(stepDict, "location", 0).longValue());
                step.setLength(NSDictionary.getNumberForKey(stepDict, "length", 0).longValue());
                step.setPosition(NSDictionary.getNumberForKey(stepDict, "position", 0).longValue());
                stepList.put(identifier, step);
            }
            if (mDelegate != null) {
                mDelegate.cloudAgentDidInquireReadingStepsForItem(this, stepList, cloudRequest.getItem(), versionNumber.intValue());
            }
            return;
        }
        if (request instanceof CloudStepListRegisterRequest) {
            CloudStepListRegisterRequest cloudRequest = (CloudStepListRegisterRequest) request;
            Number versionNumber = NSDictionary.getNumberForKey(cloudRequest.getDataDict(), "step_list_version");
            if (mDelegate != null) {
                mDelegate.cloudAgentDidSaveReadingStepsForItem(this, cloudRequest.getSteps(), cloudRequest.getItem(), versionNumber.intValue());
            }
            return;
        }
        if (request instanceof CloudActionRecordRequest) {
            CloudActionRecordRequest cloudRequest = (CloudActionRecordRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidRecordActionForItem(this, cloudRequest.getAction(), cloudRequest.getItem());
            }
            return;
        }
        if (request instanceof CloudUserInfoRequest) {
            CloudUserInfoRequest cloudRequest = (CloudUserInfoRequest) request;
            // A fresh UserInfo gets only name and email from the reply.
            UserInfo userInfo = new UserInfo();
            userInfo.setName(NSDictionary.getStringForKey(cloudRequest.getDataDict(), "name"));
            userInfo.setEmail(NSDictionary.getStringForKey(cloudRequest.getDataDict(), "email"));
            if (mDelegate != null) {
                mDelegate.cloudAgentDidInquireUserInfo(this, userInfo);
            }
            return;
        }
        if (request instanceof CloudUserInfoRegisterRequest) {
            CloudUserInfoRegisterRequest cloudRequest = (CloudUserInfoRegisterRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidSaveUserInfo(this, cloudRequest.getUserInfo());
            }
            return;
        }
        if (request instanceof CloudProfileImageRegisterRequest) {
            CloudProfileImageRegisterRequest cloudRequest = (CloudProfileImageRegisterRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidSaveProfileImage(this, cloudRequest.getProfileImage());
            }
            return;
        }
        if (request instanceof CloudUserDataRequest) {
            CloudUserDataRequest cloudRequest = (CloudUserDataRequest) request;
            // Only the nested "data" dictionary is reported, not the full reply.
            HashMap dataDict = NSDictionary.getDictionaryForKey(cloudRequest.getDataDict(), "data");
            if (mDelegate != null) {
                mDelegate.cloudAgentDidInquireUserDataForIdentifier(this, dataDict, cloudRequest.getIdentifier());
            }
            return;
        }
        if (request instanceof CloudUserDataRegisterRequest) {
            CloudUserDataRegisterRequest cloudRequest = (CloudUserDataRegisterRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidSaveUserDataForIdentifier(this, cloudRequest.getUserData(), cloudRequest.getIdentifier());
            }
            return;
        }
        if (request instanceof CloudInquiryRegisterRequest) {
            CloudInquiryRegisterRequest cloudRequest = (CloudInquiryRegisterRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidSendInquiry(this, cloudRequest.getInquiry());
            }
            return;
        }
    }

    /**
     * Failures are dispatched by request type, with the same one-callback rule as success.
     */
    private void didFailToRequestWithError(CloudRequest request, int errorCode) {
        // Register failures are checked first; the rest follow request type order, much like the
        // success chain.
        if (request instanceof CloudRegisterRequest) {
            CloudRegisterRequest cloudRequest = (CloudRegisterRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToRegisterViaChannelWithError(this, cloudRequest.getChannel(), errorCode);
            }
            return;
        }
        if (request instanceof CloudReviewRequest) {
            CloudReviewRequest cloudRequest = (CloudReviewRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquireReviewForItemWithError(this, cloudRequest.getItem(), errorCode);
            }
            return;
        }
        if (request instanceof CloudReviewRegisterRequest) {
            CloudReviewRegisterRequest cloudRequest = (CloudReviewRegisterRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToSaveReviewForItemWithError(this, cloudRequest.getItem(), errorCode);
            }
            return;
        }
        if (request instanceof CloudLoginRequest) {
            CloudLoginRequest cloudRequest = (CloudLoginRequest)request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToLoginViaChannelWithError(this, cloudRequest.getChannel(), errorCode);
            }
            return;
        }
        if (request instanceof CloudVerifyRequest) {
            CloudVerifyRequest cloudRequest = (CloudVerifyRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToVerifyUserForChannelWithError(this, cloudRequest.getChannel(), errorCode);
            }
            return;
        }
        if (request instanceof CloudActivateRequest) {
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToRequestToActivateWithError(this, errorCode);
            }
            return;
        }
        if (request instanceof CloudPasswordResetRequest) {
            CloudPasswordResetRequest cloudRequest = (CloudPasswordResetRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToResetPasswordForEmailWithError(this, cloudRequest.getChannel(), errorCode);
            }
            return;
        }
        if (request instanceof CloudDeviceListRequest) {
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquireDeviceListWithError(this, errorCode);
            }
            return;
        }
        if (request instanceof CloudDeviceRegisterRequest) {
            CloudDeviceRegisterRequest cloudRequest = (CloudDeviceRegisterRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToRegisterDeviceWithError(this, cloudRequest.getDevice(), errorCode);
            }
            return;
        }
        if (request instanceof CloudDeviceUnregisterRequest) {
            CloudDeviceUnregisterRequest cloudRequest = (CloudDeviceUnregisterRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToUnregisterDeviceWithError(this, cloudRequest.getDevice(), errorCode);
            }
            return;
        }
        if (request instanceof CloudDeviceInquireRequest) {
            CloudDeviceInquireRequest cloudRequest = (CloudDeviceInquireRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquireDeviceWithError(this, cloudRequest.getDevice(), errorCode);
            }
            return;
        }
        if (request instanceof CloudAppListRequest) {
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquireAppListWithError(this, errorCode);
            }
            return;
        }
        // The filter decides which failure overload is called, mirroring the success dispatch.
        if (request instanceof CloudItemListRequest) {
            CloudItemListRequest cloudRequest = (CloudItemListRequest) request;
            if (cloudRequest.getFilter() == null) {
                if (mDelegate != null) {
                    mDelegate.cloudAgentDidFailToInquireItemListWithError(this, errorCode);
                }
            }
            else {
                if (mDelegate != null) {
                    mDelegate.cloudAgentDidFailToInquireItemListWithError(this, cloudRequest.getFilter(), errorCode);
                }
            }
            return;
        }
        if (request instanceof CloudPurchaseListRegisterRequest) {
            CloudPurchaseListRegisterRequest cloudRequest = (CloudPurchaseListRegisterRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToRegisterPurchaseListWithError(this, cloudRequest.getPurchaseList(), errorCode);
            }
            return;
        }
        if (request instanceof CloudPurchaseRequest) {
            CloudPurchaseRequest cloudRequest = (CloudPurchaseRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquirePurchaseInfoForItemWithError(this, cloudRequest.getItem(), errorCode);
            }
            return;
        }
        if (request instanceof CloudLocationRequest) {
            CloudLocationRequest cloudRequest = (CloudLocationRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquireRecentLocationForItemWithError(this, cloudRequest.getItem(), cloudRequest.getEpisode(), errorCode);
            }
            return;
        }
        if (request instanceof CloudLocationRegisterRequest) {
            CloudLocationRegisterRequest cloudRequest = (CloudLocationRegisterRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToSaveRecentLocationForItemWithError(this, cloudRequest.getItem(), cloudRequest.getEpisode(), errorCode);
            }
            return;
        }
        if (request instanceof CloudMarkListRequest) {
            CloudMarkListRequest cloudRequest = (CloudMarkListRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquireMarksForItemWithError(this, cloudRequest.getItem(), errorCode);
            }
            return;
        }
        if (request instanceof CloudMarkListRegisterRequest) {
            CloudMarkListRegisterRequest cloudRequest = (CloudMarkListRegisterRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToSaveMarksForItemWithError(this, cloudRequest.getItem(), errorCode);
            }
            return;
        }
        if (request instanceof CloudStepListRequest) {
            CloudStepListRequest cloudRequest = (CloudStepListRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquireReadingStepsForItemWithError(this, cloudRequest.getItem(), errorCode);
            }
            return;
        }
        if (request instanceof CloudStepListRegisterRequest) {
            CloudStepListRegisterRequest cloudRequest = (CloudStepListRegisterRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToSaveReadingStepsForItemWithError(this, cloudRequest.getSteps(), cloudRequest.getItem(), errorCode);
            }
            return;
        }
        if (request instanceof CloudActionRecordRequest) {
            CloudActionRecordRequest cloudRequest = (CloudActionRecordRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToRecordActionForItemWithError(this, cloudRequest.getAction(), cloudRequest.getItem(), errorCode);
            }
            return;
        }
        if (request instanceof CloudUserInfoRequest) {
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquireUserInfoWithError(this, errorCode);
            }
            return;
        }
        if (request instanceof CloudUserInfoRegisterRequest) {
            CloudUserInfoRegisterRequest cloudRequest = (CloudUserInfoRegisterRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToSaveUserInfoWithError(this, cloudRequest.getUserInfo(), errorCode);
            }
            return;
        }
        // Reached when the profile image connection itself fails or returns a non-200 status;
        // stream failures use didFailToDownloadForRequestWithError instead.
        if (request instanceof CloudProfileImageRequest) {
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquireProfileImageWithError(this, errorCode);
            }
            return;
        }
        if (request instanceof CloudProfileImageRegisterRequest) {
            CloudProfileImageRegisterRequest cloudRequest = (CloudProfileImageRegisterRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToSaveProfileImageWithError(this, cloudRequest.getProfileImage(), errorCode);
            }
            return;
        }
        // The identifier is echoed so the caller can match the failure to its request.
        if (request instanceof CloudUserDataRequest) {
            CloudUserDataRequest cloudRequest = (CloudUserDataRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquireUserDataForIdentifierWithError(this, cloudRequest.getIdentifier(), errorCode);
            }
            return;
        }
        if (request instanceof CloudUserDataRegisterRequest) {
            CloudUserDataRegisterRequest cloudRequest = (CloudUserDataRegisterRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToSaveUserDataForIdentifierWithError(this, cloudRequest.getUserData(), cloudRequest.getIdentifier(), errorCode);
            }
            return;
        }
        if (request instanceof CloudInquiryRegisterRequest) {
            CloudInquiryRegisterRequest cloudRequest = (CloudInquiryRegisterRequest) request;
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToSendInquiryWithError(this, cloudRequest.getInquiry(), errorCode);
            }
            return;
        }
    }

    private void willStartDownloadForRequest(CloudFileRequest request) {
    }

    private void didReceiveDataForRequest(CloudFileRequest request) {
    }

    /**
     * Called after the temp file has been closed and moved, so the image is read from the final
     * path.
     */
    private void didFinishDownloadForRequest(CloudFileRequest request) {
        if (request instanceof CloudProfileImageRequest) {
            CloudProfileImageRequest cloudRequest = (CloudProfileImageRequest)request;
            UIImage image = UIImage.getImageWithContentsOfFile(cloudRequest.getPath());
            if (mDelegate != null) {
                mDelegate.cloudAgentDidInquireProfileImage(this, image);
            }
            return;
        }
    }

    /**
     * Stream-level failures of a profile image download end here with the same delegate call as
     * connection-level failures.
     */
    private void didFailToDownloadForRequestWithError(CloudFileRequest request, int errorCode) {
        if (request instanceof CloudProfileImageRequest) {
            if (mDelegate != null) {
                mDelegate.cloudAgentDidFailToInquireProfileImageWithError(this, errorCode);
            }
            return;
        }
    }

    /*
     * NSURLConnection.Delegate
     */

    @Override
    public void connectionDidReceiveResponse(NSURLConnection sender, NSURLResponse response) {
        // The lookup happens before the status check so that a failing status can be reported
        // against its request.
        CloudRequest request = getRequestForConnection(sender);
        int statusCode = response.getStatusCode();
        if (BaseKit.isDebuggable()) {
            Log.d("CloudAgent", String.format("statusCode: %d", statusCode));
            Log.d("CloudAgent", String.format("pathForURL: %s", request.getPathForURL()));
        }
        // Any status other than exactly 200 fails the request with the status as error code, e.g.
        // 404 reaches the delegate as errorCode 404. Removing the mapping makes later data and
        // finish events for this connection no-ops.
        if (statusCode != 200) {
            if (request != null) {
                didFailToRequestWithError(request, statusCode);
                // Stop transfer if active.
                removeRequestForConnection(sender);
                stopRunLoopForRequest(request);
            }
            return;
        }
        // For file requests the response sets up the transfer: a handle on the temp file, the
        // bytes already on disk as the received size, and the expected total size.
        if (request instanceof CloudFileRequest) {
            CloudFileRequest fileRequest = (CloudFileRequest)request;
            HashMap<String, String> headerFields = response.getAllHeaderFields();
            // The Content-Transfer-Type header decides whether the body is the file itself or the
            // URL of a remote copy, as reported by isRemoteTransfer.
            String transferType = headerFields.get("Content-Transfer-Type");
            fileRequest.setTransferType(transferType);
            fileRequest.setFileHandle(FileHandle.getFileHandleForUpdatingAtPath(fileRequest.getTempPath()));
            fileRequest.setReceivedSize(BKFileManager.getFileSizeAtPath(fileRequest.getTempPath()));
            // For remote transfers the body is only a URL, so the expected size comes from the
            // Remote-Content-Length header instead of Content-Length.
            if (fileRequest.isRemoteTransfer()) {
                long remoteContentLength = NSString.longValue(headerFields.get("Remote-Content-Length"));
                fileRequest.setFileSize(remoteContentLength);
            }
            else {
                String contentLength = headerFields.get("Content-Length");
                // The total counts bytes already in the temp file plus this response's body, e.g.
                // 1000 on disk and Content-Length 4000 give 5000.
                fileRequest.setFileSize(fileRequest.getReceivedSize() + NSString.longValue(contentLength));
                // Invoke delegate.
                willStartDownloadForRequest(fileRequest);
            }
            String disposition = headerFields.get("Content-Disposition");
            if (disposition != null) {
                // Takes everything after "filename=" in an attachment disposition, e.g.
                // "attachment; filename=a.jpg" gives "a.jpg"; quotes around the name are kept
                // because (.+) captures them too.
                String filename = NSString.searchStringWithPattern(disposition, "attachment;[ \\t]*filename=(.+)", 1);
                if (filename != null) {
                    fileRequest.setFilename(filename);
                }
            }
        }
    }

    @Override
    public void connectionDidReceiveData(NSURLConnection sender, byte[] bytes, int length) {
        // Body bytes go to the file, to the remote URL buffer or to the data request's buffer;
        // other request types ignore the body.
        CloudRequest request = getRequestForConnection(sender);
        if (request instanceof CloudFileRequest) {
            CloudFileRequest fileRequest = (CloudFileRequest)request;
            if (fileRequest.isRemoteTransfer()) {
                // The remote URL arrives as the body and is collected one byte at a time until the
                // connection finishes loading.
                ArrayList<Byte> remoteURL = fileRequest.getRemoteURL();
                for (int i = 0; i < length; ++i) {
                    remoteURL.add(bytes[i]);
                }
            }
            else {
                // Local transfers write straight into the temp file handle opened in
                // connectionDidReceiveResponse and count the bytes.
                FileHandle.writeData(fileRequest.getFileHandle(), bytes, 0, length);
                fileRequest.setReceivedSize(fileRequest.getReceivedSize() + length);
                // Invoke delegate.
                didReceiveDataForRequest(fileRequest);
            }
            return;
        }
        if (request instanceof CloudDataRequest) {
            CloudDataRequest dataRequest = (CloudDataRequest)request;
            // Zero-length chunks are skipped before appending.
            if (length > 0) {
                dataRequest.appendData(bytes, length);
            }
        }
    }

    @Override
    public void connectionDidFinishLoading(NSURLConnection sender) {
        // Completion has three cases: file requests finish or hand off to a stream, data requests
        // parse their buffer, and other requests report success directly.
        CloudRequest request = getRequestForConnection(sender);
        if (request instanceof CloudFileRequest) {
            CloudFileRequest fileRequest = (CloudFileRequest)request;
            if (fileRequest.isRemoteTransfer()) {
                // The collected bytes are turned into a string and parsed as the URL of the file
                // to fetch.
                Uri remoteURL = NSURL.getURLWithString(NSString.getStringWithByteArray(fileRequest.getRemoteURL()));
                NSStream stream = null;
                // The scheme picks the stream kind: http and https use an HTTP stream, ftp uses an
                // FTP stream; both start at the received size so earlier bytes are kept.
                if (NSURL.isEqualToScheme(remoteURL, "http") || NSURL.isEqualToScheme(remoteURL, "https")) {
                    stream = getHttpStreamToDownloadFileWithURL(remoteURL, fileRequest.getReceivedSize());
                }
                else if (NSURL.isEqualToScheme(remoteURL, "ftp")) {
                    stream = getFtpStreamToDownloadFileWithURL(remoteURL, fileRequest.getReceivedSize());
                }
                stream.setDelegate(this);
                // The stream joins the same run loop, which is not stopped here, so the worker
                // keeps running for the second stage of the download.
                stream.scheduleInRunLoop(fileRequest.getRunLoop());
                stream.open();
                // The stream entry is added before the connection entry is removed, so the request
                // stays in the map throughout and cancelRequestsForItem can still find it.
                setRequestForStream(fileRequest, stream);
                removeRequestForConnection(sender);
            }
            else {
                // The handle is closed before the temp file is moved to the final path, then the
                // delegate is told.
                FileHandle.closeFile(fileRequest.getFileHandle());
                BKFileManager.moveItemAtPath(fileRequest.getTempPath(), fileRequest.getPath());
                // Invoke delegate.
                didFinishDownloadForRequest(fileRequest);
                // Stop transfer if active.
                removeRequestForConnection(sender);
                stopRunLoopForRequest(fileRequest);
            }
            return;
        }
        if (request instanceof CloudDataRequest) {
            CloudDataRequest dataRequest = (CloudDataRequest)request;
            // A buffer that buildData cannot turn into a reply is reported as a failure with error
            // code 501 instead of a success.
            if (!dataRequest.buildData()) {
                didFailToRequestWithError(dataRequest, 501);
                // Stop transfer if active.
                removeRequestForConnection(sender);
                stopRunLoopForRequest(dataRequest);
                return;
            }
            didFinishToRequest(dataRequest);
            removeRequestForConnection(sender);
            stopRunLoopForRequest(dataRequest);
            return;
        }
        // Requests that are neither file nor data requests need no body processing and report
        // success directly.
        if (request != null) {
            didFinishToRequest(request);
            removeRequestForConnection(sender);
            stopRunLoopForRequest(request);
            return;
        }
    }
    @Override
    public void connectionDidFailWithError(NSURLConnection sender, int errorCode) {
        // Connection-level failures close the file handle for file requests but leave the temp
        // file on disk.
        CloudRequest request = getRequestForConnection(sender);
        if (request instanceof CloudFileRequest) {
            CloudFileRequest fileRequest = (CloudFileRequest)request;
            FileHandle.closeFile(fileRequest.getFileHandle());
            // File transfer failures are reported with a fixed error code.
            didFailToRequestWithError(fileRequest, BaseKit.NetworkError);
            // Stop transfer if active.
            removeRequestForConnection(sender);
            stopRunLoopForRequest(fileRequest);
            return;
        }
        // Non-file requests pass the connection's own error code to the delegate.
        if (request != null) {
            didFailToRequestWithError(request, errorCode);
            removeRequestForConnection(sender);
            stopRunLoopForRequest(request);
            return;
        }
    }

    /*
     * NSStream.Delegate
     */

    @Override
    public void streamHandleEvent(NSStream sender, NSStream.Event event) {
        // Only file requests are ever registered with a stream, so the cast holds for every stream
        // created by this agent.
        CloudFileRequest request = (CloudFileRequest)getRequestForStream(sender);
        // The stream is looked up again by request; it is the one registered in
        // connectionDidFinishLoading, which is an input stream.
        NSInputStream iStream = (NSInputStream)getStreamForRequest(request);
        if (event == NSStream.Event.HasBytesAvailable) {
            // On the first data event an HTTP stream's Content-Length replaces the file size
            // outright, unlike the connection path, which adds the bytes already on disk.
            if (!request.isDownloadStarted()) {
                if (sender instanceof HttpStream) {
                    HttpStream httpStream = (HttpStream)sender;
                    String contentLength = httpStream.getHeaderField("Content-Length");
                    if (contentLength != null) {
                        request.setFileSize(Integer.parseInt(contentLength));
                    }
                }
                // Invoke delegate.
                willStartDownloadForRequest(request);
                // The flag keeps the size setup and start notice to the first data event only.
                request.setDownloadStarted(true);
            }
            // Reads up to 32768 bytes per event, e.g. 70000 available bytes read in full would
            // take reads of 32768, 32768 and 4464.
            byte[] buffer = new byte[32768];
            int rc = iStream.read(buffer, buffer.length);
            // A negative read count is treated as a network failure: the stream is closed, the
            // file handle closed and the request torn down.
            if (rc < 0) {
                // Stop transfer if active.
                iStream.removeFromRunLoop(request.getRunLoop());
                iStream.close();
                FileHandle.closeFile(request.getFileHandle());
                // Invoke delegate.
                didFailToDownloadForRequestWithError(request, BaseKit.NetworkError);
                removeRequestForStream(iStream);
                stopRunLoopForRequest(request);
                return;
            }
            // A read of zero bytes changes nothing and waits for the next event.
            if (rc > 0) {
                FileHandle.writeData(request.getFileHandle(), buffer, 0, rc);
                request.setReceivedSize(request.getReceivedSize() + rc);
                // Invoke delegate.
                didReceiveDataForRequest(request);
            }
            return;
        }
        // Stream errors close everything and report BaseKit.NetworkError, leaving the temp file
        // for inspection or reuse.
        if (event == NSStream.Event.ErrorOccurred) {
            // Stop transfer if active.
            iStream.removeFromRunLoop(request.getRunLoop());
            iStream.close();
            FileHandle.closeFile(request.getFileHandle());
            // Invoke delegate.
            didFailToDownloadForRequestWithError(request, BaseKit.NetworkError);
            removeRequestForStream(iStream);
            stopRunLoopForRequest(request);
            return;
        }
        // At end of stream the temp file is closed and moved to the final path before the delegate
        // is told, then the request is torn down.
        if (event == NSStream.Event.EndEncountered) {
            iStream.removeFromRunLoop(request.getRunLoop());
            iStream.close();
            FileHandle.closeFile(request.getFileHandle());
            BKFileManager.moveItemAtPath(request.getTempPath(), request.getPath());
            // Invoke delegate.
            didFinishDownloadForRequest(request);
            removeRequestForStream(iStream);
            stopRunLoopForRequest(request);
            return;
        }
    }

    /**
     * Other methods
     */

    private NSStream getHttpStreamToDownloadFileWithURL(Uri url, long startPosition) {
        return null;
    }

    private NSStream getFtpStreamToDownloadFileWithURL(Uri url, long startPosition) {
        return null;
    }

    /**
     * Hands back the settings obtained by getMainSettingsForIdentifier in the constructor.
     */
    public void release() {
        AppSettings.releaseMainSettings(mAppSettings);
    }

}
