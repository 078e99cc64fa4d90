/*
 * Hosts a BKWebView inside a Papyrus object view and wires it to the page's properties, actions
 * and linked controls. setObject reads the view's properties, configures the web view, and loads
 * the start URL either right away or on the first didActivate when lazy loading is on. The web
 * view reports navigation events back through the BKWebView.Delegate callbacks. Each event drives
 * a simulated progress bar, refreshes the linked backward/forward/reload/stop buttons, and fires
 * the optional "action-when-*" and "script-when-*" properties through the delegate. setObject and
 * every settings accessor call through to mWebView, so initSubviews must have created it first.
 * didDeactivate clears the cookies this view set, destroys the web view and empties the control
 * lists.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKWebProcessPool;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.basekit.UIScrollViewBase;
import net.jalsavo.papyrus.basekit.UITapGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Registers itself as its web view's delegate, so all navigation, message, command and fullscreen
 * callbacks from the page arrive at the methods below.
 */
public class PapyrusWebView extends PapyrusObjectView implements BKWebView.Delegate {

    /**
     * Created in initSubviews and configured by setObject; unloadWebView destroys it and detaches
     * this view as its delegate.
     */
    protected BKWebView mWebView;
    /**
     * Home URL taken from the "url" or "filename" property; goHome, setURL and lazy activation all
     * load this value rather than the current location.
     */
    private Uri mURL;
    /**
     * Optional base for HTML read from a file URL; when it is null, loadWebViewForURL uses the
     * file's own directory instead.
     */
    private Uri mBaseURL;
    /**
     * May be null when the property is absent; the request check wraps it with NSArray.safeArray
     * before iterating.
     */
    private ArrayList<String> mDisallowedURLPatterns;
    private String mJavascriptBridge;
    protected String mUserAgent;
    /**
     * Each domain passed to setCookieForDomain, recorded once, so that clearAllCookies can clear
     * exactly those domains on deactivation.
     */
    protected ArrayList<String> mCookieDomains;
    /**
     * Inverse of the "lazy-loading" property, which defaults to true, so by default loading waits
     * until didActivate.
     */
    private boolean mLoadsImmediately;
    private boolean mHandlesBackKey;
    /**
     * Set for 300 after a back key press navigates history, so a second press within that delay
     * skips history and falls through to super.handleBackPressed.
     */
    protected boolean mBackPressed;
    /**
     * URL of the last accepted main-frame request; getValue, valueForProperty and the "cookie"
     * script key prefer it over mURL.
     */
    protected Uri mLocationURL;
    protected boolean mShouldPlayWhenResume;

    /**
     * Linked controls grouped by their "type" property; filled by configureControlsForObjectViews
     * and emptied by resetControls.
     */
    protected ArrayList<PapyrusButton> mBackwardButtons;
    protected ArrayList<PapyrusButton> mForwardButtons;
    protected ArrayList<PapyrusButton> mReloadButtons;
    protected ArrayList<PapyrusButton> mStopButtons;
    protected ArrayList<PapyrusProgressView> mLoadingProgressViews;

    /**
     * True from didPrepareLoading until didStartLoading; while it is set the progress base stays
     * at 0.1.
     */
    protected boolean mWaitingLoading;
    /**
     * Time the current main-frame load started; null before the first start and after
     * didFinishLoading.
     */
    protected Date mLoadingDate;
    /**
     * Non-null only while the progress timer runs; callers test it before starting or stopping,
     * and the tick handler ignores messages once it is null.
     */
    protected Timer mLoadingTimer;

    public PapyrusWebView(Context context, Rect rect) {
        super(context, rect);
    }

    /**
     * Returns a zero size whatever helper and rect are passed.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect rect) {
        return new Size(0.0f, 0.0f);
    }

    @Override
    public void initAttributes() {
        // The lists are created here, before setObject, configureControls or cookie handling can
        // add to them.
        super.initAttributes();

        mCookieDomains = new ArrayList<String>();
        mBackwardButtons = new ArrayList<PapyrusButton>();
        mForwardButtons = new ArrayList<PapyrusButton>();
        mReloadButtons = new ArrayList<PapyrusButton>();
        mStopButtons = new ArrayList<PapyrusButton>();
        mLoadingProgressViews = new ArrayList<PapyrusProgressView>();

        initTapRecognizer();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Starts at the view's bounds and resizes with it, so later frame changes need no manual
        // relayout.
        mWebView = new BKWebView(getContext(), getBounds());
        mWebView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize); // flexible width | flexible height
        // A transparent background lets whatever lies behind this view show until the page draws.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setDelegate(this);
        addView(mWebView);
    }

    /**
     * Installs a single-tap recognizer on this view; the action is given as the method name
     * string, and this view is also the recognizer's delegate.
     */
    private void initTapRecognizer() {
        UITapGestureRecognizer tapRecognizer = new UITapGestureRecognizer();
        tapRecognizer.setDelegate(this);
        tapRecognizer.setNumberOfTapsRequired(1);
        tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        addGestureRecognizer(tapRecognizer);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // The "url" property wins. Otherwise "filename" is resolved as a bundled resource, and
        // with "uses-local-server" that resource is served through the media relay server for its
        // directory. For example, a path /a/b/index.html becomes basePath /a/b and filepath
        // index.html.
        Uri url = URLForProperty("url");
        if (url == null) {
            String filename = valueForProperty("filename");
            if (filename != null) {
                url = getResourceURLWithName(filename);
            }
            if (url != null && boolValueForProperty("uses-local-server", false)) {
                String basePath = NSString.getStringByDeletingLastPathComponent(url.getPath());
                String filepath = NSString.getLastPathComponent(url.getPath());
                url = getMediaRelayServerForBasePath(basePath).getURLWithFilename(filepath);
            }
        }
        mURL = url;
        mBaseURL = URLForProperty("base-url");

        // An explicit "user-agent" wins, then the browser user agent when
        // "uses-browser-user-agent" is set; with neither, the web view keeps its default agent.
        String userAgent = valueForProperty("user-agent", null);
        if (userAgent == null && boolValueForProperty("uses-browser-user-agent", false)) {
            userAgent = BKWebView.getBrowserUserAgent();
        }
        if (userAgent != null) {
            setCustomUserAgent(userAgent);
        }
        mJavascriptBridge = valueForProperty("javascript-bridge", null);
        // The bridge name is registered before any page loads, so the first page can already see
        // it.
        if (mJavascriptBridge != null) {
            mWebView.addJavascriptInterfaceWithName(mJavascriptBridge);
        }
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
        mHandlesBackKey = boolValueForProperty("handles-back-key", false);

        // Every setting below is applied before the immediate load at the end of this method, so
        // the first request already uses them.
        setProcessPool(processPoolForProperty("process-pool"));
        setDisallowedURLPatterns(valuesForProperty("disallowed-url-patterns"));
        setBlockingURLPatterns(valuesForProperty("blocking-url-patterns"));
        setReloadsWhenPull(boolValueForProperty("reloads-when-pull", false));
        setFullscreenInline(boolValueForProperty("fullscreen-inline", false));
        setFullscreenOrientations(orientationsForProperty("fullscreen-orientations", BKGeometry.BKOrientationMaskAll));
        setMediaPlaybackRequiresUserAction(boolValueForProperty("media-playback-requires-user-action", false));
        setBlocksImage(boolValueForProperty("blocks-image", false));
        setConsoleMessageEnabled(boolValueForProperty("console-message-enabled", false));
        setIgnoresHardwareKey(boolValueForProperty("ignores-hardware-key", false));
        setScrollEnabled(boolValueForProperty("scroll-enabled", true));
        setBounces(boolValueForProperty("bounces", true));

        // Non-lazy views load here; lazy ones (the default) wait for didActivate, which loads only
        // when mLoadsImmediately is false.
        if (mLoadsImmediately && mURL != null) {
            loadWebViewForURL(mURL, mBaseURL);
        }
    }

    @Override
    public void discardCaches() {
        super.discardCaches();
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        // Runs after the base status update so the linked buttons match the web view's current
        // loading and history state.
        updateControls();
    }

    /**
     * A non-null URL loads at once unless the view is destroyed; a null URL is only stored and
     * leaves the current page showing.
     */
    public void setURL(Uri url) {
        mURL = url;
        if (!destroyed() && mURL != null) {
            loadWebViewForURL(mURL, mBaseURL);
        }
    }

    public Uri getURL() {
        return mURL;
    }

    /**
     * This accessor and the ones below store nothing here. They read and write mWebView directly,
     * so they only work after initSubviews.
     */
    public void setProcessPool(BKWebProcessPool processPool) {
        mWebView.setProcessPool(processPool);
    }

    public BKWebProcessPool getProcessPool() {
        return mWebView.getProcessPool();
    }

    /**
     * Stored locally and checked on each request, so a change takes effect from the next
     * navigation.
     */
    public void setDisallowedURLPatterns(ArrayList<String> disallowedURLPatterns) {
        mDisallowedURLPatterns = disallowedURLPatterns;
    }

    public ArrayList<String> getDisallowedURLPatterns() {
        return mDisallowedURLPatterns;
    }

    public void setBlockingURLPatterns(ArrayList<String> blockingURLPatterns) {
        mWebView.setBlockingURLPatterns(blockingURLPatterns);
    }

    public ArrayList<String> getBlockingURLPatterns() {
        return mWebView.getBlockingURLPatterns();
    }

    /**
     * Pull-to-reload maps onto the web view's refresh mode.
     */
    public void setReloadsWhenPull(boolean reloadsWhenPull) {
        mWebView.setRefreshMode(reloadsWhenPull);
    }

    public boolean reloadsWhenPull() {
        return mWebView.isRefreshMode();
    }

    public void setFullscreenInline(boolean fullscreenInline) {
        mWebView.setFullscreenInline(fullscreenInline);
    }

    public boolean isFullscreenInline() {
        return mWebView.isFullscreenInline();
    }

    public void setFullscreenOrientations(int orientations) {
        mWebView.setFullscreenOrientations(orientations);
    }

    public int getFullscreenOrientations() {
        return mWebView.getFullscreenOrientations();
    }

    public void setMediaPlaybackRequiresUserAction(boolean requiresUserAction) {
        mWebView.setMediaPlaybackRequiresUserAction(requiresUserAction);
    }

    public boolean mediaPlaybackRequiresUserAction() {
        return mWebView.mediaPlaybackRequiresUserAction();
    }

    public void setBlocksImage(boolean blocksImage) {
        mWebView.setBlocksImage(blocksImage);
    }

    public boolean blocksImage() {
        return mWebView.blocksImage();
    }

    public void setConsoleMessageEnabled(boolean consoleMessageEnabled) {
        mWebView.setConsoleMessageEnabled(consoleMessageEnabled);
    }

    public boolean isConsoleMessageEnabled() {
        return mWebView.isConsoleMessageEnabled();
    }

    public void setIgnoresHardwareKey(boolean ignoresHardwareKey) {
        mWebView.setIgnoresHardwareKey(ignoresHardwareKey);
    }

    /**
     * Getter paired with setIgnoresHardwareKey.
     */
    public boolean ignoresKeyEvent() {
        return mWebView.ignoresKeyEvent();
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mWebView.setScrollEnabled(scrollEnabled);
    }

    public boolean isScrollEnabled() {
        return mWebView.isScrollEnabled();
    }

    public void setBounces(boolean bounces) {
        mWebView.setBounces(bounces);
    }

    public boolean bounces() {
        return mWebView.bounces();
    }

    @Override
    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        super.setUserInteractionEnabled(userInteractionEnabled);
        // Passed on to the child so the web view also stops or resumes receiving touches.
        mWebView.setUserInteractionEnabled(userInteractionEnabled);
    }

    @Override
    protected void didActivate() {
        super.didActivate();

        // Lazy views load their home URL on every activation, because didDeactivate unloads the
        // page.
        if (!mLoadsImmediately && mURL != null) {
            loadWebViewForURL(mURL, mBaseURL);
        }
        // Control lists are rebuilt on each activation; resetControls in didDeactivate keeps
        // repeated activations from adding the same controls twice.
        configureControls();
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        // Cookies are cleared while mWebView still exists, before unloadWebView destroys it.
        clearAllCookies();
        unloadWebView();
        resetControls();
        // Stopping the timer here prevents progress ticks from updating controls after the view is
        // deactivated.
        if (mLoadingTimer != null) {
            stopLoadingTimer();
        }
    }

    @Override
    protected void didSuspend() {
        super.didSuspend();
        // Suspend and resume are forwarded so the page pauses and resumes together with this view.
        mWebView.pause();
    }

    @Override
    protected void didResume() {
        super.didResume();
        mWebView.resume();
    }

    @Override
    public String getValue() {
        // Falls back from the current location to the home URL, then to the base value when
        // neither is set.
        Uri url = mLocationURL != null ? mLocationURL : mURL;
        return url != null ? NSURL.getAbsoluteString(url) : super.getValue();
    }

    @Override
    protected boolean shouldSuspendWhenReuse() {
        return false;
    }

    @Override
    public String valueForProperty(String property) {
        // URL parts are derived from the current location, or from mURL before any main-frame
        // request. For example, a location with scheme https, path /a, query b=1 and fragment c
        // answers "scheme" with https, "path" with /a, "query" with b=1 and "fragment" with c.
        // Other names, and every name when no URL is known, go to super.
        Uri url = mLocationURL != null ? mLocationURL : mURL;
        if (url != null) {
            if (property.equals("url")) {
                return NSURL.getAbsoluteString(url);
            } else if (property.equals("scheme")) {
                return url.getScheme();
            } else if (property.equals("host")) {
                return url.getHost();
            } else if (property.equals("path")) {
                return url.getPath();
            } else if (property.equals("query")) {
                return NSURL.getQuery(url);
            } else if (property.equals("fragment")) {
                return url.getFragment();
            }
        }
        return super.valueForProperty(property);
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        // The base class handles its own keys first. This loop then reacts only to the five keys
        // below, each value read as a string.
        super.setProperties(properties);

        for (String key : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, key);
            if (key.equals("url")) {
                // Goes through setURL, so assigning "url" loads the new page at once.
                setURL(NSURL.getURLWithString(value));
            } else if (key.equals("disallowed-url-patterns")) {
                setDisallowedURLPatterns(NSString.values(value));
            } else if (key.equals("reloads-when-pull")) {
                setReloadsWhenPull(PapyrusObject.boolForValue(value));
            } else if (key.equals("fullscreen-inline")) {
                setFullscreenInline(PapyrusObject.boolForValue(value));
            } else if (key.equals("fullscreen-orientations")) {
                // The value is split into a list and combined into one orientation mask.
                ArrayList<String> values = NSString.values(value);
                int orientations = PapyrusObject.orientationsForValues(values);
                setFullscreenOrientations(orientations);
            }
        }
    }

    @Override
    public void attachSlaveView(PapyrusObjectView slaveView) {
        ArrayList<PapyrusObjectView> slaveViews = NSArray.getArrayWithObjects(slaveView);
        configureControlsForObjectViews(slaveViews);
    }

    /**
     * Reloads the original mURL with mBaseURL rather than the current location; nothing happens
     * when no home URL is set.
     */
    public void goHome() {
        if (mURL != null) {
            loadWebViewForURL(mURL, mBaseURL);
        }
    }

    public void goBack() {
        mWebView.goBack();
    }

    public void goForward() {
        mWebView.goForward();
    }

    public void reload() {
        mWebView.reload();
    }

    public void stopLoading() {
        mWebView.stopLoading();
    }

    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    public boolean canGoForward() {
        return mWebView.canGoForward();
    }

    public void evaluateJavascript(String javascript) {
        mWebView.evaluateJavascript(javascript);
    }

    @Override
    public void performAction(String action, PapyrusActionParams actionParams) {
        // "evaluate": a value ending in ".js" is looked up as a resource and its file contents are
        // run. If no resource path is found, the value itself runs as JavaScript; for example, an
        // unmatched "init.js" is evaluated as the literal text init.js. A found but unreadable
        // file runs nothing.
        if (action.equals("evaluate")) {
            String scriptValue = actionParams.valueForProperty("script");
            if (scriptValue != null) {
                String scriptFilepath = null;
                if (NSString.hasSuffix(scriptValue, ".js")) {
                    scriptFilepath = getResourcePathWithName(scriptValue);
                }
                if (scriptFilepath != null) {
                    String scriptData = getStringWithContentsOfFile(scriptFilepath);
                    if (scriptData != null) {
                        evaluateJavascript(scriptData);
                    }
                } else {
                    evaluateJavascript(scriptValue);
                }
            }
        } else if (action.equals("backward")) {
            // History moves only when possible, so "backward" or "forward" at either end of the
            // history does nothing.
            if (canGoBack()) {
                goBack();
            }
        } else if (action.equals("forward")) {
            if (canGoForward()) {
                goForward();
            }
        } else if (action.equals("reload")) {
            reload();
        } else if (action.equals("stop")) {
            stopLoading();
        } else if (action.equals("home")) {
            goHome();
        } else if (action.equals("cookie")) {
            String domain = actionParams.valueForProperty("domain");
            String cookie = actionParams.valueForProperty("cookie");
            if (domain != null && cookie != null) {
                Date expiryDate = actionParams.dateForProperty("expiry-date");
                boolean refresh = actionParams.boolValueForProperty("refresh", false);
                if (refresh) {
                    clearCookieForDomain(domain);
                }
                setCookieForDomain(domain, cookie, expiryDate);
            }
        } else if (action.equals("clear-cookie")) {
            // Without a domain, only the domains this view has tracked are cleared.
            String domain = actionParams.valueForProperty("domain");
            if (domain != null) {
                clearCookieForDomain(domain);
            } else {
                clearAllCookies();
            }
        } else if (action.equals("clear-history")) {
            clearHistory();
        } else if (action.equals("file")) {
            // "file" prepares the given URL for the page element with the given id;
            // isFileURLAccessAllowed gates the URL first.
            Uri url = actionParams.URLForProperty("url");
            if (url != null && isFileURLAccessAllowed(url)) {
                String identifier = actionParams.valueForProperty("id");
                if (identifier != null) {
                    setFileInputForIdentifierWithURL(identifier, url);
                }
            }
        } else if (action.equals("click")) {
            // The delay between touch down and up is raised to at least 10. An "id" takes
            // precedence over "point".
            long delay = actionParams.timeIntervalForProperty("delay");
            delay = Math.max(delay, 10);
            String identifier = actionParams.valueForProperty("id");
            if (identifier != null) {
                clickElementForIdentifier(identifier, delay);
            } else {
                Point point = actionParams.pointForProperty("point");
                // A point of (0, 0) is treated as absent, so a click at the exact origin cannot be
                // requested.
                if (!point.equals(new Point(0, 0))) {
                    clickAtPoint(point, delay);
                }
            }
        } else {
            // Any action not handled here goes to the base class.
            super.performAction(action, actionParams);
        }
    }

    protected void loadWebViewForURL(Uri url, Uri baseURL) {
        // File URLs are read as text through the resource loader and loaded as an HTML string. The
        // base defaults to the file's directory so relative links resolve there; for example,
        // /x/y/page.html gets the base file URL /x/y.
        if (NSURL.isFileURL(url)) {
            String url_path = NSURL.getPath(url);
            String data = getResourceLoader().getStringWithContentsOfFile(url_path);
            // If the file can't be read, nothing loads and didPrepareLoading is not called, so the
            // progress controls stay unchanged.
            if (data != null) {
                String base_path = NSString.getStringByDeletingLastPathComponent(url_path);
                if (baseURL == null) {
                    baseURL = NSURL.getFileURLWithPath(base_path);
                }
                mWebView.loadHtmlString(data, baseURL);
                didPrepareLoading();
            }
        } else {
            // Remote URLs are loaded directly; baseURL is used only for file content.
            mWebView.loadUrl(url);
            didPrepareLoading();
        }
    }

    protected void unloadWebView() {
        // An empty document replaces the page before destroy. The delegate is cleared last so no
        // later callbacks reach this view.
        mWebView.loadHtmlString("<html></html>", null);
        mWebView.destroy();
        mWebView.setDelegate(null);
    }

    protected void setCustomUserAgent(String userAgent) {
        // The agent is also kept in mUserAgent for subclasses.
        mUserAgent = userAgent;
        mWebView.setCustomUserAgent(userAgent);
    }

    protected void configureControls() {
        // Controls are linked only for a view with a non-empty identifier; the delegate returns
        // the views whose owner is that identifier.
        String pluginIdentifier = getIdentifier();
        if (pluginIdentifier.length() > 0) {
            ArrayList<PapyrusObjectView> slaveViews = getDelegate().objectViewGetObjectViewsForOwner(this, pluginIdentifier);
            if (slaveViews.size() > 0) {
                configureControlsForObjectViews(slaveViews);
            }
        }
    }

    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        // Buttons are sorted by their "type" property and progress views are kept only for type
        // "loading"; other views and types are ignored.
        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) objectView;
                String buttonType = button.valueForProperty("type", "");
                if (buttonType.equals("backward")) {
                    mBackwardButtons.add(button);
                } else if (buttonType.equals("forward")) {
                    mForwardButtons.add(button);
                } else if (buttonType.equals("reload")) {
                    mReloadButtons.add(button);
                } else if (buttonType.equals("stop")) {
                    mStopButtons.add(button);
                }
            } else if (objectView instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView) objectView;
                String progressType = progressView.valueForProperty("type", "");
                if (progressType.equals("loading")) {
                    mLoadingProgressViews.add(progressView);
                }
            }
        }
    }

    protected void resetControls() {
        mBackwardButtons.clear();
        mForwardButtons.clear();
        mReloadButtons.clear();
        mStopButtons.clear();
        mLoadingProgressViews.clear();
    }

    protected void updateControls() {
        // Reload buttons show selected while a load is running and stop buttons while none is; the
        // two states are always opposite.
        setReloadButtonsSelected(mWebView.isLoading());
        setStopButtonsSelected(!mWebView.isLoading());
        setBackwardButtonsEnabled(canGoBack());
        setForwardButtonsEnabled(canGoForward());
    }

    /**
     * Computes the simulated progress from elapsed time. While waiting the base is 0.1. Once
     * started it is 0.1 + seconds/6, capped at 0.8, so 3 s gives 0.6 and 4.2 s reaches 0.8. After
     * 4.2 s up to 0.19 more is added: 5.2 s gives 0.9, and 6.2 s or later gives 0.99. A finished
     * load (no start date, not waiting) gives exactly 1, the only value that hides the views.
     */
    protected void updateLoadingControls() {
        long elapsed = 0;
        // With no start date, elapsed stays 0, so the late bonus never applies to a waiting or
        // finished state without a start time.
        if (mLoadingDate != null) {
            Date now = new Date();
            elapsed = now.getTime() - mLoadingDate.getTime();
        }
        float progress = 0.1f;
        if (!mWaitingLoading) {
            if (mLoadingDate != null) {
                progress = Math.min(elapsed / 1000.0f / 6.0f + 0.1f, 0.8f); // 0.1 - 0.8
            } else {
                progress = 1;
            }
        }
        float elapsedSecs = elapsed / 1000.0f;
        if (elapsedSecs > 4.2f) {
            progress += Math.min((elapsedSecs - 4.2f) / 10.0f, 0.19f); // up to 0.19 more
        }
        for (PapyrusProgressView progressView : mLoadingProgressViews) {
            progressView.setProgress(progress);
            boolean hidden = !(progress < 1);
            progressView.setHidden(hidden);
        }
    }

    protected void startLoadingTimer() {
        // The timer's messages go to a Handler on the main looper, so each tick's progress update
        // runs on the main thread.
        mLoadingTimer = TimerUtils.createScheduledTimer(20, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Messages already queued when stopLoadingTimer runs are dropped by this null
                // check.
                if (mLoadingTimer != null) {
                    handleLoadingTimer();
                }
            }
        });
    }

    /**
     * Assumes a running timer; every caller checks mLoadingTimer for null first.
     */
    protected void stopLoadingTimer() {
        mLoadingTimer.cancel();
        mLoadingTimer = null;
    }

    protected void handleLoadingTimer() {
        updateLoadingControls();
    }

    /**
     * Called both when a load is issued and when a main-frame request is accepted; the null check
     * keeps a single timer running.
     */
    protected void didPrepareLoading() {
        mWaitingLoading = true;
        if (mLoadingTimer == null) {
            startLoadingTimer();
        }
    }

    protected void didStartLoading() {
        // Records the start time that updateLoadingControls measures progress from.
        mLoadingDate = new Date();
        mWaitingLoading = false;
        if (mLoadingTimer == null) {
            startLoadingTimer();
        }
    }

    protected void didFinishLoading() {
        mLoadingDate = null;
        mWaitingLoading = false;

        // Stopping is deferred by 100. If a new main-frame load starts within that delay, it sets
        // mLoadingDate again, so the timer keeps running. Otherwise the last update shows 1 and
        // hides the progress views.
        BaseKit.performBlockAfterDelay(100, new Runnable() {
            @Override
            public void run() {
                if (!destroyed() && mLoadingDate == null) {
                    if (mLoadingTimer != null) {
                        stopLoadingTimer();
                    }
                    updateLoadingControls();
                }
            }
        });
    }

    /**
     * Permits every URL here; the "file" action calls it before using a URL, so a subclass can
     * override it to refuse some.
     */
    protected boolean isFileURLAccessAllowed(Uri url) {
        return true;
    }

    protected void setBackwardButtonsEnabled(boolean enabled) {
        for (PapyrusButton button : mBackwardButtons) {
            // The lists can hold controls that have since been destroyed, so those are skipped
            // rather than updated.
            if (!button.destroyed()) {
                button.setEnabled(enabled);
            }
        }
    }

    protected void setForwardButtonsEnabled(boolean enabled) {
        for (PapyrusButton button : mForwardButtons) {
            if (!button.destroyed()) {
                button.setEnabled(enabled);
            }
        }
    }

    protected void setReloadButtonsSelected(boolean selected) {
        for (PapyrusButton button : mReloadButtons) {
            if (!button.destroyed()) {
                button.setSelected(selected);
            }
        }
    }

    protected void setStopButtonsSelected(boolean selected) {
        for (PapyrusButton button : mStopButtons) {
            if (!button.destroyed()) {
                button.setSelected(selected);
            }
        }
    }

    /**
     * Reads "content-script@<event>" when an event is given, otherwise plain "content-script". The
     * value is resolved the same way as the "evaluate" action, but runs on the web view passed in.
     */
    protected void evaluateContentScriptForEvent(String event, BKWebView webView) {
        String key;
        if (event != null) {
            key = String.format("content-script@%s", event);
        } else {
            key = "content-script";
        }
        String scriptValue = valueForProperty(key, null);
        if (scriptValue != null) {
            String scriptFilepath = null;
            if (NSString.hasSuffix(scriptValue, ".js")) {
                scriptFilepath = getResourcePathWithName(scriptValue);
            }
            if (scriptFilepath != null) {
                String scriptData = getStringWithContentsOfFile(scriptFilepath);
                if (scriptData != null) {
                    webView.evaluateJavascript(scriptData);
                }
            } else {
                webView.evaluateJavascript(scriptValue);
            }
        }
    }

    protected void setCookieForDomain(String domain, String cookie, Date expiryDate) {
        mWebView.setCookieForDomain(domain, cookie, expiryDate);
        // Records the domain once so deactivation can clear it later.
        if (!mCookieDomains.contains(domain)) {
            mCookieDomains.add(domain);
        }
    }

    protected String getCookieForDomain(String domain) {
        return mWebView.getCookieForDomain(domain);
    }

    protected void clearCookieForDomain(String domain) {
        mWebView.clearCookieForDomain(domain);
        if (mCookieDomains.contains(domain)) {
            mCookieDomains.remove(domain);
        }
    }

    protected void clearAllCookies() {
        // Only domains set through this view are cleared; cookies a page set for other domains
        // stay.
        for (String domain : mCookieDomains) {
            mWebView.clearCookieForDomain(domain);
        }
        mCookieDomains.clear();
    }

    protected void clearHistory() {
        mWebView.clearHistory();
    }

    protected void setFileInputForIdentifierWithURL(String identifier, Uri url) {
        // Looks up the element's bounds asynchronously and sets the file URL on the web view. It
        // then synthesizes a tap at the element's center on the main thread, with the minimum
        // delay of 10.
        mWebView.getElementBoundingRectForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(final Object object) {
                Rect rect = (Rect)object;
                mWebView.setURLForFileInput(url);
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Point point = rect.getCenter();
                        clickAtPoint(point, 10);
                    }
                });
            }
        });
    }

    protected void clickElementForIdentifier(String identifier, final long delay) {
        // Same lookup as the file input case; the tap at the element's center is posted to the
        // main thread with the caller's delay.
        mWebView.getElementBoundingRectForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(final Object object) {
                final Rect rect = (Rect)object;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Point point = rect.getCenter();
                        clickAtPoint(point, delay);
                    }
                });
            }
        });
    }

    protected void clickAtPoint(final Point point, long delay) {
        // Dispatches a touch down at the point in this view's coordinates now and the matching
        // touch up after the delay, so the pair reaches the web view as one tap.
        MotionEvent event1 = UIView.getTouchEvent(MotionEvent.ACTION_DOWN, point);
        dispatchTouchEvent(event1);
        BaseKit.performBlockAfterDelay(delay, new Runnable() {
            @Override
            public void run() {
                MotionEvent event2 = UIView.getTouchEvent(MotionEvent.ACTION_UP, point);
                dispatchTouchEvent(event2);
            }
        });
    }

    protected void performActionWhenRequestForURL(Uri url) {
        // Fires the "action-when-request" action with the "params-when-request" values, plus a
        // "url" entry holding the request's absolute URL. The start, prevent, loaded and failed
        // variants below follow the same pattern.
        String action = valueForProperty("action-when-request", null);
        if (action != null) {
            HashMap<String, Object> params = paramsForProperty("params-when-request");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            actionParams.setValueForProperty("url", NSURL.getAbsoluteString(url));
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    protected void performScriptWhenRequestForURL(Uri url, boolean isMainFrame) {
        // Runs "script-when-request" with the URL parts as parameters, or with the
        // "form-when-request" string instead when that is set. errorCode is 0, so no "error" entry
        // is added. The start, prevent and loaded variants below work the same way.
        String script = valueForProperty("script-when-request", null);
        if (script != null) {
            String form = valueForProperty("form-when-request", null);
            if (form == null) {
                int errorCode = 0;
                HashMap<String, Object> params = getScriptParamsForURL(url, isMainFrame, errorCode);
                getDelegate().objectViewDidRequestToPerformScript(this, script, params);
            } else {
                getDelegate().objectViewDidRequestToPerformScript(this, script, form);
            }
        }
    }

    protected void performActionWhenStartForURL(Uri url) {
        String action = valueForProperty("action-when-start", null);
        if (action != null) {
            HashMap<String, Object> params = paramsForProperty("params-when-start");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            actionParams.setValueForProperty("url", NSURL.getAbsoluteString(url));
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    protected void performScriptWhenStartForURL(Uri url, boolean isMainFrame) {
        String script = valueForProperty("script-when-start", null);
        if (script != null) {
            String form = valueForProperty("form-when-start", null);
            if (form == null) {
                int errorCode = 0;
                HashMap<String, Object> params = getScriptParamsForURL(url, isMainFrame, errorCode);
                getDelegate().objectViewDidRequestToPerformScript(this, script, params);
            } else {
                getDelegate().objectViewDidRequestToPerformScript(this, script, form);
            }
        }
    }

    protected void performActionWhenPreventForURL(Uri url) {
        String action = valueForProperty("action-when-prevent", null);
        if (action != null) {
            HashMap<String, Object> params = paramsForProperty("params-when-prevent");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            actionParams.setValueForProperty("url", NSURL.getAbsoluteString(url));
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    protected void performScriptWhenPreventForURL(Uri url, boolean isMainFrame) {
        String script = valueForProperty("script-when-prevent", null);
        if (script != null) {
            String form = valueForProperty("form-when-prevent", null);
            if (form == null) {
                int errorCode = 0;
                HashMap<String, Object> params = getScriptParamsForURL(url, isMainFrame, errorCode);
                getDelegate().objectViewDidRequestToPerformScript(this, script, params);
            } else {
                getDelegate().objectViewDidRequestToPerformScript(this, script, form);
            }
        }
    }

    protected void performActionWhenLoadedForURL(Uri url) {
        String action = valueForProperty("action-when-loaded", null);
        if (action != null) {
            HashMap<String, Object> params = paramsForProperty("params-when-loaded");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            actionParams.setValueForProperty("url", NSURL.getAbsoluteString(url));
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    protected void performScriptWhenLoadedForURL(Uri url, boolean isMainFrame) {
        String script = valueForProperty("script-when-loaded", null);
        if (script != null) {
            String form = valueForProperty("form-when-loaded", null);
            if (form == null) {
                int errorCode = 0;
                HashMap<String, Object> params = getScriptParamsForURL(url, isMainFrame, errorCode);
                getDelegate().objectViewDidRequestToPerformScript(this, script, params);
            } else {
                getDelegate().objectViewDidRequestToPerformScript(this, script, form);
            }
        }
    }

    protected void performActionWhenFailedForURL(Uri url) {
        String action = valueForProperty("action-when-failed", null);
        if (action != null) {
            HashMap<String, Object> params = paramsForProperty("params-when-failed");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            actionParams.setValueForProperty("url", NSURL.getAbsoluteString(url));
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    /**
     * Unlike the other script hooks, this one passes the real error code, so a non-zero code
     * appears as "error" in the parameters.
     */
    protected void performScriptWhenFailedForURL(Uri url, boolean isMainFrame, int errorCode) {
        String script = valueForProperty("script-when-failed", null);
        if (script != null) {
            String form = valueForProperty("form-when-failed", null);
            if (form == null) {
                HashMap<String, Object> params = getScriptParamsForURL(url, isMainFrame, errorCode);
                getDelegate().objectViewDidRequestToPerformScript(this, script, params);
            } else {
                getDelegate().objectViewDidRequestToPerformScript(this, script, form);
            }
        }
    }

    /**
     * The fullscreen hooks have no URL; the action gets only its configured params, and the script
     * gets null params unless a form is set.
     */
    protected void performActionWhenBeginFullscreen() {
        String action = valueForProperty("action-when-begin-fullscreen", null);
        if (action != null) {
            HashMap<String, Object> params = paramsForProperty("params-when-begin-fullscreen");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    protected void performScriptWhenBeginFullscreen() {
        String script = valueForProperty("script-when-begin-fullscreen", null);
        if (script != null) {
            String form = valueForProperty("form-when-begin-fullscreen", null);
            if (form == null) {
                getDelegate().objectViewDidRequestToPerformScript(this, script, (HashMap<String, Object>) null);
            } else {
                getDelegate().objectViewDidRequestToPerformScript(this, script, form);
            }
        }
    }

    protected void performActionWhenEndFullscreen() {
        String action = valueForProperty("action-when-end-fullscreen", null);
        if (action != null) {
            HashMap<String, Object> params = paramsForProperty("params-when-end-fullscreen");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    protected void performScriptWhenEndFullscreen() {
        String script = valueForProperty("script-when-end-fullscreen", null);
        if (script != null) {
            String form = valueForProperty("form-when-end-fullscreen", null);
            if (form == null) {
                getDelegate().objectViewDidRequestToPerformScript(this, script, (HashMap<String, Object>) null);
            } else {
                getDelegate().objectViewDidRequestToPerformScript(this, script, form);
            }
        }
    }

    protected HashMap<String, Object> getScriptParamsForURL(Uri url, boolean isMainFrame, int error) {
        // "url" and "scheme" are always put, even when the scheme is null. The main-frame flag is
        // added only when true, as "yes". Host, path, query and fragment are added only when
        // present, and "error" is stored as an Integer only when non-zero.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("url", NSURL.getAbsoluteString(url));
        params.put("scheme", url.getScheme());
        if (isMainFrame) {
            params.put("is-for-main-frame", "yes");
        }
        if (url.getHost() != null) {
            params.put("host", url.getHost());
        }
        if (url.getPath() != null) {
            params.put("path", url.getPath());
        }
        if (NSURL.getQuery(url) != null) {
            params.put("query", NSURL.getQuery(url));
        }
        if (url.getFragment() != null) {
            params.put("fragment", url.getFragment());
        }
        if (error != 0) {
            params.put("error", error);
        }
        return params;
    }

    @Override
    public Object scriptDataForKey(BKScriptContext scriptContext, String key, Object value) {
        // "cookie" uses the current location's host. A string value sets a cookie with no expiry
        // and returns null; any other value returns the cookie string for that host. Without a
        // host the result is null.
        if (key.equals("cookie")) {
            Uri url = mLocationURL != null ? mLocationURL : mURL;
            String domain = url != null ? url.getHost() : null;
            if (domain != null) {
                if (value instanceof String) {
                    setCookieForDomain(domain, (String)value, null);
                } else {
                    return getCookieForDomain(domain);
                }
            }
        } else {
            return super.scriptDataForKey(scriptContext, key, value);
        }
        return null;
    }

    /**
     * The scroll and zoom callbacks below are empty, so scroll events cause no action here; the
     * zooming view query returns null.
     */
    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {
    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {
    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {
    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {
    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean willDecelerate) {
    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
    }

    @Override
    public boolean webViewShouldStartLoadingWithRequest(BKWebView webView, WebResourceRequest request, boolean isMainFrame) {
        Uri url = request.getUrl();

        // Blocks a request whose absolute URL matches any disallowed pattern, and fires the
        // prevent hooks only for the first match.
        ArrayList<String> disallowedURLPatterns = NSArray.safeArray(mDisallowedURLPatterns);
        for (String pattern : disallowedURLPatterns) {
            if (NSString.searchStringWithPattern(NSURL.getAbsoluteString(url), pattern) != null) {
                performActionWhenPreventForURL(url);
                performScriptWhenPreventForURL(url, isMainFrame);
                return false;
            }
        }

        // Only these schemes load in the web view. Any other scheme, or a missing one, is handed
        // to the app delegate's openURL and blocked. The check uses List.contains, so it is
        // case-sensitive.
        ArrayList<String> allowedSchemes = NSArray.getArrayWithObjects(
                "http", "https", "file", "about"
        );
        if (!allowedSchemes.contains(url.getScheme())) {
            PapyrusAppDelegate appDelegate = (PapyrusAppDelegate)BKAppDelegate.getSharedDelegate();
            appDelegate.openURL(url);
            return false;
        }

        // Only main-frame requests update the current location and start the waiting phase of the
        // progress; subframe requests still fire the request hooks below.
        if (isMainFrame) {
            mLocationURL = request.getUrl();
            didPrepareLoading();
        }

        performActionWhenRequestForURL(url);
        performScriptWhenRequestForURL(url, isMainFrame);

        return true;
    }

    @Override
    public void webViewDidStartLoadingURL(BKWebView webView, Uri url, boolean isMainFrame) {
        if (isMainFrame) {
            // A start with no preceding prepare (for example, one the request check never saw)
            // prepares first, so the timer is running before didStartLoading clears the waiting
            // flag.
            if (!mWaitingLoading) {
                didPrepareLoading();
            }
            didStartLoading();
            evaluateContentScriptForEvent("start", webView);
            updateControls();
        }
        performActionWhenStartForURL(url);
        performScriptWhenStartForURL(url, isMainFrame);
    }

    @Override
    public void webViewDidFinishLoadingURL(BKWebView webView, Uri url, boolean isMainFrame) {
        // The helper script from the assets runs on every finish, including subframes, and before
        // the content script.
        String script = BKAssetManager.getStringWithContentsOfFile("Papyrus/webview_helper.js");
        if (script != null) {
            webView.evaluateJavascript(script);
        }

        // Only a main-frame finish ends the progress; content scripts, control updates and loaded
        // hooks run for every frame.
        if (isMainFrame) {
            didFinishLoading();
        }
        evaluateContentScriptForEvent(null, webView);
        updateControls();
        performActionWhenLoadedForURL(url);
        performScriptWhenLoadedForURL(url, isMainFrame);
    }

    @Override
    public void webViewDidFailToLoadURLWithError(BKWebView webView, Uri url, boolean isMainFrame, int errorCode) {
        // A main-frame failure ends the progress the same way a finish does, so the bar still
        // completes and hides.
        if (isMainFrame) {
            didFinishLoading();
        }
        updateControls();
        performActionWhenFailedForURL(url);
        performScriptWhenFailedForURL(url, isMainFrame, errorCode);
    }

    @Override
    public void webViewDidRequestToCommand(BKWebView webView, String command, HashMap<String, Object> params) {
        // "app" fires the "action" entry with all params as action parameters; without an action
        // it runs the "script" entry. "history" only supports direction "back". Other commands are
        // ignored.
        if (command.equals("app")) {
            String action = NSDictionary.getStringForKey(params, "action");
            if (action != null) {
                PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
                getDelegate().objectViewDidFireAction(this, action, actionParams);
            } else {
                String scriptValue = NSDictionary.getStringForKey(params, "script");
                if (scriptValue != null) {
                    getDelegate().objectViewDidRequestToPerformScript(this, scriptValue, params);
                }
            }
        } else if (command.equals("history")) {
            String direction = NSDictionary.getStringForKey(params, "direction");
            if (direction != null && direction.equals("back")) {
                if (canGoBack()) {
                    goBack();
                }
            }
        }
    }

    @Override
    public void webViewDidReceiveMessageForName(BKWebView webView, String name, String body) {
        // The body is parsed as JSON and cast to a map; the message name is not used. An "action"
        // key takes precedence over "script", as in the "app" command.
        HashMap<String, Object> params = (HashMap<String, Object>)BKJsonParser.parseText(body);
        String action = NSDictionary.getStringForKey(params, "action");
        if (action != null) {
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        } else {
            String scriptValue = NSDictionary.getStringForKey(params, "script");
            if (scriptValue != null) {
                getDelegate().objectViewDidRequestToPerformScript(this, scriptValue, params);
            }
        }
    }

    @Override
    public void webViewDidBeginFullscreen(BKWebView webView) {
        performActionWhenBeginFullscreen();
        performScriptWhenBeginFullscreen();
    }

    @Override
    public void webViewDidEndFullscreen(BKWebView webView) {
        performActionWhenEndFullscreen();
        performScriptWhenEndFullscreen();
    }

    @Override
    public boolean handleBackPressed(boolean animated) {
        // Configured back hooks take over only for animated presses. Next the web view gets its
        // own chance to handle the press, then history navigation.
        if (animated && (hasActionWhenBack() || hasScriptWhenBack())) {
            performActionWhenBack();
            performScriptWhenBack();
            return true;
        }

        if (mWebView.handleBackPressed(animated)) {
            return true;
        }

        // History back requires "handles-back-key". The 300 delay debounces it, so a second press
        // in that window goes to super.handleBackPressed instead of stepping back again.
        if (mHandlesBackKey && !mBackPressed && mWebView.canGoBack()) {
            mWebView.goBack();
            mBackPressed = true;
            BaseKit.performBlockAfterDelay(300, new Runnable() {
                @Override
                public void run() {
                    mBackPressed = false;
                }
            });
            return true;
        }

        return super.handleBackPressed(animated);
    }

    @Override
    public void release() {
        super.release();
        // The web view is released after the base class releases this view.
        mWebView.release();
    }
}
