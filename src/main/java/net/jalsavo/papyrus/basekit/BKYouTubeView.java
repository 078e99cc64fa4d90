/*
 * Plays a YouTube video inside the base web-video view by loading a bundled HTML page and script,
 * then driving the player through JavaScript expressions evaluated in the web view. Settings such
 * as video ID, quality, related-video, subtitle and ad flags are kept in fields. They are read
 * when the player is configured, when getOptions builds the player parameters, and after each page
 * load. The first loadWithVideoID loads the page through loadWithURL. Once the base class marks
 * configuration done, later calls only call loadVideo in the page and reapply time and preview.
 * Screen-scale hooks run on subview setup, layout and web-view moves, but only when a subclass
 * makes shouldFitToScreenScale return true.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.sbml.Rect;

@SuppressWarnings({"unused", "WeakerAccess"})
public class BKYouTubeView extends BKWebVideoView {
    public BKYouTubeView(Context context) {
        super(context);
    }

    public BKYouTubeView(Context context, Rect frame) {
        super(context, frame);
    }

    // Quality starts as "default" and reaches the page's initialize call in configureVideo unless
    // setQuality replaces it first.
    @Override
    public void initAttributes() {
        super.initAttributes();

        // attributes
        mQuality = "default";
    }

    // Runs after the base subviews exist, so any subclass scaling acts on a built view.
    @Override
    public void initSubviews() {
        super.initSubviews();

        // 1) screen scale
        if (shouldFitToScreenScale()) {
            fitToScreenScale();
        }
    }

    // Scaling is reapplied on each layout because the frame may have changed since the last pass.
    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // 1) screen scale
        if (shouldFitToScreenScale()) {
            fitToScreenScale();
        }
    }

    // Empty hook that only runs when a subclass also overrides shouldFitToScreenScale to return
    // true.
    protected void fitToScreenScale() {
        // 비어있음
        // to be overridden
    }

    public String getVideoID() {
        return mVideoID;
    }

    public void setQuality(String quality) {
        mQuality = quality;
    }

    public String getQuality() {
        return mQuality;
    }

    @Override
    public void setSubtitleHidden(boolean hidden) {
        mSubtitleHidden = hidden;
    }

    @Override
    public boolean isSubtitleHidden() {
        return mSubtitleHidden;
    }

    public void setShowsRelated(boolean flag) {
        mShowsRelated = flag;
    }

    public boolean showsRelated() {
        return mShowsRelated;
    }

    public void setBlocksAds(boolean flag) {
        mBlocksAds = flag;
    }

    public boolean blocksAds() {
        return mBlocksAds;
    }

    public void setFitsScreenScale(boolean flag) {
        mFitsScreenScale = flag;
    }

    public boolean fitsScreenScale() {
        return mFitsScreenScale;
    }

    // The ID is stored before branching, so configureVideo and the loop playlist option read the
    // new value on either path.
    public void loadWithVideoID(String videoID, BKMediaTime mediaTime) {
        mVideoID = videoID;

        // With the page already configured, switching videos reuses it: loadVideo swaps the video
        // in place, then start time and preview are reapplied for the new video.
        if (mConfigureDone) {
            String expression = String.format("loadVideo('%s')", escapeForScriptString(videoID));
            mWebView.evaluateJavascript(expression);

            configureTime(mediaTime);
            configurePreview();
        }
        else {
            // Block patterns are installed before the URL load starts, so requests made while the
            // page loads are matched against them.
            if (mBlocksAds) {
                mWebView.setBlockingURLPatterns(getBlockingURLPatternsForAds());
            }
            // getURLForVideoID returns null in this class, so the URL passed on comes from
            // whatever a subclass supplies.
            loadWithURL(getURLForVideoID(videoID), mediaTime);
        }
    }

    protected Uri getURLForVideoID(String videoID) {
        // to be overridden
        return null;
    }

    @Override
    protected Uri getBaseURL() {
        return NSURL.getURLWithString("https://youtube.com");
    }

    @Override
    protected String getPathForHtmlFile() {
        return "BaseKit/youtube.html";
    }

    @Override
    protected ArrayList<String> getPathsForScriptFiles() {
        return NSArray.getArrayWithObjects("BaseKit/youtube.js");
    }

    // ID and quality are escaped into single-quoted script strings, while the options map is
    // written as JSON and inserted unquoted as an object literal, giving initialize('abc',
    // 'default', followed by that object for ID abc.
    @Override
    protected void configureVideo() {
        String options = BKJsonWriter.stringWithDict(getOptions());
        String expression = String.format("initialize('%s', '%s', %s)", escapeForScriptString(mVideoID), escapeForScriptString(mQuality), options);
        mWebView.evaluateJavascript(expression);
    }

    // Makes a value fit to place between single quotes in a script expression. Null becomes the
    // text "null" through String.valueOf. Backslash and both quote kinds get a backslash prefix,
    // so it's becomes it\'s. Control characters, angle brackets and the Unicode line and paragraph
    // separators become a backslash, the letter u and four hex digits; a newline becomes those
    // characters ending in 000a, which keeps the literal on one line and free of markup
    // characters.
    private static String escapeForScriptString(String value) {
        String text = String.valueOf(value);
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                builder.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == 0x2028 || c == 0x2029) {
                builder.append(String.format("\\u%04x", (int) c));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    // Screen scaling is dropped before the base class moves the web view to the root view, and
    // putWebViewBackInPlace restores it only after the base class has put the view back.
    @Override
    protected void attachWebViewToRootView() {
        if (shouldFitToScreenScale()) {
            ignoreScreenScale();
        }
        super.attachWebViewToRootView();
    }

    @Override
    protected void putWebViewBackInPlace() {
        super.putWebViewBackInPlace();

        if (shouldFitToScreenScale()) {
            fitToScreenScale();
        }
    }

    // Returns false here, so every scale hook in this class is skipped unless a subclass overrides
    // this.
    protected boolean shouldFitToScreenScale() {
        return false;
    }

    protected void ignoreScreenScale() {
        // 비어있음
        // to be overridden
    }

    // Builds YouTube player parameters as string values, adding a key only when its setting tests
    // as shown below, and setting enablejsapi to 1 on every call. Example: autoplay and repeat on
    // for ID abc gives autoplay 1, loop 1, playlist abc and enablejsapi 1.
    @Override
    protected HashMap<String, Object> getOptions() {
        HashMap<String,Object> options = new HashMap<>();

        // A parameter that specifies whether the video should automatically start playing when the player loads.
        // values: 0, 1
        if (isAutoplay() || mPlaysWhenLoad) {
            options.put("autoplay", "1");
        }

        // The YouTube player loops a single video only when playlist names that same video, so
        // loop alone is not enough.
        if (repeats()) {
            options.put("loop", "1");
            options.put("playlist", mVideoID);
        }

        // A parameter that specifies whether the video plays inline on iOS or uses the native iOS player.
        // values: 0, 1
        if (playsInline()) {
            options.put("playsinline", "1");
        }

        // A parameter that lets you customize the player controls.
        // values: 0, 1
        if (isControlHidden()) {
            options.put("controls", "0");
        }

        // A parameter that controls whether captions are displayed.
        // values: 0, 1
        if (isSubtitleHidden()) {
            options.put("captions", "0");
        }

        // A parameter that controls whether the fullscreen button is displayed.
        // values: 0, 1
        if (isFullscreenDisabled()) {
            options.put("fs", "0");
        }

        // A parameter that specifies whether to display a channel's related videos in the player.
        // values: 0, 1
        if (!mShowsRelated) {
            options.put("rel", "0");
        }

        // A parameter that indicates whether the video player instance is controlled via IFrame Script API.
        // values: 0, 1
        options.put("enablejsapi", "1");

        return options;
    }

    // Runs the base handling first, then injects the hiding scripts on each finished load,
    // whatever mainDocument is.
    @Override
    public void webViewDidFinishLoadingURL(BKWebView webView, Uri uri, boolean mainDocument) {
        super.webViewDidFinishLoadingURL(webView, uri, mainDocument);

        if (isInfoHidden()) {
            insertStyleForHidingInfo();
        }
        if (mBlocksAds) {
            insertStyleForHidingAds();
        }
    }

    // Reads a bundled script asset and evaluates it in the page; the ad variant below works the
    // same way.
    protected void insertStyleForHidingInfo() {
        String css = BKAssetManager.getStringWithContentsOfFile("BaseKit/youtube_hiding_info.js");
        mWebView.evaluateJavascript(css);
    }

    protected void insertStyleForHidingAds() {
        String css = BKAssetManager.getStringWithContentsOfFile("BaseKit/youtube_hiding_ads.js");
        mWebView.evaluateJavascript(css);
    }

    // Builds a new list on each call holding two regular expressions for setBlockingURLPatterns:
    // the first joins many alternatives with | into one pattern, the second is a single pattern.
    protected ArrayList<String> getBlockingURLPatternsForAds() {
        ArrayList<String> blockingURLPatterns = NSArray.getArrayWithObjects(
                "(doubleclick\\.net)|" +
                        "(adservice\\.google\\.)|" +
                        "(youtube\\.com/api/stats)|" +
                        "(&ad_type=)|" +
                        "(&adurl=)|" +
                        "(&ad_cpn=)|" +
                        "(&ctier=L)|" +
                        "(-pagead-id.)|" +
                        "(doubleclick\\.com)|" +
                        "(/ad_status.)|" +
                        "(/api/ads/)|" +
                        "(/googleads)|" +
                        "(/pagead/gen_)|" +
                        "(/pagead/lvz?)|" +
                        "(/pubads.)|" +
                        "(/pubads_)|" +
                        "(/securepubads)|" +
                        "(=adunit&)|" +
                        "(googlesyndication\\.com)|" +
                        "(innovid\\.com)|" +
                        "(tubemogul\\.com)|" +
                        "(youtube\\.com/pagead/)|" +
                        "(google\\.com/pagead/)|" +
                        "(flashtalking\\.com)|" +
                        "(googleadservices\\.com)|" +
                        "(s0\\.2mdn\\.net/ads)|" +
                        "(youtube\\.com/ptracking)|" +
                        "(youtube\\.com/pagead)|" +
                        "(youtube\\.com/get_midroll_)",

                "youtube\\.com/annotations_invideo\\?"
        );

        return blockingURLPatterns;
    }

    // Set by loadWithVideoID and read by configureVideo and getOptions; null until the first load.
    private String mVideoID;
    private String mQuality;
    private boolean mShowsRelated;
    // Read before the first page load to install URL blocking, and after each load to inject the
    // ad-hiding script.
    private boolean mBlocksAds;
    private boolean mSubtitleHidden;
    private boolean mFitsScreenScale;
}
