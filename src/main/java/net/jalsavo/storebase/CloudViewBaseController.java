/*
 * Drives the cloud-account screens: sign-in by form or by an external authorization flow,
 * registration, verification, password reset, email and name updates, device management and
 * logout. Catalog actions reach didFireAction, which starts an asynchronous request on the shared
 * MainCloud, freezes the view and sets one in-progress flag. The observer callbacks, which this
 * controller receives only while visible, check that flag so they handle only requests this
 * controller started. Each callback then unfreezes, runs or cancels the scheduled done action and
 * script, and clears the flag. Login is a chain of callbacks, and mLoggingIn stays true until the
 * whole chain ends.
 */
package net.jalsavo.storebase;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusAppDelegate;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.JSFunction;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIApplication;
import net.jalsavo.papyrus.cloud.AuthRequest;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Each MainCloud callback is gated by one of the protected flags. The store restore callbacks near
 * the end are gated by mLoggingIn, since restoring purchases is the last step of a login.
 */
public class CloudViewBaseController extends StoreViewBaseController implements MainCloud.CloudObserver {

    /**
     * Set when a login request starts and cleared only when the chain ends or fails. It stays true
     * through device registration, device-list inquiry, user-info inquiry and purchase restore,
     * and it changes what unregister-device, logout and the device and logout callbacks do.
     */
    protected boolean mLoggingIn;
    /**
     * Set by registerViaChannel and cleared by either register callback.
     */
    protected boolean mRegisteringMember;
    protected boolean mVerifyingUser;
    protected boolean mRequestingResetPassword;
    /**
     * Set only from the 2001 prompt in didClickButtonAtIndex and cleared by either activation
     * callback.
     */
    protected boolean mRequestingActivation;
    /**
     * Set only by logout(), so the unregister callbacks can tell a user logout apart from a device
     * swap during login.
     */
    protected boolean mUnregisteringDevice;
    protected boolean mInquiringItemList;
    /**
     * mRegisteringEmail and mUpdatingName wait on the same save-user-info callbacks, which test
     * mRegisteringEmail first and then mUpdatingName.
     */
    protected boolean mRegisteringEmail;
    protected boolean mUpdatingName;
    /**
     * Taken from the skips-restoring property of the last login or authorize action, false when
     * absent. When true, cloudDidInquireUserInfo finishes the login at once instead of restoring
     * purchases first.
     */
    protected boolean mSkipsRestoring;

    /**
     * Non-null only while an in-app authorization view is shown; page-back uses it to decide
     * whether to slide that view away.
     */
    protected CloudAuthBaseView mAuthView;
    /**
     * Filled only when device registration is refused with 403 and the device list is then
     * inquired during login. It feeds the indexed DEVICE template variables and the
     * unregister-device lookup, and it is cleared when a device is unregistered during login.
     */
    protected ArrayList<CloudDevice> mDeviceList;

    public CloudViewBaseController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    /**
     * Chooses the layout resource by device class, so tablets and phones load different XML for
     * the same controller.
     */
    protected String getXmlName() {
        if (BaseKit.isTablet()) {
            return "cloudview_controller_tablet";
        } else {
            return "cloudview_controller_phone";
        }
    }

    /**
     * Observing starts only while the view is on screen; viewDidDisappear stops it.
     */
    public void viewWillAppear() {
        super.viewWillAppear();
        getMainCloud().addObserver(this);
    }

    public void viewDidDisappear() {
        super.viewDidDisappear();
        getMainCloud().removeObserver(this);
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        // Catalog lookup uses the fixed identifier "MainApp".
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    /**
     * The result arrives in cloudDidLoginViaChannel or cloudDidFailToLoginViaChannelWithError, and
     * both act only while mLoggingIn is true.
     */
    protected void loginViaChannel(final String channel, HashMap<String, Object> params) {
        String message = BKResources.getLocalizedString(R.string.info_logging_in, "로그인 중...");
        freezeWithMessage(message);
        getMainCloud().loginViaChannel(channel, params);
        mLoggingIn = true;
    }

    /**
     * Starts a two-phase sign-in. A callback is registered with the app delegate, then the user is
     * sent to a browser or an in-app auth view. When the delegate hands back a Uri, the request's
     * script turns that Uri into login parameters, and only then is the regular channel login
     * issued.
     */
    protected void authorizeViaChannel(final String channel, final AuthRequest request) {
        PapyrusAppDelegate appDelegate = (PapyrusAppDelegate)BKAppDelegate.getSharedDelegate();
        appDelegate.registerAuthRequest(request, new RunBlock() {
            @Override
            public void run(Object arg) {
                // The argument is the Uri given back by the delegate for this request, and it is
                // passed on to the script.
                Uri URL = (Uri)arg;
                String message = BKResources.getLocalizedString(R.string.info_logging_in, "로그인 중...");
                freezeWithMessage(message);
                // The login itself happens in the script's completion handler, so if the script
                // never calls back, no login request is sent.
                performAuthRequest(request, URL, new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        HashMap<String, Object> params = (HashMap<String, Object>)arg;
                        getMainCloud().loginViaChannel(channel, params);
                    }
                });
                // Only the in-app flow has a view to remove; the browser flow shows none.
                if (!request.usesBrowser()) {
                    dismissAuthView();
                }
                // mLoggingIn becomes true only after the redirect arrives. While the browser or
                // auth view is still open, logout and unregister-device take their normal paths.
                mLoggingIn = true;
            }
        });
        // Both branches rely on the delegate callback registered above to carry the flow forward.
        if (request.usesBrowser()) {
            openURLForRequest(request);
        } else {
            presentAuthViewForRequest(request);
        }
    }

    /**
     * The params already hold the hashed password built in didFireAction's register branch.
     */
    protected void registerViaChannel(String channel, HashMap<String, Object> params) {
        String message = BKResources.getLocalizedString(R.string.info_registering, "등록 중...");
        freezeWithMessage(message);
        getMainCloud().registerViaChannel(channel, params);
        mRegisteringMember = true;
    }

    /**
     * On success the scheduled done action and script run with a null result. On failure they are
     * cancelled.
     */
    protected void verifyUserForChannel(String channel, HashMap<String, Object> params) {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        getMainCloud().verifyUserForChannel(channel, params);
        mVerifyingUser = true;
    }

    /**
     * A 404 reply does not end in a plain error; it offers registration through prompt 2002.
     */
    protected void resetPasswordForEmail(String email) {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        getMainCloud().resetPasswordForEmail(email);
        mRequestingResetPassword = true;
    }

    /**
     * The email is set on the object returned by copy(), not on the one from getUserInfo(), and
     * that object is then saved. Success and failure both arrive in the save-user-info callbacks.
     */
    protected void registerEmail(String email) {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        UserInfo userInfo = getMainCloud().getUserInfo().copy();
        userInfo.setEmail(email);
        getMainCloud().saveUserInfo(userInfo);
        mRegisteringEmail = true;
    }

    protected void updateName(String name) {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        // Same copy-then-save pattern as registerEmail, told apart in the callbacks by
        // mUpdatingName.
        UserInfo userInfo = getMainCloud().getUserInfo().copy();
        userInfo.setName(name);
        getMainCloud().saveUserInfo(userInfo);
        mUpdatingName = true;
    }

    /**
     * Also called from the store restore callbacks as the last step of login. Setting
     * mInquiringItemList is what makes cloudDidInquireItemList reload the catalog and run the done
     * action.
     */
    protected void inquireItemList() {
        String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        getMainCloud().inquireItemList();
        mInquiringItemList = true;
    }

    /**
     * Logging out here means unregistering the current device. The session logout itself is issued
     * from cloudDidUnregisterDevice once that succeeds.
     */
    protected void logout() {
        String message = BKResources.getLocalizedString(R.string.info_unregistering, "등록 해제 중...");
        freezeWithMessage(message);
        getMainCloud().unregisterDevice(getMainCloud().getCurrentDevice());
        mUnregisteringDevice = true;
    }

    /**
     * Loads a fresh auth view and slides it up from below the root view over 300 ms. With a
     * 768x1024 root it starts at (0, 1024, 768, 1024) and ends at (0, 0, 768, 1024).
     */
    protected void presentAuthViewForRequest(AuthRequest request) {
        final CloudAuthBaseView authView = CloudAuthBaseView.loadFromXml();

        authView.setFrame(new Rect(0, getRootView().getBounds().height, getRootView().getBounds().width, getRootView().getBounds().height));
        authView.setDelegate(this);
        // With a null request the view is still shown, but nothing is loaded into it.
        if (request != null) {
            authView.loadRequestWithHandler(request);
        }

        getRootView().addView(authView);

        BKAnimator.animateWithDuration(300L, new Runnable() {
            @Override
            public void run() {
                authView.setFrame(new Rect(0, 0, getRootView().getBounds().width, getRootView().getBounds().height));
            }
        });

        // Kept so page-back and the authorization callback can find and dismiss this view.
        mAuthView = authView;
    }

    /**
     * Slides the current auth view back below the root over 300 ms and removes it from its
     * superview when the animation completes.
     */
    protected void dismissAuthView() {
        final CloudAuthBaseView authView = mAuthView;
        // Bounds are read once, before the animation, so the off-screen target is the root size at
        // dismissal time.
        final float y = getRootView().getBounds().height;
        final float w = getRootView().getBounds().width;
        final float h = getRootView().getBounds().height;

        BKAnimator.animateWithDuration(300L, new Runnable() {
            @Override
            public void run() {
                authView.setFrame(new Rect(0, y, w, h));
            }
        }, new RunBlock() {
            @Override
            public void run(Object arg) {
                authView.removeFromSuperview();
            }
        });

        // Cleared at once rather than on completion, so a page-back during the slide-out goes to
        // the superclass instead of dismissing again.
        mAuthView = null;
    }

    protected void openURLForRequest(AuthRequest request) {
        // A null URL opens nothing, and the flow can then move on only if the delegate callback
        // fires some other way.
        Uri URL = request.getURLRequest().getURL();
        if (URL != null) {
            UIApplication.getSharedApplication().openURL(URL);
        }
    }

    /**
     * Runs the request's named script inside the topmost store view's script context. The script
     * gets the request data and the returned Uri, and it reports login parameters back through a
     * JS function that forwards to handler.
     */
    protected void performAuthRequest(final AuthRequest request, final Uri URL, final RunBlock handler) {
        final StoreBaseView topView = getTopmostStoreView();
        topView.prepareScriptContextWithHandler(new RunBlock() {
            @Override
            public void run(Object arg) {
                final BKScriptContext context = (BKScriptContext)arg;
                context.addOperation(new Runnable() {
                    @Override
                    public void run() {
                        // The request's script value is used as a global name in the context. If
                        // nothing is found under that name, no call is made and handler never
                        // runs.
                        Object function = context.getObjectForKeyedSubscript(request.getScript());
                        if (function != null) {
                            ArrayList<Object> params = new ArrayList<Object>();
                            final JSFunction handlerFunction = new JSFunction(context, "function") {
                                public void function(Object result) {
                                    handler.run(result);
                                }
                            };
                            // Argument order the script receives: request params, the full URL
                            // string, the query string parsed into a map, then the callback
                            // function.
                            params.add(request.getParams());
                            params.add(NSURL.getAbsoluteString(URL));
                            params.add(NSURL.parseParams(NSURL.getQuery(URL)));
                            params.add(handlerFunction);
                            context.callWithArguments(function, params);
                            // The function object looked up above is released after the call,
                            // inside the same queued operation.
                            context.releaseValue(function);
                        }
                    }
                });
            }
        }, true);
    }

    /**
     * Reads the top section's action-when-register and fires it with params-when-register through
     * didFireAction, with a null informer. Called when the user accepts the 2002 register prompt.
     */
    protected void performActionWhenRegister() {
        PapyrusTopSection topSection = mCatalogView.getTopSection();
        String action = (topSection != null ? topSection.valueForProperty("action-when-register") : null);

        if (action != null) {
            HashMap<String, Object> params = topSection.paramsForProperty("params-when-register");
            PapyrusDataActionParams dataParams = new PapyrusDataActionParams(params);
            didFireAction(action, null, dataParams);
        }
    }

    /**
     * Runs script-when-register on the topmost store view. If form-when-register is set, that form
     * must validate and its data becomes the script params; if validation fails, the script is
     * skipped. Without a form the script runs with null params.
     */
    protected void performScriptWhenRegister() {
        PapyrusTopSection topSection = mCatalogView.getTopSection();
        String script = (topSection != null ? topSection.valueForProperty("script-when-register") : null);

        if (script != null) {
            StoreBaseView topView = getTopmostStoreView();
            String formIDWhenRegister = (topSection != null ? topSection.valueForProperty("form-when-register") : null);
            boolean validForm = (formIDWhenRegister == null || topView.validateFormDataForIdentifier(formIDWhenRegister));
            HashMap<String, Object> params = null;

            if (validForm) {
                if (formIDWhenRegister != null) {
                    params = topView.getFormDataForIdentifier(formIDWhenRegister);
                }
                topView.performScript(script, params, true);
            }
        }
    }

    /**
     * Same as performActionWhenRegister but with the -when-exceeded keys. It runs after the device
     * list is fetched because registering this device was refused.
     */
    protected void performActionWhenExceeded() {
        PapyrusTopSection topSection = mCatalogView.getTopSection();
        String action = (topSection != null ? topSection.valueForProperty("action-when-exceeded") : null);

        if (action != null) {
            HashMap<String, Object> params = topSection.paramsForProperty("params-when-exceeded");
            PapyrusDataActionParams dataParams = new PapyrusDataActionParams(params);
            didFireAction(action, null, dataParams);
        }
    }

    /**
     * Same form-gated script logic as performScriptWhenRegister, using script-when-exceeded and
     * form-when-exceeded.
     */
    protected void performScriptWhenExceeded() {
        PapyrusTopSection topSection = mCatalogView.getTopSection();
        String script = (topSection != null ? topSection.valueForProperty("script-when-exceeded") : null);

        if (script != null) {
            StoreBaseView topView = getTopmostStoreView();
            String formIDWhenExceeded = (topSection != null ? topSection.valueForProperty("form-when-exceeded") : null);
            boolean validForm = (formIDWhenExceeded == null || topView.validateFormDataForIdentifier(formIDWhenExceeded));
            HashMap<String, Object> params = null;

            if (validForm) {
                if (formIDWhenExceeded != null) {
                    params = topView.getFormDataForIdentifier(formIDWhenExceeded);
                }
                topView.performScript(script, params, true);
            }
        }
    }

    /**
     * Builds an AuthRequest from action properties. authorize-url is required; http method,
     * content type and script are set only when given.
     */
    protected AuthRequest createAuthRequestForParams(PapyrusActionParams params) {
        Uri authorizeURL = params.URLForProperty("authorize-url");
        if (authorizeURL != null) {
            HashMap<String, Object> authorizeParams = params.paramsForProperty("authorize-params");
            AuthRequest authRequest = new AuthRequest(authorizeURL, authorizeParams);
            if (params.valueForProperty("authorize-http-method") != null) {
                authRequest.setHttpMethod(params.valueForProperty("authorize-http-method"));
            }
            if (params.valueForProperty("authorize-content-type") != null) {
                authRequest.setContentType(params.valueForProperty("authorize-content-type"));
            }
            if (params.valueForProperty("authorize-script") != null) {
                authRequest.setScript(params.valueForProperty("authorize-script"));
            }
            // Defaults to the in-app auth view when uses-browser is absent.
            authRequest.setUsesBrowser(params.boolValueForProperty("uses-browser", false));
            return authRequest;
        }
        // No authorize-url gives a null request.
        return null;
    }

    /**
     * Linear search of the stored device list by identifier. Returns null when no list has been
     * fetched or nothing matches.
     */
    protected CloudDevice getDeviceForIdentifier(String deviceIdentifier) {
        if (mDeviceList == null) {
            return null;
        }
        for (CloudDevice device : mDeviceList) {
            if (device.getIdentifier().equals(deviceIdentifier)) {
                return device;
            }
        }
        return null;
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForStoreView(StoreBaseView storeView) {
        // Adds cloud values to the superclass template variables.
        HashMap<String, String> variables = super.getTemplateVariablesForStoreView(storeView);
        if (mDeviceList != null) {
            // Device entries are numbered from 1. Two stored devices give DEVICE.ID[1],
            // DEVICE.NAME[1] … DEVICE.ID[2], DEVICE.OS_VERSION[2].
            int index = 1;
            for (CloudDevice device : mDeviceList) {
                variables.put(String.format("DEVICE.ID[%d]", index), device.getIdentifier());
                variables.put(String.format("DEVICE.NAME[%d]", index), device.getName());
                variables.put(String.format("DEVICE.TYPE[%d]", index), device.getType());
                variables.put(String.format("DEVICE.OS_VERSION[%d]", index), device.getOSVersion());
                index++;
            }
        }
        if (getMainCloud().isLoggedIn()) {
            HashMap<String, Object> userIDs = getMainCloud().getSession().getLinkedIDs();
            if (userIDs != null) {
                // One entry per linked ID, keyed by the map key. A key "email" yields
                // USER.ID[email].
                for (String key : userIDs.keySet()) {
                    variables.put(String.format("USER.ID[%s]", key), NSDictionary.getStringForKey(userIDs, key));
                }
            }
            // The unindexed DEVICE.* keys describe the current device and exist only while logged
            // in; the two date keys are added only when the date is non-null.
            CloudDevice currentDevice = getMainCloud().getCurrentDevice();
            Date lastLoginDate = currentDevice.getLastLoginDate();
            Date lastSyncDate = currentDevice.getLastSyncDate();
            variables.put("DEVICE.ID", currentDevice.getIdentifier());
            variables.put("DEVICE.NAME", currentDevice.getName());
            if (lastLoginDate != null) {
                variables.put("DEVICE.LAST_LOGIN_DATE", getStringFromDate(lastLoginDate));
            }
            if (lastSyncDate != null) {
                variables.put("DEVICE.LAST_SYNC_DATE", getStringFromDate(lastSyncDate));
            }
        }
        return variables;
    }

    @Override
    public HashMap<String, String> getEnvironmentForStoreView(StoreBaseView storeView) {
        // While logged in, the environment adds USER_ACTIVATED as "yes" or "no", DEVICE_STATUS,
        // and EMAIL_STATUS when the session has one.
        HashMap<String, String> environment = super.getEnvironmentForStoreView(storeView);
        CloudSession session = getMainCloud().getSession();
        if (getMainCloud().isLoggedIn()) {
            environment.put("USER_ACTIVATED", (session.isActivated() ? "yes" : "no"));
            environment.put("DEVICE_STATUS", session.getDeviceStatus());
            if (session.getEmailStatus() != null) {
                environment.put("EMAIL_STATUS", session.getEmailStatus());
            }
        }
        return environment;
    }

    @Override
    protected void didFireAction(String action, PapyrusActionDispatcher informer, PapyrusActionParams params) {
        if (action.equals("login")) {
            String formId = params.valueForProperty("form");
            if (formId != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(informer.getView());
                if (storeView.validateFormDataForIdentifier(formId)) {
                    // The channel defaults to "jalsavo" when the action gives none. That channel
                    // name also decides the 404 handling in the login failure callback.
                    String channel = params.valueForProperty("channel", "jalsavo");
                    HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formId);
                    loginViaChannel(channel, formData);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                    // Read after the request is issued; cloudDidInquireUserInfo reads it later in
                    // the chain.
                    mSkipsRestoring = params.boolValueForProperty("skips-restoring", false);
                }
            }
        } else if (action.equals("authorize")) {
            String formId = params.valueForProperty("form");
            if (formId != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(informer.getView());
                if (storeView.validateFormDataForIdentifier(formId)) {
                    String channel = params.valueForProperty("channel", "jalsavo");
                    // The form is validated, but only the action params build the request; the
                    // form data is not passed on.
                    AuthRequest authRequest = createAuthRequestForParams(params);
                    authorizeViaChannel(channel, authRequest);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                    mSkipsRestoring = params.boolValueForProperty("skips-restoring", false);
                }
            }
        } else if (action.equals("register")) {
            String formId = params.valueForProperty("form");
            if (formId != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(informer.getView());
                if (storeView.validateFormDataForIdentifier(formId)) {
                    String channel = params.valueForProperty("channel", "jalsavo");
                    HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formId);
                    HashMap<String, Object> cloudParams = new HashMap<String, Object>();
                    cloudParams.put("email", NSDictionary.getStringForKey(formData, "email"));
                    // The password goes out as an MD5 string of the form value; email and name are
                    // copied as is.
                    cloudParams.put("password", NSString.md5String(NSDictionary.getStringForKey(formData, "password")));
                    cloudParams.put("name", NSDictionary.getStringForKey(formData, "name"));
                    registerViaChannel(channel, cloudParams);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        } else if (action.equals("verify")) {
            String formId = params.valueForProperty("form");
            if (formId != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(informer.getView());
                if (storeView.validateFormDataForIdentifier(formId)) {
                    String channel = params.valueForProperty("channel", "jalsavo");
                    HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formId);
                    verifyUserForChannel(channel, formData);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        } else if (action.equals("reset-password")) {
            String formId = params.valueForProperty("form");
            if (formId != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(informer.getView());
                if (storeView.validateFormDataForIdentifier(formId)) {
                    HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formId);
                    String email = NSDictionary.getStringForKey(formData, "email");
                    resetPasswordForEmail(email);
                    // Here the script is scheduled before the action, the reverse of the other
                    // branches.
                    scheduleScriptWhenDoneWithParams(params);
                    scheduleActionWhenDoneWithParams(params);
                }
            }
        } else if (action.equals("register-email")) {
            String formId = params.valueForProperty("form");
            if (formId != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(informer.getView());
                if (storeView.validateFormDataForIdentifier(formId)) {
                    HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formId);
                    String email = NSDictionary.getStringForKey(formData, "email");
                    registerEmail(email);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        } else if (action.equals("update-name")) {
            String formId = params.valueForProperty("form");
            if (formId != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(informer.getView());
                if (storeView.validateFormDataForIdentifier(formId)) {
                    HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formId);
                    String name = NSDictionary.getStringForKey(formData, "name");
                    updateName(name);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        } else if (action.equals("unregister-device")) {
            String deviceIdentifier = params.valueForProperty("device");
            // The device must be in the list fetched during login; an unknown or missing
            // identifier does nothing.
            CloudDevice device = (deviceIdentifier != null ? getDeviceForIdentifier(deviceIdentifier) : null);
            if (device != null) {
                // During login this frees a slot. cloudDidUnregisterDevice then registers the
                // current device again, and the stale list is dropped.
                if (mLoggingIn) {
                    String message = BKResources.getLocalizedString(R.string.info_logging_in, "로그인 중...");
                    freezeWithMessage(message);
                    getMainCloud().unregisterDevice(device);
                    mDeviceList = null;
                } else {
                    // Outside login the device is unregistered directly, and the done action and
                    // script are only scheduled.
                    getMainCloud().unregisterDevice(device);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        } else if (action.equals("logout")) {
            if (mLoggingIn) {
                // While a login is in progress this cancels it with no prompt.
                // cloudDidLogoutForSession then takes its mLoggingIn branch.
                getMainCloud().logout();   // 로그인 취소
            } else {
                String promptMessage = params.valueForProperty("prompt-message");
                if (promptMessage == null) {
                    promptMessage = BKResources.getLocalizedString(R.string.msg_cloud_030, "로그아웃하시겠습니까?");
                }
                // Prompt number 2003 is answered in didClickButtonAtIndex: the second button runs
                // logout(), any other button cancels what is scheduled next.
                promptMessageWithNumber(2003, BKResources.getLocalizedString(R.string.alert_notify, "알림"), promptMessage,
                        BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                        BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            }
        } else if (action.equals("page-back")) {
            // Page-back first closes an open auth view and reaches the superclass only when none
            // is shown.
            if (mAuthView != null) {
                dismissAuthView();
            } else {
                super.didFireAction(action, informer, params);
            }
        } else {
            super.didFireAction(action, informer, params);
        }
    }

    public void cloudDidRegisterViaChannel(MainCloud cloud, String channel, HashMap<String, Object> info) {
        // Success only alerts and dismisses the presented views. The scheduled done action and
        // script are neither run nor cancelled here.
        if (mRegisteringMember) {
            String resultMessage = BKResources.getLocalizedString(R.string.msg_cloud_010, "인증 메일이 발송되었습니다.");
            alertMessage(resultMessage);
            dismissPresentedViews();
            unfreeze();
            mRegisteringMember = false;
        }
    }

    public void cloudDidFailToRegisterViaChannelWithError(MainCloud cloud, String channel, int statusCode) {
        if (mRegisteringMember) {
            // A 409 status gets its own alert. Every other status gets the generic message with
            // the code attached.
            if (statusCode == 409) {  // 409 Conflict
                String alertMessage = BKResources.getLocalizedString(R.string.msg_cloud_008, "이미 가입되어 있는 계정이 있습니다.");
                alertMessage(alertMessage);
                unfreeze();
                mRegisteringMember = false;
            } else {
                String errorMessage = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
                alertMessageWithError(errorMessage, statusCode);
                unfreeze();
                mRegisteringMember = false;
            }
        }
    }

    public void cloudDidLoginViaChannel(MainCloud cloud, String channel, CloudSession session) {
        if (mLoggingIn) {
            // An account that is not yet activated ends the login. The 2001 prompt offers
            // resending the activation mail through its first button.
            if (!session.isActivated()) {
                String message = BKResources.getLocalizedString(R.string.msg_cloud_009, "아직 인증되지 않은 계정입니다.");
                String cancelTitle = BKResources.getLocalizedString(R.string.label_resend_activation_mail, "인증메일 재전송");
                String okTitle = BKResources.getLocalizedString(R.string.label_ok, "확인");
                promptMessageWithNumber(2001, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, cancelTitle, okTitle, null);
                unfreeze();
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
                mLoggingIn = false;
            } else if (!session.getDeviceStatus().equals("normal")) {
                getMainCloud().registerDevice(getMainCloud().getCurrentDevice());
            } else {
                // User info, profile image and device are inquired together; only the user-info
                // callback moves the login forward.
                getMainCloud().inquireUserInfo();
                getMainCloud().inquireProfileImage();
                getMainCloud().inquireDevice(getMainCloud().getCurrentDevice());
            }
        }
    }

    public void cloudDidFailToLoginViaChannelWithError(MainCloud cloud, String channel, int statusCode) {
        if (mLoggingIn) {
            // A 404 on the "jalsavo" channel offers registration with prompt 2002; on other
            // channels it is treated as wrong credentials.
            if (statusCode == 404) {
                if (channel.equals("jalsavo")) {
                    String message = BKResources.getLocalizedString(R.string.msg_cloud_013, "해당 메일로 회원가입을 하시겠습니까?");
                    String cancelTitle = BKResources.getLocalizedString(R.string.label_cancel, "취소");
                    String okTitle = BKResources.getLocalizedString(R.string.label_register, "회원가입");
                    promptMessageWithNumber(2002, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, cancelTitle, okTitle, null);
                    unfreeze();
                    cancelScheduledActionWhenDone();
                    cancelScheduledScriptWhenDone();
                    mLoggingIn = false;
                } else {
                    String message = BKResources.getLocalizedString(R.string.msg_cloud_011, "아이디 또는 비밀번호를 잘못 입력했습니다.");
                    alertMessage(message);
                    unfreeze();
                    cancelScheduledActionWhenDone();
                    cancelScheduledScriptWhenDone();
                    mLoggingIn = false;
                }
            } else if (statusCode == 403) {  // 403 Forbidden
                String message = BKResources.getLocalizedString(R.string.msg_cloud_011, "아이디 또는 비밀번호를 잘못 입력했습니다.");
                alertMessage(message);
                unfreeze();
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
                mLoggingIn = false;
            } else {
                // Any status other than 403 or 404 gets the generic alert with the status code.
                String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
                alertMessageWithError(message, statusCode);
                unfreeze();
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
                mLoggingIn = false;
            }
        }
    }

    /**
     * Success runs the scheduled done action and script with a null result.
     */
    public void cloudDidVerifyUserForChannel(MainCloud cloud, String channel, HashMap<String, Object> info) {
        if (mVerifyingUser) {
            unfreeze();
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mVerifyingUser = false;
        }
    }

    public void cloudDidFailToVerifyUserForChannelWithError(MainCloud cloud, String channel, int errorCode) {
        if (mVerifyingUser) {
            String errorMessage = BKResources.getLocalizedString(R.string.msg_cloud_035, "요청을 완료할 수 없습니다.");
            alertMessageWithError(errorMessage, errorCode);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mVerifyingUser = false;
        }
    }

    public void cloudDidRequestToActivate(MainCloud cloud) {
        // Activation requests have no scheduled done action, so only an alert and unfreeze follow.
        if (mRequestingActivation) {
            String message = BKResources.getLocalizedString(R.string.msg_cloud_010, "인증 메일이 발송되었습니다.");
            alertMessage(message);
            unfreeze();
            mRequestingActivation = false;
        }
    }

    public void cloudDidFailToRequestToActivateWithError(MainCloud cloud, int statusCode) {
        if (mRequestingActivation) {
            String errorMessage = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessageWithError(errorMessage, statusCode);
            unfreeze();
            mRequestingActivation = false;
        }
    }

    public void cloudDidResetPasswordForEmail(MainCloud cloud, String email) {
        if (mRequestingResetPassword) {
            String resultMessage = BKResources.getLocalizedString(R.string.msg_cloud_012, "비밀번호 변경 안내 메일을 보내드립니다.");
            alertMessage(resultMessage);
            unfreeze();
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mRequestingResetPassword = false;
        }
    }

    public void cloudDidFailToResetPasswordForEmailWithError(MainCloud cloud, String email, int statusCode) {
        if (mRequestingResetPassword) {
            // As with login, 404 offers registration through prompt 2002. Any other status gets a
            // generic error. Both paths cancel what was scheduled.
            if (statusCode == 404) {
                String message = BKResources.getLocalizedString(R.string.msg_cloud_013, "해당 메일로 회원가입을 하시겠습니까?");
                String cancelTitle = BKResources.getLocalizedString(R.string.label_cancel, "취소");
                String okTitle = BKResources.getLocalizedString(R.string.label_register, "회원가입");
                promptMessageWithNumber(2002, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, cancelTitle, okTitle, null);
            } else {
                String errorMessage = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
                alertMessageWithError(errorMessage, statusCode);
            }
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mRequestingResetPassword = false;
        }
    }

    public void cloudDidLogoutForSession(MainCloud cloud, CloudSession session) {
        // Both branches dismiss and reload the catalog, but only a cancelled login drops the
        // scheduled done action and script.
        if (mLoggingIn) {  // 로그인 취소
            dismissPresentedViews();
            getMainViewController().reloadCatalogView();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mLoggingIn = false;
        } else {   // 로그아웃
            dismissPresentedViews();
            getMainViewController().reloadCatalogView();
        }
    }

    public void cloudDidInquireDeviceList(MainCloud cloud, ArrayList<CloudDevice> deviceList) {
        // Reached after device registration is refused with 403. The freeze is lifted so the user
        // can pick a device to unregister, while mLoggingIn stays true so the chain can resume.
        if (mLoggingIn) {
            mDeviceList = deviceList;  // template 사용을 위한 목록 저장
            unfreeze();
            performActionWhenExceeded();
            performScriptWhenExceeded();
        }
    }

    public void cloudDidFailToInquireDeviceListWithError(MainCloud cloud, int statusCode) {
        // A failed list inquiry also logs out, so no half-registered session is left.
        if (mLoggingIn) {
            String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessageWithError(message, statusCode);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            getMainCloud().logout();
            mLoggingIn = false;
        }
    }

    public void cloudDidRegisterDevice(MainCloud cloud, CloudDevice device) {
        // Same follow-up inquiries as a login whose device status is already normal.
        if (mLoggingIn) {
            getMainCloud().inquireUserInfo();
            getMainCloud().inquireProfileImage();
            getMainCloud().inquireDevice(device);
        }
    }

    public void cloudDidFailToRegisterDeviceWithError(MainCloud cloud, CloudDevice device, int statusCode) {
        if (mLoggingIn) {
            // A 403 is taken as the device limit, so the device list is fetched instead of
            // failing; any other status ends the login and logs out.
            if (statusCode == 403) {
                getMainCloud().inquireDeviceList();
            } else {
                String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
                alertMessageWithError(message, statusCode);
                unfreeze();
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
                getMainCloud().logout();
                mLoggingIn = false;
            }
        }
    }

    public void cloudDidUnregisterDevice(MainCloud cloud, CloudDevice device) {
        // During login, an unregister is the user freeing a slot, so the current device is
        // registered again. Outside login it completes logout(): alert, session logout, dismiss,
        // reload.
        if (mLoggingIn) {
            getMainCloud().registerDevice(getMainCloud().getCurrentDevice());
        } else if (mUnregisteringDevice) {
            String message = BKResources.getLocalizedString(R.string.msg_cloud_015, "이 기기가 등록 해제되었습니다.");
            alertMessage(message);
            getMainCloud().logout();
            dismissPresentedViews();
            getMainViewController().reloadCatalogView();
            unfreeze();
            mUnregisteringDevice = false;
        }
    }

    public void cloudDidFailToUnregisterDeviceWithError(MainCloud cloud, CloudDevice device, int statusCode) {
        // Login failures also log out; a failed user logout only alerts and unfreezes.
        if (mLoggingIn) {
            String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessageWithError(message, statusCode);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            getMainCloud().logout();
            mLoggingIn = false;
        } else if (mUnregisteringDevice) {
            String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessageWithError(message, statusCode);
            unfreeze();
            mUnregisteringDevice = false;
        }
    }

    public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> itemList, int version) {
        // Ends both a standalone inquiry and the login chain, reloading the catalog with the new
        // items before running the done action and script.
        if (mInquiringItemList) {
            dismissPresentedViews();
            getMainViewController().reloadCatalogView();
            unfreeze();
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mInquiringItemList = false;
        }
    }

    public void cloudDidFailToInquireItemListWithError(MainCloud cloud, int statusCode) {
        if (mInquiringItemList) {
            if (statusCode != 304) {  // 304 Not Modified
                String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
                alertMessageWithError(message, statusCode);
            }
            // Even on 304 the scheduled done action and script are cancelled, not run.
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mInquiringItemList = false;
        }
    }

    public void cloudDidInquireUserInfo(MainCloud cloud, UserInfo userInfo) {
        // Without skipping, purchases are restored and the login finishes in the store restore
        // callbacks. With skipping, the login finishes right here.
        if (mLoggingIn) {
            if (!mSkipsRestoring) {
                getMainStore().restorePurchases();
                getMainStore().inquireMemberships();
                getMainStore().inquirePoints();
            } else {
                // This calls MainCloud directly, not this class's inquireItemList, so neither
                // mInquiringItemList nor a new freeze is set. The catalog reload below does not
                // wait for the item list.
                getMainCloud().inquireItemList();
                getMainStore().inquireMemberships();
                getMainStore().inquirePoints();
                dismissPresentedViews();
                getMainViewController().reloadCatalogView();
                unfreeze();
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(null);
                mLoggingIn = false;
            }
        }
    }

    public void cloudDidFailToInquireUserInfoWithError(MainCloud cloud, int statusCode) {
        // A failed user-info inquiry logs out the new session and cancels what was scheduled.
        if (mLoggingIn) {
            String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessageWithError(message, statusCode);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            getMainCloud().logout();
            mLoggingIn = false;
        }
    }

    public void cloudDidSaveUserInfo(MainCloud cloud, UserInfo info) {
        // When both flags are set, only the email branch runs, and mUpdatingName stays set.
        if (mRegisteringEmail) {
            String resultMessage = BKResources.getLocalizedString(R.string.msg_cloud_032, "인증 메일이 발송되었습니다.");
            alertMessage(resultMessage);
            unfreeze();
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mRegisteringEmail = false;
        } else if (mUpdatingName) {
            String resultMessage = BKResources.getLocalizedString(R.string.msg_cloud_033, "사용자 이름이 변경되었습니다.");
            alertMessage(resultMessage);
            unfreeze();
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mUpdatingName = false;
        }
    }

    public void cloudDidFailToSaveUserInfoWithError(MainCloud cloud, UserInfo info, int statusCode) {
        if (mRegisteringEmail) {
            String errorMessage = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessageWithError(errorMessage, statusCode);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mRegisteringEmail = false;
        } else if (mUpdatingName) {
            String errorMessage = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessageWithError(errorMessage, statusCode);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mUpdatingName = false;
        }
    }

    public void storeDidRestoreProducts(MainStore store, ArrayList<PaymentInvoice> invoices) {
        // Whether the restore succeeds or fails, login continues to the item list. inquireItemList
        // freezes again and sets its own flag, so mLoggingIn can be cleared here.
        if (mLoggingIn) {
            unfreeze();
            inquireItemList();
            mLoggingIn = false;
        }
    }

    public void storeDidFailToRestoreProductsWithError(MainStore store, int errorCode) {
        if (mLoggingIn) {
            unfreeze();
            inquireItemList();
            mLoggingIn = false;
        }
    }

    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int number) {
        if (number == 2001) {
            // For 2001, index 0 is the button labelled with the resend-activation title given as
            // the prompt's first button; the other button does nothing.
            if (buttonIndex == 0) {
                getMainCloud().requestToActivate();
                mRequestingActivation = true;
            }
        } else if (number == 2002) {
            // For 2002, index 1 is the register button, which fires the configured register action
            // and script.
            if (buttonIndex == 1) {
                performActionWhenRegister();
                performScriptWhenRegister();
            }
        } else if (number == 2003) {
            // For 2003, index 1 confirms logout; any other index drops the action and script
            // scheduled by the logout action.
            if (buttonIndex == 1) {
                logout();
            } else {
                cancelScheduledActionWhenDone();   // 로그아웃 취소
                cancelScheduledScriptWhenDone();
            }
        } else {
            super.didClickButtonAtIndex(buttonIndex, number);
        }
    }

    @Override
    protected String getDefaultSubcatalog() {
        // The fixed subcatalog name "cloud".
        return "cloud";
    }

    public void release() {
        super.release();
    }

}
