/*
 * Base Android view for one document object. A static registry maps object type keys to view
 * subclasses. createViewForObject picks the most specific registered class, builds it at a
 * pixel-rounded frame, wires owner and delegate, then applies the object's properties. Properties
 * are read as strings through valueForProperty, which expands #{...} references to other views and
 * #_ to this view's own value before typed readers parse them. A life cycle of activate, suspend,
 * resume and deactivate fires the action and script hooks named in properties and forwards them to
 * the Delegate. Background work goes through addOperation, and image loaders post results through
 * performBlockOnMainThread, dropping them once the view is destroyed; the nested Bridge routes
 * script calls back into the script* methods.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKImageLoader;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKWebProcessPool;
import net.jalsavo.papyrus.basekit.BKXmlParser;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.CGAffineTransform;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.JSObject;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDateFormatter;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSLocale;
import net.jalsavo.papyrus.basekit.NSParagraphStyle;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSText;
import net.jalsavo.papyrus.basekit.NSThread;
import net.jalsavo.papyrus.basekit.NSTimeZone;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.basekit.UIGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.basekit.UIViewController;
import net.jalsavo.papyrus.basekit.UIVisualEffect;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Subclasses register with registerObjectClassForType and override the hooks near the end of the
 * class (state params, fitContent, answers, key and slave-view handling). Most base versions
 * return false or null, or do nothing. As gesture delegate the view forwards taps and pinches to
 * the Delegate but refuses touches in gestureRecognizerShouldReceiveTouch.
 */
@SuppressWarnings("unused")
public class PapyrusObjectView extends BKView implements UIGestureRecognizer.Delegate, PapyrusObjectViewExport {
    // Static data
    private static DispatchOnce sClassMapOnce = new DispatchOnce();
    /**
     * Keys are object types, optionally extended with the type and subtype properties as dotted
     * keys (see getObjectClassForObject). The map is created by the first
     * registerObjectClassForType call, so the lookups in getSizeForType and
     * getObjectClassForObject need at least one registration to have happened first.
     */
    private static HashMap<String, Class> sClassMap;

    // Static methods
    public static void registerObjectClassForType(final Class objectClass, final String type) {
        // dispatchOnce makes sure the map is created a single time, so repeated registrations add
        // to one shared map instead of replacing it and losing earlier entries.
        sClassMapOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object param) {
                sClassMap = new HashMap<String, Class>();
            }
        });
        // Registering a second class under the same key replaces the first; the last registration
        // wins.
        sClassMap.put(type, objectClass);
    }

    /**
     * Resolves the registered class for the key and reflectively calls its public static
     * getSizeWithHelper(PapyrusObjectHelper, Rect). invoke receives null as the target, so the
     * method must be static. Because getMethod also finds inherited public methods, a subclass
     * without its own version gets this class's zero-size one. An unknown key, a missing method or
     * any failure during the call (printed) all yield a 0 by 0 size.
     */
    public static Size getSizeForType(String type, PapyrusObjectHelper helper, Rect frame) {
        Class objectClass = sClassMap.get(type);
        if (objectClass != null) {
            try {
                Method method = objectClass.getMethod("getSizeWithHelper", PapyrusObjectHelper.class, Rect.class);
                Size size = (Size) method.invoke(null, helper, frame);
                return size;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new Size(0, 0);
    }

    /**
     * Base sizing hook that getSizeForType finds when a subclass declares none. Subclasses hide it
     * with a static method of the same signature, since static methods are not overridden.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0, 0);
    }

    /**
     * Scales an image's natural size to the layout. A non-zero content-ratio is used as it is;
     * otherwise the width property wins over height. For a 400 by 300 image with width 200 the
     * ratio is 200/400 = 0.5, giving 200 by 150. With actual-mode on, an image already narrower
     * than the limit keeps ratio 1, so a 150 by 100 image stays 150 by 100 instead of being
     * enlarged to 200 wide.
     */
    public static Size getSizeForImageNamed(String imageName, PapyrusObjectHelper helper) {
        Size size = helper.getSizeForImageNamed(imageName);

        // Determine ratio to fit the object view automatically
        float ratio = helper.floatValueForProperty("content-ratio", 0);
        // Zero marks an absent content-ratio, so a ratio written explicitly as 0 is recomputed as
        // well.
        if (ratio == 0) {
            float maxWidth = helper.resolveLengthForProperty("width");
            float maxHeight = helper.resolveLengthForProperty("height");
            boolean actualMode = helper.boolValueForProperty("actual-mode", false);
            // Both the limit and the image dimension must be positive, which also keeps the
            // division off a zero image width.
            if (maxWidth > 0 && size.width > 0) {
                ratio = (actualMode == false || size.width > maxWidth) ? (maxWidth / size.width) : 1.0f;
            }
            else
            if (maxHeight > 0 && size.height > 0) {
                ratio = (actualMode == false || size.height > maxHeight) ? (maxHeight / size.height) : 1.0f;
            }
            else {
                // With no usable limit the image keeps its natural size.
                ratio = 1.0f;
            }
        }

        float width = size.width * ratio;
        float height = size.height * ratio;
        return new Size(width, height);
    }

    /**
     * Measures a label within the width and height properties, treating 0 as unconstrained. When
     * no height is given, it is estimated as one line's height times maxLines: a 20-pixel line
     * with maxLines 3 gives a bound of 60. With maxLines 0 the estimate is 0, so the height stays
     * unbounded.
     */
    public static Size getSizeForLabel(String label, UIFont font, float lineSpacing, NSParagraphStyle.NSLineBreakMode lineBreakMode, int maxLines, PapyrusObjectHelper helper) {
        float width = helper.resolveLengthForProperty("width");
        float height = helper.resolveLengthForProperty("height");

        // Get size if height is not given
        if (height == 0) {
            Size size = NSString.getSizeWithFont(label, font);
            height = size.height * maxLines;
        }

        // Get bounding size if width or height is not given
        float boundingWidth = (width == 0) ? Float.MAX_VALUE : width;
        float boundingHeight = (height == 0) ? Float.MAX_VALUE : height;

        // The text is fitted into the bounding box, where Float.MAX_VALUE stands for no limit on
        // that side.
        Size boundingSize = NSString.getBoundingSize(label, new Size(boundingWidth, boundingHeight), font, lineSpacing, lineBreakMode, maxLines);

        // Adjust width and height to the maximum value
        boundingSize.width = Math.max((float) Math.ceil(boundingSize.width), width);
        // Both dimensions are rounded up to whole pixels and never fall below the given width or
        // height, so an explicit size acts as a minimum. A measured width of 87.2 gives 100 when
        // width is 100, and 88 when width is 0.
        boundingSize.height = Math.max((float) Math.ceil(boundingSize.height), height);

        return boundingSize;
    }

    /**
     * Reads both caption texts and their fonts through the helper and leaves the measuring to
     * PapyrusCaptionView.
     */
    public static float getCaptionHeightInWidth(float width, PapyrusObjectHelper helper) {
        String caption = helper.valueForProperty("caption");
        String subcaption = helper.valueForProperty("subcaption");
        UIFont captionFont = helper.resolveFontForProperty("caption-font", "0.8");
        UIFont subcaptionFont = helper.resolveFontForProperty("subcaption-font", "0.8");
        return PapyrusCaptionView.getHeightThatFitsInWidth(width, caption, subcaption, captionFont, subcaptionFont);
    }

    /**
     * Builds the view for an object, or returns null when no class is registered for it. The frame
     * comes from getFrameRectForObject, so it is already pixel-rounded. Owner and delegate are set
     * before setObject because setObject asks the delegate for the resource loader, font loader
     * and orientation. Reversing the order would call those methods on a null delegate.
     */
    public static PapyrusObjectView createViewForObject(PapyrusObject object, UIView owner, Delegate delegate, PapyrusObjectHelper helper) {
        Class objectClass = getObjectClassForObject(object);
        if (objectClass != null) {
            Rect rect = getFrameRectForObject(object);
            // createViewForClass instantiates the registered class, so that class must be a
            // PapyrusObjectView subclass for this cast to hold.
            PapyrusObjectView objectView = (PapyrusObjectView) UIView.createViewForClass(objectClass, owner.getContext(), rect);
            objectView.setOwner(owner);
            objectView.setDelegate(delegate);
            objectView.setObject(object, helper);
            return objectView;
        }
        return null;
    }

    /**
     * Picks the most specific registered class. For getType() "T" with type "image" and subtype
     * "zoom", it tries "T.image.zoom", then "T.image", then "T". An empty type skips straight to
     * the plain object type, and an empty subtype skips the three-part key. Returns null when even
     * the plain type is unregistered.
     */
    public static Class getObjectClassForObject(PapyrusObject object) {
        String type = object.valueForProperty("type");
        if (type.length() > 0) {
            String subtype = object.valueForProperty("subtype");
            if (subtype.length() > 0) {
                String subtypeKey = String.format("%s.%s.%s", object.getType(), type, subtype);
                if (sClassMap.containsKey(subtypeKey)) {
                    return sClassMap.get(subtypeKey);
                }
            }
            String typeKey = String.format("%s.%s", object.getType(), type);
            if (sClassMap.containsKey(typeKey)) {
                return sClassMap.get(typeKey);
            }
        }
        return sClassMap.get(object.getType());
    }

    /**
     * Rounds the object's frame to whole pixels. A positive width or height is never rounded down
     * to 0: 0.4 would round to 0 but is raised to 1. This matters because setObject hides any view
     * whose bounds are 0 by 0. Zero or negative sizes become 0.
     */
    public static Rect getFrameRectForObject(PapyrusObject object) {
        Rect rect = object.getFrame();
        float x = (float) Math.round(rect.x);
        float y = (float) Math.round(rect.y);
        float width = rect.width > 0 ? Math.max((float) Math.round(rect.width), 1) : 0;
        float height = rect.height > 0 ? Math.max((float) Math.round(rect.height), 1) : 0;

        return new Rect(x, y, width, height);
    }

    // Instance data
    private PapyrusObject mObject;
    /**
     * Receives every outside request. didDeactivate clears it to null, which is why several
     * methods check it before use.
     */
    private Delegate mDelegate;
    /**
     * Parent-side view supplied at creation; didDeactivate clears it as well.
     */
    private UIView mOwner;

    /**
     * Current theme name set through setTheme; subclasses read it directly.
     */
    protected String mTheme;
    /**
     * Whether reuse goes through suspend and resume. replaceObject uses its inverse for
     * mForceToResume.
     */
    private boolean mSuspendsWhenReuse;
    /**
     * When true, didActivate restores state and didDeactivate saves it through the delegate.
     */
    private boolean mSavesState;
    /**
     * When true, didActivate calls fitContent.
     */
    private boolean mFitsWhenLoading;
    private boolean mSimulatesFullscreen;
    /**
     * When true, setObject also reads the follow action, bounds and velocity that
     * followScrollOffset uses.
     */
    private boolean mFollowsScroll;

    /**
     * Set by activate and cleared by deactivate. addOperation uses it to choose between handing an
     * operation over now and deferring it.
     */
    private boolean mActivated;
    /**
     * Only meaningful while activated: suspend sets it and resume clears it.
     */
    private boolean mSuspended;
    /**
     * Set by deactivate whether or not the view was ever active. Main-thread callbacks check it so
     * late results do not reach a finished view.
     */
    private boolean mDestroyed;
    /**
     * Set by replaceObject when the view is reused without suspension. It lets the next resume run
     * once even though the view is not suspended.
     */
    protected boolean mForceToResume;

    /**
     * mOriginCenter is the center of the current frame; setContentOffset applies mContentOffset
     * relative to it.
     */
    protected Point mContentOffset, mOriginCenter;
    /**
     * Operations queued while the view is not activated. activate and resume flush them to the
     * delegate; deactivate discards them.
     */
    protected ArrayList<Runnable> mDeferredOperations;

    // Caches
    protected PapyrusResourceLoader mResourceLoader;
    /**
     * The loaders and orientation flag are fetched from the delegate in setObject and fetched
     * again on every replaceObject.
     */
    protected PapyrusFontLoader mFontLoader;
    /**
     * Selects the landscape or portrait variant in every image cache and load call.
     */
    protected boolean mIsLandscape;

    // Scroll support
    protected PapyrusObject.PapyrusFollowAction mFollowAction;
    /**
     * Clamp bounds for the Move action, or the visible box for Show and Hide; computed once in
     * setObject.
     */
    protected Point mMaxPoint, mMinPoint;
    /**
     * Scroll offset from the previous followScrollOffset call, so that Move works on the change
     * since then.
     */
    protected Point mLastScrollOffset;
    /**
     * Multiplier on the scroll change: 1 moves the view by exactly the scroll amount, 0.5 by half
     * of it.
     */
    protected float mVelocityWhenFollow;
    /**
     * Keyboard height currently applied to the frame; 0 means no keyboard adjustment is in effect.
     */
    protected float mLastKeyboardHeight;

    // Constructor
    public PapyrusObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        // Creates the collections before anything can call addOperation. It also captures the
        // starting center so that content offsets are measured from the initial frame.
        super.initAttributes();

        mDeferredOperations = new ArrayList<Runnable>();
        mLastScrollOffset = new Point(0, 0);

        mOriginCenter = getCenter();
        // Views start transparent; setObject later applies content-background-color.
        setBackgroundColor(Color.TRANSPARENT);
    }

    // Override
    @Override
    public void setFrame(Rect frame) {
        // Every frame change moves the reference center, so a later setContentOffset is measured
        // from the new frame rather than the old one.
        super.setFrame(frame);

        mOriginCenter = getCenter();
    }

    /**
     * Applies an object's properties to a freshly created view. The delegate must already be set,
     * since the last step asks it for loaders and orientation. The reuse, save, fit, fullscreen
     * and follow-scroll flags are read only here, not in replaceObject.
     */
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        mObject = object;
        setAutoresizingMask(autoresizingForProperty("autoresizing", 0));

        boolean hidden = boolValueForProperty("hidden", false);
        // A 0 by 0 view is hidden even when hidden is false, so objects with no size never show.
        hidden = (hidden == true) || getBounds().size().equals(new Size(0, 0));
        setHidden(hidden);

        setAlpha(floatValueForProperty("alpha", 1.0f));
        setRotation(floatValueForProperty("rotation", 0));
        setContentBackgroundColor(colorForProperty("content-background-color", Color.TRANSPARENT));
        // Lengths are resolved by the helper, while colors and plain numbers are parsed here from
        // the string value.
        setContentBorderWidth(helper.resolveLengthForProperty("content-border-width"));
        setContentBorderColor(colorForProperty("content-border-color", Color.BLACK));
        setContentBorderRadius(helper.resolveLengthForProperty("content-border-radius"));
        // Applied after the other styling; moves the center away from mOriginCenter by the offset.
        setContentOffset(helper.resolvePointForProperty("offset"));

        // The property can only turn touches off; a view that already has no interaction is left
        // as it is.
        if (isUserInteractionEnabled() && boolValueForProperty("ignore-touches", false)) {
            setUserInteractionEnabled(false);
        }
        // Shows the activity indicator from the start, styled by the indicator property.
        if (boolValueForProperty("waiting", false)) {
            startActivityIndicator();
        }

        // The property overrides the subclass default from shouldSuspendWhenReuse, which is true
        // in this class.
        mSuspendsWhenReuse = boolValueForProperty("suspends-when-reuse", shouldSuspendWhenReuse());
        mSavesState = boolValueForProperty("saves-state", false);
        mFitsWhenLoading = boolValueForProperty("fits-when-loading", false);
        mSimulatesFullscreen = boolValueForProperty("simulates-fullscreen", false);

        mFollowsScroll = boolValueForProperty("follows-scroll", false);
        // The follow fields stay null or 0 unless follows-scroll is on, so followScrollOffset is
        // only meaningful for such views.
        if (mFollowsScroll) {
            // Move is the default; with it, the bounds default to the current origin (see
            // getMaxPointWithHelper).
            mFollowAction = followActionForProperty("follow-action", PapyrusObject.PapyrusFollowAction.Move);
            mMaxPoint = getMaxPointWithHelper(helper, mFollowAction);
            mMinPoint = getMinPointWithHelper(helper, mFollowAction);
            mVelocityWhenFollow = floatValueForProperty("velocity-when-follow", 1.0f);
        }

        mResourceLoader = mDelegate.getResourceLoaderForObjectView(this);
        mFontLoader = mDelegate.getFontLoaderForObjectView(this);
        mIsLandscape = mDelegate.objectViewIsInLandscape(this);
    }

    public PapyrusObject getObject() {
        return mObject;
    }

    /**
     * Points a reused view at a new object. Unlike setObject, it takes the object's frame
     * unrounded. It does not reread ignore-touches, waiting, or the reuse, save, fit, fullscreen
     * and follow-scroll flags, so those keep the values taken from the first object.
     */
    public void replaceObject(PapyrusObject object, PapyrusObjectHelper helper) {
        mObject = object;
        // setFrame also resets mOriginCenter, so the offset applied below is measured from the new
        // frame.
        setFrame(object.getFrame());

        setAutoresizingMask(autoresizingForProperty("autoresizing", 0));

        boolean hidden = boolValueForProperty("hidden", false);
        hidden = (hidden == true) || getBounds().size().equals(new Size(0, 0));
        setHidden(hidden);

        setAlpha(floatValueForProperty("alpha", 1.0f));
        setRotation(floatValueForProperty("rotation", 0));
        setContentBackgroundColor(colorForProperty("content-background-color", Color.TRANSPARENT));
        setContentBorderWidth(helper.resolveLengthForProperty("content-border-width"));
        setContentBorderColor(colorForProperty("content-border-color", Color.BLACK));
        setContentBorderRadius(helper.resolveLengthForProperty("content-border-radius"));
        setContentOffset(helper.resolvePointForProperty("offset"));

        mResourceLoader = mDelegate.getResourceLoaderForObjectView(this);
        mFontLoader = mDelegate.getFontLoaderForObjectView(this);
        mIsLandscape = mDelegate.objectViewIsInLandscape(this);
        // A view that is not suspended on reuse is forced through one resume, so didResume still
        // fires for the new object.
        mForceToResume = !mSuspendsWhenReuse;
    }

    /**
     * Reuse test: the comparison is left to the object, with "reuse-id" passed as the key
     * argument.
     */
    public boolean isEqualToObject(PapyrusObject object) {
        if (getObject().isEqualToObject(object, "reuse-id")) {
            return true;
        }
        return false;
    }

    public boolean activated() {
        return mActivated;
    }

    public boolean suspended() {
        return mSuspended;
    }

    public boolean destroyed() {
        return mDestroyed;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setOwner(UIView owner) {
        mOwner = owner;
    }

    public UIView getOwner() {
        return mOwner;
    }

    public void setSuspendsWhenReuse(boolean suspendsWhenReuse) {
        mSuspendsWhenReuse = suspendsWhenReuse;
    }

    public boolean suspendsWhenReuse() {
        return mSuspendsWhenReuse;
    }

    public void setSavesState(boolean savesState) {
        mSavesState = savesState;
    }

    public boolean savesState() {
        return mSavesState;
    }

    public void setFitsWhenLoading(boolean fitsWhenLoading) {
        mFitsWhenLoading = fitsWhenLoading;
    }

    public boolean fitsWhenLoading() {
        return mFitsWhenLoading;
    }

    public void setSimulatesFullscreen(boolean simulatesFullscreen) {
        mSimulatesFullscreen = simulatesFullscreen;
    }

    public boolean simulatesFullscreen() {
        return mSimulatesFullscreen;
    }

    public void setFollowsScroll(boolean followsScroll) {
        mFollowsScroll = followsScroll;
    }

    public boolean followsScroll() {
        return mFollowsScroll;
    }

    /**
     * Read from the properties on each call rather than cached.
     */
    public boolean reloadsWhenAppear() {
        return boolValueForProperty("reloads-when-appear", false);
    }

    /**
     * Returns the nearest enclosing PapyrusBookView if there is one, otherwise the window's root
     * view cast to ViewGroup.
     */
    public ViewGroup getHostView() {
        // Get host view (bookView or rootView)
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null) {
            return bookView;
        }
        return (ViewGroup) getRootView();
    }

    /**
     * Black at alpha 128 of 255, about half opacity.
     */
    public int getDimColor() {
        return Color.argb(128, 0, 0, 0);
    }

    public PapyrusResourceLoader getResourceLoader() {
        return mResourceLoader;
    }

    public PapyrusFontLoader getFontLoader() {
        return mFontLoader;
    }

    public boolean isLandscape() {
        return mIsLandscape;
    }

    // Life cycle
    public void activate() {
        if (mActivated == false) {
            // Perform deferred actions
            for (Runnable operation : mDeferredOperations) {
                mDelegate.objectViewAddOperation(this, operation);
            }
            mDeferredOperations.clear();

            mActivated = true;
            didActivate();
        }
    }

    /**
     * Drops deferred operations without running them and fires didDeactivate, which clears the
     * delegate and owner. mDestroyed is set even for a view that was never activated, so pending
     * image callbacks are discarded either way.
     */
    public void deactivate() {
        if (mActivated == true) {
            // Cancel deferred actions
            mDeferredOperations.clear();

            mActivated = false;
            didDeactivate();
        }
        mDestroyed = true;
    }

    /**
     * Ignored unless the view is active and not yet suspended, so didSuspend fires once per
     * suspension.
     */
    public void suspend() {
        if (mActivated == true && mSuspended == false) {
            mSuspended = true;
            didSuspend();
        }
    }

    /**
     * Runs when the view is suspended, or once after replaceObject forced it. Any deferred
     * operations are flushed as in activate, then both flags are cleared before didResume.
     */
    public void resume() {
        if (mActivated == true && (mSuspended == true || mForceToResume == true)) {
            // Perform deferred actions
            for (Runnable operation : mDeferredOperations) {
                mDelegate.objectViewAddOperation(this, operation);
            }
            mDeferredOperations.clear();

            mSuspended = false;
            mForceToResume = false;
            didResume();
        }
    }

    /**
     * Does nothing without a delegate, which is the case after deactivation.
     */
    public void saveState() {
        if (mDelegate != null) {
            mDelegate.objectViewDidRequestToSaveState(this);
        }
    }

    public void restoreState() {
        if (mDelegate != null) {
            mDelegate.objectViewDidRequestToRestoreState(this);
        }
    }

    /**
     * Fires, in this order: the action-when-activate action with its params, the activate script,
     * restoreState when saves-state is on, fitContent when fits-when-loading is on, and
     * bringToTopmost when topmost is set. A script with form-when-activate is passed the form
     * name; without one, it gets a map holding only this view's id.
     */
    protected void didActivate() {
        String action = valueForProperty("action-when-activate", null);
        if (action != null) {
            HashMap props = paramsForProperty("params-when-activate");
            PapyrusDataActionParams params = new PapyrusDataActionParams(props);
            mDelegate.objectViewDidFireAction(this, action, params);
        }
        String script = valueForProperty("script-when-activate", null);
        if (script != null) {
            String form = valueForProperty("form-when-activate", null);
            if (form != null) {
                mDelegate.objectViewDidRequestToPerformScript(this, script, form);
            }
            else {
                // Double-brace initialisation creates an anonymous HashMap subclass holding the
                // single id entry.
                mDelegate.objectViewDidRequestToPerformScript(this, script, new HashMap<String, Object>() {{
                    put("id", getIdentifier());
                }});
            }
        }

        if (mSavesState == true) {
            restoreState();
        }
        if (mFitsWhenLoading == true) {
            fitContent();
        }
        if (boolValueForProperty("topmost", false) == true) {
            bringToTopmost();
        }
    }

    /**
     * Fires the deactivate action and script as didActivate does, then saves state. Saving has to
     * come before the delegate and owner are cleared at the end, since saveState goes through the
     * delegate. Afterwards, delegate-guarded methods do nothing.
     */
    protected void didDeactivate() {
        String action = valueForProperty("action-when-deactivate", null);
        if (action != null) {
            HashMap props = paramsForProperty("params-when-deactivate");
            PapyrusDataActionParams params = new PapyrusDataActionParams(props);
            mDelegate.objectViewDidFireAction(this, action, params);
        }
        String script = valueForProperty("script-when-deactivate", null);
        if (script != null) {
            String form = valueForProperty("form-when-deactivate", null);
            if (form != null) {
                mDelegate.objectViewDidRequestToPerformScript(this, script, form);
            }
            else {
                mDelegate.objectViewDidRequestToPerformScript(this, script, new HashMap<String, Object>() {{
                    put("id", getIdentifier());
                }});
            }
        }

        if (mSavesState == true) {
            saveState();
        }

        // Releases the references to the delegate and owner once the last delegate calls are done.
        mDelegate = null;
        mOwner = null;
    }

    /**
     * Same action-then-script pattern as didActivate, using the -when-suspend properties and with
     * no state handling.
     */
    protected void didSuspend() {
        String action = valueForProperty("action-when-suspend", null);
        if (action != null) {
            HashMap props = paramsForProperty("params-when-suspend");
            PapyrusDataActionParams params = new PapyrusDataActionParams(props);
            mDelegate.objectViewDidFireAction(this, action, params);
        }
        String script = valueForProperty("script-when-suspend", null);
        if (script != null) {
            String form = valueForProperty("form-when-suspend", null);
            if (form != null) {
                mDelegate.objectViewDidRequestToPerformScript(this, script, form);
            }
            else {
                mDelegate.objectViewDidRequestToPerformScript(this, script, new HashMap<String, Object>() {{
                    put("id", getIdentifier());
                }});
            }
        }
    }

    /**
     * Mirror of didSuspend for the -when-resume properties.
     */
    protected void didResume() {
        String action = valueForProperty("action-when-resume", null);
        if (action != null) {
            HashMap props = paramsForProperty("params-when-resume");
            PapyrusDataActionParams params = new PapyrusDataActionParams(props);
            mDelegate.objectViewDidFireAction(this, action, params);
        }
        String script = valueForProperty("script-when-resume", null);
        if (script != null) {
            String form = valueForProperty("form-when-resume", null);
            if (form != null) {
                mDelegate.objectViewDidRequestToPerformScript(this, script, form);
            }
            else {
                mDelegate.objectViewDidRequestToPerformScript(this, script, new HashMap<String, Object>() {{
                    put("id", getIdentifier());
                }});
            }
        }
    }

    /**
     * Depends on mObject, so it is only valid after setObject or replaceObject.
     */
    public String getIdentifier() {
        return mObject.getIdentifier();
    }

    /**
     * The view's own value: what "#_" expands to in valueForProperty, and what other views get for
     * a bare #{id} reference to this view.
     */
    public String getValue() {
        return valueForProperty("value");
    }

    /**
     * Applies a property set supplied by a script or an action. Only five keys are recognised; any
     * other key is ignored. Values are taken as strings: colors go through
     * PapyrusObject.colorForValue and numbers through NSString.floatValue. scale installs a
     * uniform scale transform, so 1.5 scales both axes by 1.5.
     */
    public void setProperties(HashMap<String, Object> properties) {
        for (String key : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, key);

            if (key.equals("content-background-color")) {
                int color = PapyrusObject.colorForValue(value);
                setContentBackgroundColor(color);
            }
            else
            if (key.equals("content-border-color")) {
                int color = PapyrusObject.colorForValue(value);
                setContentBorderColor(color);
            }
            else
            if (key.equals("alpha")) {
                float alpha = NSString.floatValue(value);
                setAlpha(alpha);
            }
            else
            if (key.equals("rotation")) {
                float degree = NSString.floatValue(value);
                setRotation(degree);
            }
            else
            if (key.equals("scale")) {
                float scale = NSString.floatValue(value);
                setTransform(CGAffineTransform.makeScale(scale, scale));
            }
        }
    }

    /**
     * state-key wins, then the object's identifier. The result is null when both are empty, so
     * such a view has no key.
     */
    public String getStateKey() {
        String stateKey = valueForProperty("state-key", null);
        if (stateKey != null) {
            return stateKey;
        }
        if (mObject.getIdentifier().length() > 0) {
            return mObject.getIdentifier();
        }
        return null;
    }

    /**
     * The theme is stored before didChangeTheme is notified, so the hook can also read getTheme().
     */
    public void setTheme(String theme) {
        mTheme = theme;
        didChangeTheme(theme);
    }

    public String getTheme() {
        return mTheme;
    }

    /**
     * Places the center at mOriginCenter plus the offset: with an origin center of (100, 50) and
     * an offset of (10, -5), the view is centred at (110, 45). setCenter is skipped when the
     * center is already there, and the offset is recorded either way.
     */
    public void setContentOffset(Point point) {
        float x = mOriginCenter.x + point.x;
        float y = mOriginCenter.y + point.y;
        if (getCenter().equals(new Point(x, y)) == false) {
            setCenter(new Point(x, y));
        }
        mContentOffset = point;
    }

    public Point getContentOffset() {
        return mContentOffset;
    }

    /**
     * Each content style accessor pair maps onto the view's own background, border or
     * corner-radius property.
     */
    public void setContentBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public int getContentBackgroundColor() {
        return getBackgroundColor();
    }

    public void setContentBorderWidth(float borderWidth) {
        setBorderWidth(borderWidth);
    }

    public float getContentBorderWidth() {
        return getBorderWidth();
    }

    public void setContentBorderColor(int borderColor) {
        setBorderColor(borderColor);
    }

    public int getContentBorderColor() {
        return getBorderColor();
    }

    public void setContentBorderRadius(float borderRadius) {
        setCornerRadius(borderRadius);
    }

    public float getContentBorderRadius() {
        return getCornerRadius();
    }

    /**
     * The path, URL and file helpers all forward to the loader obtained from the delegate, so
     * setObject or replaceObject must have run first.
     */
    public String getResourcePathWithName(String name) {
        return getResourceLoader().getResourcePathWithName(name);
    }

    public String getResourcePathWithName(String name, String directory) {
        return getResourceLoader().getResourcePathWithName(name, directory);
    }

    public String getDataPathWithName(String name) {
        return getResourceLoader().getDataPathWithName(name);
    }

    public String getDataPathWithName(String name, String directory) {
        return getResourceLoader().getDataPathWithName(name, directory);
    }

    public Uri getResourceURLWithName(String name) {
        return getResourceLoader().getResourceURLWithName(name);
    }

    public Uri getResourceURLWithName(String name, String directory) {
        return getResourceLoader().getResourceURLWithName(name, directory);
    }

    public String getStringWithContentsOfFile(String filename) {
        return getResourceLoader().getStringWithContentsOfFile(filename);
    }

    public String getStringWithContentsOfURL(Uri url) {
        return getResourceLoader().getStringWithContentsOfURL(url);
    }

    public byte[] getDataWithContentsOfFile(String filename) {
        return getResourceLoader().getDataWithContentsOfFile(filename);
    }

    public byte[] getDataWithContentsOfURL(Uri url) {
        return getResourceLoader().getDataWithContentsOfURL(url);
    }

    /**
     * Parses the XML in an operation that is queued or deferred through addOperation. The handler
     * is called only with a non-null result, and it runs inside the operation itself rather than
     * through performBlockOnMainThread as in the image loaders.
     */
    public void loadXmlDataAtURL(final Uri url, final HashMap<String, String> namespaces, final RunBlock handler) {
        addOperation(new Runnable() {
            public void run() {
                HashMap<String, Object> dict = (HashMap<String, Object>) BKXmlParser.parseContentsOfURL(url, namespaces);
                if (dict != null) {
                    handler.run(dict);
                }
            }
        });
    }

    /**
     * Delivers an image by name to the handler. A memory-cached image is handed over at once:
     * directly when on the main thread, posted there otherwise. On a miss, an operation loads it
     * from storage; if it is still missing, the operation tries downloadImageNamed and loads
     * again. A successful download also fires the download action and script. Results are posted
     * through performBlockOnMainThread and skipped once mDestroyed is set. If the image cannot be
     * found or fetched, the handler is not called.
     */
    public void loadImageForName(final String name, final RunBlock handler) {
        // cachedOnly true checks only the memory cache, so this call does no disk or network work
        // on the caller's thread.
        final UIImage image = getImageNamed(name, true);
        if (image == null) {
            addOperation(new Runnable() {
                public void run() {
                    UIImage image = getImageNamed(name, false);
                    if (image == null) {
                        boolean succeeded = downloadImageNamed(name);
                        if (succeeded == true) {
                            image = getImageNamed(name, false);
                            if (image != null) {
                                BaseKit.performBlockOnMainThread(new Runnable() {
                                    public void run() {
                                        // The view may have been deactivated while the download
                                        // ran, and the download hooks need the delegate.
                                        if (mDestroyed == false) {
                                            performActionWhenDownload();
                                            performScriptWhenDownload();
                                        }
                                    }
                                });
                            }
                        }
                    }

                    // Reached both when storage already had the image and after a successful
                    // download.
                    if (image != null) {
                        final UIImage finalImage = image;
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            public void run() {
                                if (mDestroyed == false) {
                                    handler.run(finalImage);
                                }
                            }
                        });
                    }
                }
            });
        }
        else {
            if (NSThread.isMainThread() == false) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        if (mDestroyed == false) {
                            handler.run(image);
                        }
                    }
                };
                BaseKit.performBlockOnMainThread(runnable);
            }
            else {
                handler.run(image);
            }
        }
    }

    /**
     * Loads several images and calls the handler once with all of them in name order. The list is
     * pre-filled with nulls so that each callback can write to its own index, and the handler runs
     * when no null slot remains. If any image fails to load, or the list of names is empty, the
     * handler does not run.
     */
    public void loadImageListForNames(ArrayList<String> names, final RunBlock handler) {
        final ArrayList<UIImage> imageList = new ArrayList<UIImage>();
        for (int i = 0; i < names.size(); i++) {
            imageList.add(null);
        }

        for (int i = 0; i < names.size(); i++) {
            final int index = i;
            loadImageForName(names.get(i), new RunBlock() {
                public void run(Object object) {
                    UIImage image = (UIImage) object;
                    imageList.set(index, image);

                    if (imageList.contains(null) == false) {
                        handler.run(imageList);
                    }
                }
            });
        }

    }

    /**
     * Loads an image from a URL using one cache name: the filename if given, otherwise a name
     * derived from the URL. The memory cache is checked first. On a miss, an operation tries local
     * storage, then the shared BKImageLoader. Downloaded images are written to storage unless
     * avoids-image-caching is "yes", and are put in the memory cache before the handler is posted.
     * A null download result produces no callback.
     */
    public void loadImageAtURL(final Uri url, String filename, final RunBlock handler) {
        final PapyrusResourceLoader resourceLoader = getResourceLoader();
        final String finalName = (filename != null) ? filename : getImageCacheNameForURL(url);
        final UIImage cachedImage = getResourceLoader().cachedImageNamed(finalName);

        if (cachedImage == null) {
            // Read on the calling thread before queueing, so the operation does not read
            // properties itself.
            final boolean avoidsCaching = avoidsImageCaching();
            addOperation(new Runnable() {
                public void run() {
                    final UIImage image = getImageNamed(finalName, false);
                    if (image != null) {
                        // Found in storage, so it goes into the memory cache under the same name
                        // and the next call takes the fast path.
                        resourceLoader.cacheImageForName(image, finalName);
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            public void run() {
                                if (mDestroyed == false) {
                                    handler.run(image);
                                }
                            }
                        });
                    }
                    else {
                        BKImageLoader.getSharedLoader().loadImageAtURL(url, new RunBlock() {
                            public void run(Object object) {
                                final UIImage loadedImage = (UIImage) object;

                                if (loadedImage != null) {
                                    // Only images written to storage fire the download action and
                                    // script.
                                    if (avoidsCaching == false) {
                                        resourceLoader.writeImageForName(finalName, loadedImage);

                                        BaseKit.performBlockOnMainThread(new Runnable() {
                                            public void run() {
                                                if (mDestroyed == false) {
                                                    performActionWhenDownload();
                                                    performScriptWhenDownload();
                                                }
                                            }
                                        });
                                    }

                                    resourceLoader.cacheImageForName(loadedImage, finalName);
                                    BaseKit.performBlockOnMainThread(new Runnable() {
                                        public void run() {
                                            if (mDestroyed == false) {
                                                handler.run(loadedImage);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        }
        else {
            // Cache hit: the handler runs on the main thread, and is posted there only when called
            // from another thread.
            if (NSThread.isMainThread() == false) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        if (mDestroyed == false) {
                            handler.run(cachedImage);
                        }
                    }
                });
            }
            else {
                handler.run(cachedImage);
            }
        }
    }

    /**
     * Decodes a data URL in an operation and posts the result. Unlike the other loaders, it calls
     * the handler even when decoding yields null.
     */
    public void loadImageWithDataURL(final String dataURL, final RunBlock handler) {
        addOperation(new Runnable() {
            public void run() {
                final UIImage image = UIImage.getImageWithDataURL(dataURL);
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        if (mDestroyed == false) {
                            handler.run(image);
                        }
                    }
                });
            }
        });
    }

    /**
     * Checks the memory cache first, keyed by name and orientation. With cachedOnly false, a miss
     * loads the image and caches it under the same key, so a second call for the same name is a
     * cache hit.
     */
    public UIImage getImageNamed(String name, boolean cachedOnly) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        UIImage image = resourceLoader.cachedImageNamed(name, isLandscape());
        if (image == null && cachedOnly == false) {
            image = resourceLoader.loadImageNamed(name, isLandscape());
            if (image != null) {
                resourceLoader.cacheImageForName(image, name, isLandscape());
            }
        }
        return image;
    }

    /**
     * The stretched image is cached under the plain name and orientation, so a later getImageNamed
     * for that name receives the stretched version from the cache. An entry already in the cache
     * is returned as it is, stretched or not.
     */
    public UIImage getStretchedImageNamed(String name) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        UIImage image = resourceLoader.cachedImageNamed(name, isLandscape());
        if (image == null) {
            image = resourceLoader.loadImageNamed(name, isLandscape());
            if (image != null) {
                image = image.getStretchedImage();
                resourceLoader.cacheImageForName(image, name, isLandscape());
            }
        }
        return image;
    }

    public UIImage getCachedImageNamed(String name) {
        return getResourceLoader().cachedImageNamed(name, isLandscape());
    }

    /**
     * Thumbnails are loaded through the loader and not cached here.
     */
    public UIImage getThumbnailImageNamed(String name, Size size) {
        return getResourceLoader().loadThumbnailImageNamed(name, isLandscape(), size);
    }

    public boolean downloadImageNamed(String name) {
        return getResourceLoader().downloadImageNamed(name, isLandscape());
    }

    /**
     * All or nothing: for three names with only two found, the result is null rather than a
     * partial list.
     */
    public ArrayList<UIImage> getImageListForNames(ArrayList<String> names, boolean cachedOnly) {
        ArrayList<UIImage> images = new ArrayList<UIImage>(names.size());
        for (String name : names) {
            UIImage image = getImageNamed(name, cachedOnly);
            if (image != null) {
                images.add(image);
            }
        }
        return images.size() == names.size() ? images : null;
    }

    /**
     * Builds numbered frame names: "walk.png" with count 3 gives walk_1.png, walk_2.png and
     * walk_3.png, numbering from 1.
     */
    public ArrayList<String> getImageNamesForName(String name, int count) {
        ArrayList<String> names = new ArrayList<String>(count);
        String nameWithoutExt = NSString.getStringByDeletingPathExtension(name);
        String ext = NSString.getPathExtension(name);
        for (int i = 0; i < count; i++) {
            names.add(String.format("%s_%d.%s", nameWithoutExt, i + 1, ext));
        }
        return names;
    }

    /**
     * Compares with the exact text "yes" instead of going through boolValueForProperty.
     */
    public boolean isImageDownloadable() {
        String value = valueForProperty("image-downloadable");
        return value != null && value.equals("yes");
    }

    public boolean avoidsImageCaching() {
        String value = valueForProperty("avoids-image-caching");
        return value != null && value.equals("yes");
    }

    /**
     * Tries default-image first, then a solid image in default-color at the view's current size.
     * Returns null when neither property is set.
     */
    public UIImage getDefaultImage() {
        UIImage image = imageForProperty("default-image", false);
        if (image == null) {
            image = imageWithColorForProperty("default-color", getBounds().size());
        }
        return image;
    }

    /**
     * Fills the list with count references to the one default image. Without a default image the
     * result is null, except for count 0, where the empty list already has the requested size.
     */
    public ArrayList<UIImage> getDefaultImagesForCount(int count) {
        ArrayList<UIImage> images = new ArrayList<UIImage>(count);
        UIImage image = getDefaultImage();
        if (image != null) {
            NSArray.addObjectForCount(images, image, count);
        }
        return images.size() == count ? images : null;
    }

    /**
     * Passes the image to the loader's retainImage, ignoring null images and a missing loader. It
     * returns its argument so calls can be chained.
     */
    public UIImage retainImage(UIImage image) {
        if (image != null && getResourceLoader() != null) {
            getResourceLoader().retainImage(image);
        }
        return image;
    }

    /**
     * Counterpart of retainImage, with the same guards.
     */
    public void releaseImage(UIImage image) {
        if (image != null && getResourceLoader() != null) {
            getResourceLoader().releaseImage(image);
        }
    }

    /**
     * Retains each image in turn and returns the same list.
     */
    public ArrayList<UIImage> retainImageList(ArrayList<UIImage> imageList) {
        for (UIImage image : NSArray.safeArray(imageList)) {
            retainImage(image);
        }
        return imageList;
    }

    public void releaseImageList(ArrayList<UIImage> imageList) {
        for (UIImage image : NSArray.safeArray(imageList)) {
            releaseImage(image);
        }
    }

    /**
     * The media server, sound lookup and playback go to the delegate; without one they do nothing
     * or return null.
     */
    public PapyrusMediaRelayServer getMediaRelayServerForBasePath(String basePath) {
        if (mDelegate != null) {
            return mDelegate.objectViewGetMediaRelayServerForBasePath(this, basePath);
        }
        return null;
    }

    public Number getSoundWithURL(Uri url) {
        if (mDelegate != null) {
            return mDelegate.objectViewGetSoundWithURL(this, url);
        }
        return null;
    }

    public void playSound(Number id) {
        if (mDelegate != null) {
            mDelegate.objectViewPlaySound(this, id);
        }
    }

    /**
     * While the view is active, the operation goes straight to the delegate, and is dropped if
     * there is none. Otherwise it waits in mDeferredOperations. After deactivate the view is
     * inactive again, so new operations collect in that list until a later activate.
     */
    public void addOperation(Runnable operation) {
        if (mActivated == true) {
            if (mDelegate != null) {
                mDelegate.objectViewAddOperation(this, operation);
            }
        }
        else {
            mDeferredOperations.add(operation);
        }
    }

    /**
     * Returns a property with its references expanded. Each #{ref} is replaced by
     * getValueForQualifiedIdentifier(ref), with every copy of the same reference replaced at once.
     * The loop repeats until no reference is left, so references produced by a substitution are
     * expanded too. If view title holds "Intro", "See #{title}" becomes "See Intro"; an unresolved
     * reference becomes "". Then #_ becomes this view's own value, and \" becomes a plain quote.
     */
    public String valueForProperty(String key) {
        String value = rawValueForProperty(key);

        while (true) {
            // Group 1 is the text between #{ and }, which may not contain # or }.
            String qualifiedIdentifier = NSString.searchStringWithPattern(value, "\\#\\{([^#\\}]+)\\}", 1);
            if (qualifiedIdentifier == null) {
                break;
            }
            String identifierValue = getValueForQualifiedIdentifier(qualifiedIdentifier);
            value = value.replace(String.format("#{%s}", qualifiedIdentifier), identifierValue);
        }

        // This replacement runs after the reference loop, so a #_ inside a substituted value is
        // replaced as well.
        if (value.contains("#_")) {
            value = value.replace("#_", getValue());
        }
        value = value.replace("\\\"", "\"");

        return value;
    }

    /**
     * Empty values are left out, so the result can be shorter than the key list.
     */
    public ArrayList<String> valuesForProperties(ArrayList<String> properties) {
        ArrayList<String> valueList = new ArrayList<String>();
        for (String property : properties) {
            String value = valueForProperty(property);
            if (value.length() > 0) {
                valueList.add(value);
            }
        }
        return valueList;
    }

    /**
     * An empty value counts as absent and yields the default. The typed readers below pass null as
     * the default so they can detect absence.
     */
    public String valueForProperty(String key, String defaultValue) {
        String value = valueForProperty(key);
        return (value != null && value.length() > 0) ? value : defaultValue;
    }

    /**
     * Each typed reader follows the same pattern: when the property is present and non-empty, it
     * is parsed with the matching PapyrusObject converter; otherwise the caller's default is
     * returned.
     */
    public int intValueForProperty(String key, int defaultValue) {
        String value = valueForProperty(key, null);
        return (value != null) ? PapyrusObject.intForValue(value) : defaultValue;
    }

    public float floatValueForProperty(String key, float defaultValue) {
        String value = valueForProperty(key, null);
        return (value != null) ? PapyrusObject.floatForValue(value) : defaultValue;
    }

    public double doubleValueForProperty(String key, double defaultValue) {
        String value = valueForProperty(key, null);
        return (value != null) ? PapyrusObject.doubleForValue(value) : defaultValue;
    }

    public boolean boolValueForProperty(String key, boolean defaultValue) {
        String value = valueForProperty(key, null);
        return (value != null) ? PapyrusObject.boolForValue(value) : defaultValue;
    }

    public Rect rectForProperty(String key, Rect defaultValue) {
        String value = valueForProperty(key, null);
        return (value != null) ? PapyrusObject.rectForValue(value) : defaultValue;
    }

    /**
     * Follows the same rule as the other readers; despite the name, its argument is a property
     * key.
     */
    public Point pointForValue(String key, Point defaultValue) {
        String value = valueForProperty(key);
        return (value != null && value.length() > 0) ? PapyrusObject.pointForValue(value) : defaultValue;
    }

    public Size sizeForProperty(String key, Size defaultValue) {
        String value = valueForProperty(key, null);
        return (value != null) ? PapyrusObject.sizeForValue(value) : defaultValue;
    }

    public NSRange rangeForProperty(String key, NSRange defaultValue) {
        String value = valueForProperty(key, null);
        return (value != null) ? PapyrusObject.rangeForValue(value) : defaultValue;
    }

    /**
     * Autoresizing is a list property (see valuesForProperty), and autoresizingForValues combines
     * the list into one mask.
     */
    public int autoresizingForProperty(String key, int defaultValue) {
        ArrayList<String> values = valuesForProperty(key);
        return (values != null) ? PapyrusObject.autoresizingForValues(values) : defaultValue;
    }

    public UIView.UIViewContentMode contentModeForProperty(String key, UIView.UIViewContentMode defaultValue) {
        String value = valueForProperty(key, null);
        return (value != null) ? PapyrusObject.contentModeForValue(value) : defaultValue;
    }

    public int indicatorStyleForProperty(String key, int defaultValue) {
        String value = valueForProperty(key, null);
        return (value != null) ? PapyrusObject.indicatorStyleForValue(value) : defaultValue;
    }

    public NSText.NSTextAlignment textAlignmentForProperty(String key, NSText.NSTextAlignment defaultValue) {
        String value = valueForProperty(key, null);
        return (value != null) ? PapyrusObject.textAlignmentForValue(value) : defaultValue;
    }

    public NSParagraphStyle.NSLineBreakMode lineBreakModeForProperty(String key, NSParagraphStyle.NSLineBreakMode defaultValue) {
        String value = valueForProperty(key, null);
        return (value != null) ? PapyrusObject.lineBreakModeForValue(value) : defaultValue;
    }

    public int colorForProperty(String key, int defaultValue) {
        String value = valueForProperty(key, null);
        return (value != null) ? PapyrusObject.colorForValue(value) : defaultValue;
    }

    public UIVisualEffect visualEffectForProperty(String key, UIVisualEffect defaultValue) {
        String value = valueForProperty(key, null);
        return (value != null) ? PapyrusObject.visualEffectForValue(value) : defaultValue;
    }

    public BKGeometry.BKGravity gravityForProperty(String key, BKGeometry.BKGravity defaultValue) {
        String value = valueForProperty(key, null);
        return (value != null) ? PapyrusObject.gravityForValue(value) : defaultValue;
    }

    /**
     * As with autoresizing, several orientation names are combined into one int.
     */
    public int orientationsForProperty(String key, int defaultValue) {
        ArrayList<String> valueList = valuesForProperty(key);
        return (valueList != null) ? PapyrusObject.orientationsForValues(valueList) : defaultValue;
    }

    public BKGeometry.BKOrientation orientationForProperty(String key, BKGeometry.BKOrientation defaultValue) {
        String value = valueForProperty(key, null);
        return (value != null) ? PapyrusObject.orientationForValue(value) : defaultValue;
    }

    public PapyrusObject.PapyrusSelectMode selectModeForProperty(String key, PapyrusObject.PapyrusSelectMode defaultValue) {
        String value = valueForProperty(key, null);
        return (value != null) ? PapyrusObject.selectModeForValue(value) : defaultValue;
    }

    public PapyrusObject.PapyrusGutterAlignment gutterAlignmentForProperty(String key, PapyrusObject.PapyrusGutterAlignment defaultValue) {
        String value = valueForProperty(key, null);
        return (value != null) ? PapyrusObject.gutterAlignmentForValue(value) : defaultValue;
    }

    public PapyrusObject.PapyrusFollowAction followActionForProperty(String key, PapyrusObject.PapyrusFollowAction defaultValue) {
        String value = valueForProperty(key, null);
        return (value != null) ? PapyrusObject.followActionForValue(value) : defaultValue;
    }

    /**
     * The URL, locale and time zone readers return null when the property is absent.
     */
    public Uri URLForProperty(String key) {
        String value = valueForProperty(key, null);
        return (value != null) ? NSURL.getURLWithString(value) : null;
    }

    /**
     * An absent interval gives 0.
     */
    public long timeIntervalForProperty(String key) {
        String value = valueForProperty(key, null);
        return (value != null) ? NSString.timeInterval(value) : 0;
    }

    public NSLocale localeForProperty(String key) {
        String value = valueForProperty(key, null);
        return (value != null) ? NSLocale.getLocaleWithIdentifier(value) : null;
    }

    public NSTimeZone timeZoneForProperty(String key) {
        String value = valueForProperty(key, null);
        return (value != null) ? NSTimeZone.getTimeZoneWithAbbreviation(value) : null;
    }

    /**
     * Reads the raw value without reference expansion or quote unescaping, so #{...} and #_ stay
     * in the returned format text.
     */
    public String formatForProperty(String key, String defaultValue) {
        String format = rawValueForProperty(key);
        return (format.length() > 0) ? format : defaultValue;
    }

    /**
     * The image readers treat the property value as an image name and return null when it is
     * absent.
     */
    public UIImage imageForProperty(String key, boolean cachedOnly) {
        String value = valueForProperty(key, null);
        return (value != null) ? getImageNamed(value, cachedOnly) : null;
    }

    public UIImage stretchedImageForProperty(String key) {
        String value = valueForProperty(key, null);
        return (value != null) ? getStretchedImageNamed(value) : null;
    }

    public UIImage thumbnailImageForProperty(String key, Size size) {
        String value = valueForProperty(key, null);
        return (value != null) ? getThumbnailImageNamed(value, size) : null;
    }

    public UIImage imageWithColorForProperty(String key, Size size) {
        String value = valueForProperty(key, null);
        // The color string is parsed with colorForValue and painted into an image of the given
        // size.
        return (value != null) ? UIImage.getImageWithColor(PapyrusObject.colorForValue(value), size) : null;
    }

    protected BKWebProcessPool processPoolForProperty(String key) {
        valueForProperty(key, null);
        return mDelegate.getWebProcessPoolForObjectView(this);
    }

    /**
     * Null when absent, which makes the list-based readers fall back to their default.
     */
    public ArrayList<String> valuesForProperty(String key) {
        String value = valueForProperty(key, null);
        return (value != null) ? NSString.values(value) : null;
    }

    /**
     * Never null: an absent property gives an empty map, so the action hooks can build params
     * unconditionally.
     */
    public HashMap<String, Object> paramsForProperty(String key) {
        String value = valueForProperty(key, null);
        return (value != null) ? NSString.params(value) : new HashMap<String, Object>();
    }

    /**
     * When the delegate names a modifier for the key, the object is asked with that modifier;
     * without a delegate or a modifier, the plain value is used.
     */
    public String rawValueForProperty(String key) {
        String modifier = getModifierForProperty(key);
        return (modifier != null) ? mObject.valueForPropertyWithModifier(key, modifier) : mObject.valueForProperty(key);
    }

    public String getModifierForProperty(String key) {
        return (mDelegate != null) ? mDelegate.objectViewGetModifierForProperty(this, key) : null;
    }

    /**
     * Snapshot of every property name with its plain value, using no modifier and no reference
     * expansion, unlike valueForProperty.
     */
    public HashMap<String, Object> getProperties() {
        HashMap<String, Object> properties = new HashMap<String, Object>();
        for (String key : getObject().getProperties()) {
            properties.put(key, getObject().valueForProperty(key));
        }
        return properties;
    }

    /**
     * Null once the delegate is gone.
     */
    public BKScriptContext getScriptContext() {
        return (mDelegate != null) ? mDelegate.getScriptContextForObjectView(this) : null;
    }

    /**
     * Nothing happens when the property is absent; otherwise the handler gets the image under the
     * same rules as loadImageForName.
     */
    public void loadImageForProperty(String key, final RunBlock handler) {
        String name = valueForProperty(key, null);
        if (name != null) {
            loadImageForName(name, new RunBlock() {
                public void run(Object object) {
                    final UIImage image = (UIImage) object;
                    handler.run(image);
                }
            });
        }
    }

    /**
     * Runs a named action on this view; unrecognised names are ignored. show with toggle true
     * hides a visible view and otherwise shows it. rotate converts a duration in seconds to
     * milliseconds, so 1.5 becomes 1500. script passes the form name when given, otherwise all the
     * action params.
     */
    public void performAction(String action, PapyrusActionParams params) {
        if (action.equals("property")) {
            // The properties param is a map that setProperties applies key by key.
            HashMap<String, Object> properties = params.paramsForProperty("properties");
            setProperties(properties);
        }
        else
        if (action.equals("show")) {
            boolean toggle = params.boolValueForProperty("toggle", false);
            if (toggle == true && isHidden() == false) {
                setHidden(true);
            }
            else {
                setHidden(false);
            }
        }
        else
        if (action.equals("hide")) {
            setHidden(true);
        }
        else
        if (action.equals("save")) {
            saveState();
        }
        else
        if (action.equals("restore")) {
            restoreState();
        }
        else
        if (action.equals("reset")) {
            resetStateParams();
        }
        else
        if (action.equals("wait")) {
            startActivityIndicator();
        }
        else
        if (action.equals("wait-done")) {
            stopActivityIndicator();
        }
        else
        if (action.equals("rotate")) {
            long duration = (long) (params.floatValueForProperty("duration", 1.0f) * 1000.0f);
            startRotationForDuration(duration, true);
        }
        else
        if (action.equals("stop-rotate")) {
            stopRotation();
        }
        else
        if (action.equals("script")) {
            String script = params.valueForProperty("script");
            if (script != null) {
                String form = params.valueForProperty("form");
                if (form != null) {
                    mDelegate.objectViewDidRequestToPerformScript(this, script, form);
                }
                else {
                    mDelegate.objectViewDidRequestToPerformScript(this, script, params.getAllValues());
                }
            }
        }
    }

    /**
     * Resolves the property value as a name in the "Sounds" resource directory, asks the delegate
     * for a sound id, and plays it. Each step is skipped when the one before it gave null.
     */
    public void playSoundForProperty(String key) {
        Uri url = null;
        Number id = null;

        String name = valueForProperty(key, null);
        if (name != null) {
            url = getResourceLoader().getResourceURLWithName(name, "Sounds");
        }

        if (url != null) {
            id = getSoundWithURL(url);
        }

        if (id != null) {
            playSound(id);
        }
    }

    /**
     * Same lookup as playSoundForProperty, without playing; returns true when the delegate
     * returned an id.
     */
    public boolean prepareSoundForProperty(String key) {
        Uri url = null;
        Number id = null;

        String name = valueForProperty(key, null);
        if (name != null) {
            url = getResourceLoader().getResourceURLWithName(name, "Sounds");
        }

        if (url != null) {
            id = getSoundWithURL(url);
        }

        return (id != null);
    }

    /**
     * Fires action-when-touched with its params. Nothing happens when the property is absent.
     */
    public void performActionWhenTouched() {
        String action = valueForProperty("action-when-touched", null);
        if (action != null) {
            HashMap props = paramsForProperty("params-when-touched");
            PapyrusDataActionParams params = new PapyrusDataActionParams(props);
            mDelegate.objectViewDidFireAction(this, action, params);
        }
    }

    /**
     * Lets callers check for a touch action without firing it.
     */
    public boolean hasActionWhenTouched() {
        return valueForProperty("action-when-touched", null) != null;
    }

    public void performScriptWhenTouched() {
        String script = valueForProperty("script-when-touched", null);
        if (script != null) {
            String form = valueForProperty("form-when-touched", null);
            // Unlike the life-cycle hooks, this passes the form even when it is absent, so a null
            // form reaches the String overload of the delegate.
            mDelegate.objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    public boolean hasScriptWhenTouched() {
        return valueForProperty("script-when-touched", null) != null;
    }

    /**
     * A screenshot property names an image to use instead; without one, the view is rendered into
     * an image.
     */
    public UIImage getScreenshot() {
        UIImage image = imageForProperty("screenshot", false);
        return (image != null) ? image : UIImage.getImageWithView(this);
    }

    public boolean usesForScreenshot() {
        return boolValueForProperty("uses-for-screenshot", false);
    }

    /**
     * Without a delegate, maximizing is allowed.
     */
    public boolean canMaximizeContent() {
        return (mDelegate != null) ? mDelegate.objectViewCanMaximizeContent(this) : true;
    }

    /**
     * Gives a portrait-shaped screen size whatever the current rotation: the shorter side becomes
     * the width, so 1920 by 1080 gives 1080 by 1920.
     */
    public Size getMaximizeSize() {
        Size size = BaseKit.getScreenSize();
        float width = Math.min(size.width, size.height);
        float height = Math.max(size.width, size.height);
        return new Size(width, height);
    }

    /**
     * Only condition "answer" can be met. With a group, every view in it must report the requested
     * answer (right, unless answer is wrong), so an empty group counts as met. Without a group, an
     * object property makes the condition true outright; otherwise this view's own isRightAnswer
     * or isWrongAnswer decides. Any other condition, including none, gives false.
     */
    public boolean meetsCondition() {
        if (valueForProperty("condition", "none").equals("answer")) {
            String answer = valueForProperty("answer", "right");
            String group = valueForProperty("group", null);
            if (group != null) {
                ArrayList<PapyrusObjectView> views = mDelegate.objectViewGetObjectViewsForGroup(this, group);

                if (answer.equals("wrong")) {
                    for (PapyrusObjectView view : views) {
                        if (view.isWrongAnswer() == false) {
                            return false;
                        }
                    }
                    return true;
                }
                else {
                    for (PapyrusObjectView view : views) {
                        if (view.isRightAnswer() == false) {
                            return false;
                        }
                    }
                    return true;
                }
            }
            else
            if (valueForProperty("object", null) != null) {
                return true;
            }
            else {
                if (answer.equals("wrong")) {
                    return isWrongAnswer();
                }
                else {
                    return isRightAnswer();
                }
            }
        }
        return false;
    }

    /**
     * Each identifier is passed to the delegate in turn; section handling is entirely up to the
     * delegate.
     */
    public void showSectionsForIdentifiers(ArrayList<String> identifiers) {
        for (String identifier : identifiers) {
            mDelegate.objectViewShowSectionForIdentifier(this, identifier);
        }
    }

    public void hideSectionsForIdentifiers(ArrayList<String> identifiers) {
        for (String identifier : identifiers) {
            mDelegate.objectViewHideSectionForIdentifier(this, identifier);
        }
    }

    /**
     * Identifiers with no matching view are skipped.
     */
    public void showObjectViewsForIdentifiers(ArrayList<String> identifiers) {
        for (String identifier : identifiers) {
            PapyrusObjectView objectView = mDelegate.objectViewGetObjectViewForIdentifier(this, identifier);
            if (objectView != null) {
                objectView.setHidden(false);
            }
        }
    }

    public void hideObjectViewsForIdentifiers(ArrayList<String> identifiers) {
        for (String identifier : identifiers) {
            PapyrusObjectView objectView = mDelegate.objectViewGetObjectViewForIdentifier(this, identifier);
            if (objectView != null) {
                objectView.setHidden(true);
            }
        }
    }

    /**
     * Moves or toggles the view as the scroll position changes. For Move, the origin shifts
     * against the scroll change times the velocity, then is clamped and rounded. Origin y 100,
     * previous offset 0, new offset 40 and velocity 0.5 give 100 - 20 = 80, kept within min-y and
     * max-y. With no min or max given for an axis, both default to the starting origin, so the
     * view stays put on that axis. Show and Hide test whether the scroll offset lies inside the
     * min/max box.
     */
    public void followScrollOffset(Point offset) {
        if (mFollowAction == PapyrusObject.PapyrusFollowAction.Move) {
            float x = getOrigin().x - (offset.x - mLastScrollOffset.x) * mVelocityWhenFollow;
            x = Math.min(Math.max(x, mMinPoint.x), mMaxPoint.x);
            x = (float) Math.round(x);

            float y = getOrigin().y - (offset.y - mLastScrollOffset.y) * mVelocityWhenFollow;
            y = Math.min(Math.max(y, mMinPoint.y), mMaxPoint.y);
            y = (float) Math.round(y);

            setFrame(new Rect(new Point(x, y), getBounds().size()));
        }
        if ((mFollowAction == PapyrusObject.PapyrusFollowAction.Show) || (mFollowAction == PapyrusObject.PapyrusFollowAction.Hide)) {
            // Both axes must lie inside the box. With the Show/Hide defaults (0 to
            // Float.MAX_VALUE), any non-negative offset is inside, so Show shows the view and Hide
            // hides it.
            if ((offset.x >= mMinPoint.x) && (offset.x <= mMaxPoint.x) && (offset.y >= mMinPoint.y) && (offset.y <= mMaxPoint.y)) {
                setHidden((mFollowAction == PapyrusObject.PapyrusFollowAction.Show) ? false : true);
            }
            else {
                setHidden((mFollowAction == PapyrusObject.PapyrusFollowAction.Hide) ? false : true);
            }
        }
        // Recorded for every action, so the next Move works on the change since this call.
        mLastScrollOffset = offset;
    }

    /**
     * Shifts and/or shrinks the view for a keyboard, animated over 300 ms, but only when no
     * adjustment is already in effect (mLastKeyboardHeight is 0). In portrait the bottom screen
     * edge is subtracted: a 300-pixel keyboard with a 20-pixel edge moves the view up by 280 and
     * shrinks it by 280. The height is recorded even when neither property is set.
     */
    public void applyKeyboardHeight(final float keyboardHeight) {
        boolean resizesOnKeyboard = boolValueForProperty("resizes-on-keyboard", false);
        boolean movesOnKeyboard = boolValueForProperty("moves-on-keyboard", false);

        float screenEdgeBottom = isLandscape() ? 0 : BaseKit.getScreenEdgeBottom();
        if (mLastKeyboardHeight == 0 && (resizesOnKeyboard == true || movesOnKeyboard == true)) {
            final float x = getFrame().x;
            final float y = getFrame().y - (movesOnKeyboard ? (keyboardHeight - screenEdgeBottom) : 0);
            final float width = getBounds().width;
            final float height = getBounds().height - (resizesOnKeyboard ? (keyboardHeight - screenEdgeBottom) : 0);
            BKAnimator.animateWithDuration(300, new Runnable() {
                public void run() {
                    setFrame(new Rect(x, y, width, height));
                }
            });
        }
        mLastKeyboardHeight = keyboardHeight;
    }

    /**
     * Reverses applyKeyboardHeight using the stored height, with the same edge adjustment and 300
     * ms animation, then marks that no adjustment is in effect.
     */
    public void resignKeyboardHeight() {
        boolean resizesOnKeyboard = boolValueForProperty("resizes-on-keyboard", false);
        boolean movesOnKeyboard = boolValueForProperty("moves-on-keyboard", false);

        float screenEdgeBottom = isLandscape() ? 0 : BaseKit.getScreenEdgeBottom();
        if (mLastKeyboardHeight != 0 && (resizesOnKeyboard == true || movesOnKeyboard == true)) {
            final float x = getFrame().x;
            final float y = getFrame().y + (movesOnKeyboard ? (mLastKeyboardHeight - screenEdgeBottom) : 0);
            final float width = getBounds().width;
            final float height = getBounds().height + (resizesOnKeyboard ? (mLastKeyboardHeight - screenEdgeBottom) : 0);
            BKAnimator.animateWithDuration(300, new Runnable() {
                public void run() {
                    setFrame(new Rect(x, y, width, height));
                }
            });
        }
        mLastKeyboardHeight = 0;
    }

    public void bringToTopmost() {
        if (mDelegate != null) {
            mDelegate.objectViewDidRequestToBringToTopmost(this);
        }
    }

    public void freezeWithMessage(String message) {
        if (mDelegate != null) {
            mDelegate.objectViewDidRequestToFreezeWithMessage(this, message);
        }
    }

    public void unfreeze() {
        if (mDelegate != null) {
            mDelegate.objectViewDidRequestToUnfreeze(this);
        }
    }

    /**
     * The indicator property chooses the style; the default is the platform's small inverse
     * progress bar style attribute.
     */
    public void startActivityIndicator() {
        int style = indicatorStyleForProperty("indicator", android.R.attr.progressBarStyleSmallInverse);
        startActivityIndicatorWithStyle(style);
    }

    /**
     * Resolves one #{...} reference. "id:prop" with exactly one colon gives property prop of the
     * view with that identifier, with both parts trimmed. A bare "id" gives that view's
     * getValue(). If no view has that identifier, it is treated as a group and the first non-empty
     * value in it is returned. Text with two colons falls to the bare-identifier branch as a
     * whole. Anything unresolved yields "", which removes the reference from the text.
     */
    protected String getValueForQualifiedIdentifier(String qualifiedIdentifier) {
        ArrayList<String> valueList = NSString.getComponentsSeparatedByString(qualifiedIdentifier, ":");
        if (valueList.size() == 2) {
            String identifier = valueList.get(0).trim();
            PapyrusObjectView objectView = mDelegate.objectViewGetObjectViewForIdentifier(this, identifier);
            if (objectView != null) {
                String code = valueList.get(1).trim();
                String value = objectView.valueForProperty(code);
                return value;
            }
            else {
                return "";
            }
        }
        else {
            PapyrusObjectView objectView = mDelegate.objectViewGetObjectViewForIdentifier(this, qualifiedIdentifier);
            if (objectView != null) {
                String value = objectView.getValue();
                return value;
            }
            else {
                for (PapyrusObjectView groupObjectView : NSArray.safeArray(mDelegate.objectViewGetObjectViewsForGroup(this, qualifiedIdentifier))) {
                    if (groupObjectView.getValue().length() > 0) {
                        return groupObjectView.getValue();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Cache name for a URL with no explicit filename: the md5String of the absolute URL under a
     * "~/" prefix, with the URL's extension, or jpg when it has none. The same URL therefore
     * always maps to the same cache entry.
     */
    protected String getImageCacheNameForURL(Uri url) {
        String hash = NSString.md5String(NSURL.getAbsoluteString(url));
        String ext = NSURL.getPathExtension(url);
        if (ext == null || ext.length() == 0) {
            ext = "jpg";
        }
        return NSString.getStringByAppendingPathExtension(String.format("~/%s", hash), ext);
    }

    /**
     * Upper follow bounds. A given max-x or max-y is resolved as a length. Otherwise Move uses the
     * current origin, so the view cannot move past where it started, and Show/Hide use
     * Float.MAX_VALUE, leaving that side open.
     */
    protected Point getMaxPointWithHelper(PapyrusObjectHelper helper, PapyrusObject.PapyrusFollowAction followAction) {
        final boolean relative = (followAction == PapyrusObject.PapyrusFollowAction.Move);

        float x, y;
        if (valueForProperty("max-x", null) != null) {
            x = helper.resolveLengthForProperty("max-x");
        }
        else {
            x = relative ? getOrigin().x : Float.MAX_VALUE;
        }
        if (valueForProperty("max-y", null) != null) {
            y = helper.resolveLengthForProperty("max-y");
        }
        else {
            y = relative ? getOrigin().y : Float.MAX_VALUE;
        }
        return new Point(x, y);
    }

    /**
     * Lower follow bounds, defaulting to the current origin for Move and to 0 for Show and Hide.
     */
    protected Point getMinPointWithHelper(PapyrusObjectHelper helper, PapyrusObject.PapyrusFollowAction followAction) {
        final boolean relative = (followAction == PapyrusObject.PapyrusFollowAction.Move);

        float x, y;
        if (valueForProperty("min-x", null) != null) {
            x = helper.resolveLengthForProperty("min-x");
        }
        else {
            x = relative ? getOrigin().x : 0;
        }
        if (valueForProperty("min-y", null) != null) {
            y = helper.resolveLengthForProperty("min-y");
        }
        else {
            y = relative ? getOrigin().y : 0;
        }
        return new Point(x, y);
    }

    /**
     * Returns the frame, bounds or center for scripts; any other type gives null.
     */
    protected Object getGeometryForType(String type) {
        if (type.equals("frame")) {
            return getFrame();
        }
        if (type.equals("bounds")) {
            return getBounds();
        }
        if (type.equals("center")) {
            return getCenter();
        }
        return null;
    }

    /**
     * Download hooks run on the main thread after a successful download and use getDelegate()
     * directly. Their callers in the image loaders check mDestroyed first.
     */
    protected void performActionWhenDownload() {
        String action = valueForProperty("action-when-download", null);
        if (action != null) {
            HashMap props = paramsForProperty("params-when-download");
            PapyrusDataActionParams params = new PapyrusDataActionParams(props);
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    /**
     * As with the touch script, a missing form is passed through as null.
     */
    protected void performScriptWhenDownload() {
        String script = valueForProperty("script-when-download", null);
        if (script != null) {
            String form = valueForProperty("form-when-download", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    /**
     * The key code is added to the params under key as a decimal string, so code 66 becomes "66".
     */
    protected void performActionWhenKeyDown(final int keyCode) {
        String action = valueForProperty("action-when-key-down", null);
        if (action != null) {
            HashMap props = paramsForProperty("params-when-key-down");
            PapyrusDataActionParams params = new PapyrusDataActionParams(props);
            params.setValueForProperty("key", NSString.getStringWithInteger(keyCode));
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    /**
     * Each has* check tells whether the matching property is set, without running anything.
     */
    protected boolean hasActionWhenKeyDown() {
        return valueForProperty("action-when-key-down", null) != null;
    }

    /**
     * Without a form, the script gets a map holding only the key code string; with a form, the key
     * code is not passed.
     */
    protected void performScriptWhenKeyDown(final int keyCode) {
        final String script = valueForProperty("script-when-key-down", null);
        if (script != null) {
            String form = valueForProperty("form-when-key-down", null);
            if (form != null) {
                getDelegate().objectViewDidRequestToPerformScript(this, script, form);
            }
            else {
                getDelegate().objectViewDidRequestToPerformScript(this, script, new HashMap<String, Object>() {{
                    put("key", NSString.getStringWithInteger(keyCode));
                }});
            }
        }
    }

    protected boolean hasScriptWhenKeyDown() {
        return valueForProperty("script-when-key-down", null) != null;
    }

    /**
     * Same as performActionWhenKeyDown, using the key-up properties.
     */
    protected void performActionWhenKeyUp(final int keyCode) {
        String action = valueForProperty("action-when-key-up", null);
        if (action != null) {
            HashMap props = paramsForProperty("params-when-key-up");
            PapyrusDataActionParams params = new PapyrusDataActionParams(props);
            params.setValueForProperty("key", NSString.getStringWithInteger(keyCode));
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    protected boolean hasActionWhenKeyUp() {
        return valueForProperty("action-when-key-up", null) != null;
    }

    /**
     * Key-up counterpart of performScriptWhenKeyDown, with the same form and key-map rule.
     */
    protected void performScriptWhenKeyUp(final int keyCode) {
        final String script = valueForProperty("script-when-key-up", null);
        if (script != null) {
            String form = valueForProperty("form-when-key-up", null);
            if (form != null) {
                getDelegate().objectViewDidRequestToPerformScript(this, script, form);
            }
            else {
                getDelegate().objectViewDidRequestToPerformScript(this, script, new HashMap<String, Object>() {{
                    put("key", NSString.getStringWithInteger(keyCode));
                }});
            }
        }
    }

    protected boolean hasScriptWhenKeyUp() {
        return valueForProperty("script-when-key-up", null) != null;
    }

    /**
     * The back hooks follow the touch pattern: params for the action, and for the script a form
     * passed through even when null.
     */
    protected void performActionWhenBack() {
        String action = valueForProperty("action-when-back", null);
        if (action != null) {
            HashMap props = paramsForProperty("params-when-back");
            PapyrusDataActionParams params = new PapyrusDataActionParams(props);
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    protected boolean hasActionWhenBack() {
        return valueForProperty("action-when-back", null) != null;
    }

    protected void performScriptWhenBack() {
        String script = valueForProperty("script-when-back", null);
        if (script != null) {
            String form = valueForProperty("form-when-back", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    protected boolean hasScriptWhenBack() {
        return valueForProperty("script-when-back", null) != null;
    }

    /**
     * Parses with the shared formatter while holding its lock, because the format and time zone
     * are set on that shared object and another thread could change them between setting and
     * parsing. The time zone stays set on the shared formatter afterwards, and a null time zone
     * leaves the previous one in place.
     */
    protected java.util.Date getDateFromString(String dateString, String format, NSTimeZone timeZone) {
        java.util.Date date = null;

        NSDateFormatter formatter = NSDateFormatter.getSharedFormatter();
        synchronized (formatter) {
            formatter.setDateFormat(format);
            if (timeZone != null) {
                formatter.setTimeZone(timeZone);
            }
            date = formatter.getDateFromString(dateString);
        }

        return date;
    }

    /**
     * Formatting counterpart, under the same lock; a null locale keeps the formatter's previous
     * locale.
     */
    protected String getStringFromDate(java.util.Date date, String format, NSLocale locale) {
        String string = null;

        NSDateFormatter formatter = NSDateFormatter.getSharedFormatter();
        synchronized (formatter) {
            formatter.setDateFormat(format);
            if (locale != null) {
                formatter.setLocale(locale);
            }
            string = formatter.getStringFromDate(date);
        }

        return string;
    }

    /**
     * Formats a time given in milliseconds, as java.util.Date takes it, always in GMT. GMT then
     * stays set on the shared formatter.
     */
    protected String getStringFromTime(long time, String format) {
        String string = null;

        NSDateFormatter formatter = NSDateFormatter.getSharedFormatter();
        synchronized (formatter) {
            java.util.Date date = new java.util.Date(time);
            NSTimeZone timeZone = NSTimeZone.getTimeZoneWithAbbreviation("GMT");
            formatter.setTimeZone(timeZone);
            formatter.setDateFormat(format);
            string = formatter.getStringFromDate(date);
        }

        return string;
    }

    // Abstract
    public void updateStatus() {

    }

    /**
     * Hook for subclasses with saveable state; null here means there is nothing to save.
     */
    public HashMap<String, Object> getStateParams() {
        return null;
    }

    public void setStateParams(HashMap<String, Object> params) {

    }

    /**
     * Called by the reset action; empty here.
     */
    public void resetStateParams() {

    }

    public void discardCaches() {

    }

    /**
     * Called by didActivate when fits-when-loading is on; does nothing here.
     */
    public void fitContent() {

    }

    /**
     * false means the direction was not handled.
     */
    public boolean handleDirection(BKGeometry.BKDirection direction, Rect rect) {
        return false;
    }

    @Override
    public boolean handleBackPressed(boolean animated) {
        return false;
    }

    // Public properties
    public boolean isWrongAnswer() {
        // A plain view counts as a wrong answer and never as a right one. In meetsCondition, such
        // a view in a group therefore satisfies answer wrong and blocks answer right.
        return true;
    }

    public boolean isRightAnswer() {
        return false;
    }

    public void reloadData() {

    }

    /**
     * Default for suspends-when-reuse, read in setObject.
     */
    protected boolean shouldSuspendWhenReuse() {
        return true;
    }

    public boolean isActionable() {
        return false;
    }

    /**
     * Called by setTheme after the theme is stored.
     */
    public void didChangeTheme(String theme) {

    }

    // UIGestureRecognizerDelegate
    public void didTapWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        // Gesture callbacks forward to the delegate only while it is still set.
        if (mDelegate != null) {
            mDelegate.objectViewDidTapWithGestureRecognizer(this, gestureRecognizer);
        }
    }

    public void didPinchWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        if (mDelegate != null) {
            mDelegate.objectViewDidPinchWithGestureRecognizer(this, gestureRecognizer);
        }
    }

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer gestureRecognizer, MotionEvent event) {
        // Refuses every touch for gesture recognizers that use this view as their delegate.
        return false;
    }

    // Slave views
    public void attachSlaveView(PapyrusObjectView slaveView) {

    }

    public void detachSlaveView(PapyrusObjectView slaveView) {

    }

    // Key input
    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Key handling returns false here, meaning the key was not consumed.
        return false;
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    // Exports
    public static class Bridge extends JSObject implements Export {
        /**
         * Cleared by deactivate; from then on every export call does nothing, and the
         * value-returning ones return null.
         */
        private boolean mActivated;
        private PapyrusObjectView mObjectView;

        /**
         * A new bridge starts active and passes the Export interface to JSObject.
         */
        public Bridge(BKScriptContext context, PapyrusObjectView objectView) {
            super(context, Export.class);
            mObjectView = objectView;
            mActivated = true;
        }

        public void deactivate() {
            mActivated = false;
        }

        /**
         * The param object is cast to a map; the action itself runs on the main thread inside
         * scriptPerformAction.
         */
        public void action(String action, Object param) {
            BKScriptContext scriptContext = (BKScriptContext) getContext();
            if (mActivated) {
                mObjectView.scriptPerformAction(scriptContext, action, (HashMap<String, Object>) param);
            }
        }

        public void property(Object param) {
            BKScriptContext scriptContext = (BKScriptContext) getContext();
            if (mActivated) {
                mObjectView.scriptPropertyWithDataDict(scriptContext, (HashMap<String, Object>) param);
            }
        }

        public String value(String property, Object block) {
            String retval = null;

            BKScriptContext scriptContext = (BKScriptContext) getContext();
            if (mActivated) {
                retval = mObjectView.scriptValueForProperty(scriptContext, property, block);
            }
            return retval;
        }

        public String format(String property) {
            String retval = null;

            BKScriptContext scriptContext = (BKScriptContext) getContext();
            if (mActivated) {
                retval = mObjectView.scriptFormatForProperty(scriptContext, property);
            }
            return retval;
        }

        /**
         * Results pass through toValue before they return to the script; view also casts its param
         * to String.
         */
        public Object data(String key, Object param) {
            BKScriptContext scriptContext = (BKScriptContext) getContext();
            if (mActivated) {
                return toValue(mObjectView.scriptDataForKey(scriptContext, key, param));
            }
            return null;
        }

        public Object view(String key, Object param) {
            BKScriptContext scriptContext = (BKScriptContext) getContext();
            if (mActivated) {
                return toValue(mObjectView.scriptViewForKey(scriptContext, key, (String) param));
            }
            return null;
        }

        public void geometry(String type, Object block) {
            BKScriptContext scriptContext = (BKScriptContext) getContext();
            if (mActivated) {
                mObjectView.scriptGeometryForType(scriptContext, type, block);
            }
        }

        /**
         * Script rects and points are converted with toRect and toPoint before they reach the
         * view.
         */
        public void layout(Object rect) {
            BKScriptContext scriptContext = (BKScriptContext) getContext();
            if (mActivated) {
                mObjectView.scriptChangeLayout(scriptContext, toRect(rect));
            }
        }

        public void move(Object point) {
            BKScriptContext scriptContext = (BKScriptContext) getContext();
            if (mActivated) {
                mObjectView.scriptMoveToPoint(scriptContext, toPoint(point));
            }
        }

        public void center(Object point) {
            BKScriptContext scriptContext = (BKScriptContext) getContext();
            if (mActivated) {
                mObjectView.scriptCenterToPoint(scriptContext, toPoint(point));
            }
        }

        public void call(String name, Object params, Object callback) {
            BKScriptContext scriptContext = (BKScriptContext) getContext();
            if (mActivated) {
                mObjectView.scriptCallForName(scriptContext, name, (ArrayList<Object>) params, callback);
            }
        }
    }

    /**
     * Wraps the params with safeDictionary and runs the action through performBlockOnMainThread,
     * skipping it if the view has been destroyed by then.
     */
    @Override
    public void scriptPerformAction(BKScriptContext scriptContext, final String action, HashMap<String, Object> paramsDict) {
        final PapyrusDataActionParams params = new PapyrusDataActionParams(NSDictionary.safeDictionary(paramsDict));
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                if (destroyed() == false) {
                    performAction(action, params);
                }
            }
        });
    }

    /**
     * The properties are applied later on the main thread, unless the view is destroyed first.
     */
    @Override
    public void scriptPropertyWithDataDict(BKScriptContext scriptContext, final HashMap<String, Object> dataDict) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                if (destroyed() == false) {
                    setProperties(dataDict);
                }
            }
        });
    }

    /**
     * With a callback block, the value is read on the main thread and the callback is queued on
     * the script context with the value as its only argument; the method itself returns null at
     * once. Without a block, the value is read on the calling thread and returned. An empty or
     * null property name reads getValue().
     */
    @Override
    public String scriptValueForProperty(final BKScriptContext context, final String property, final Object block) {
        if (block != null) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                public void run() {
                    if (destroyed() == false) {
                        final String value;
                        if (property != null && property.length() > 0) {
                            value = valueForProperty(property);
                        }
                        else {
                            value = getValue();
                        }
                        Runnable runnable = new Runnable() {
                            public void run() {
                                context.callWithArguments(block, NSArray.getArrayWithObjects(new Object[]{ value }));
                            }
                        };
                        context.addOperation(runnable);
                    }
                }
            });
            return null;
        }
        else {
            if (property != null && property.length() > 0) {
                return valueForProperty(property);
            }
            return getValue();
        }
    }

    /**
     * Returns the unexpanded format text, or null when the property is empty.
     */
    @Override
    public String scriptFormatForProperty(BKScriptContext scriptContext, String property) {
        return formatForProperty(property, null);
    }

    /**
     * Subclass hook for script data lookups; null here.
     */
    @Override
    public Object scriptDataForKey(BKScriptContext scriptContext, String key, Object value) {
        return null;
    }

    @Override
    public Object scriptViewForKey(BKScriptContext scriptContext, String key, String identifier) {
        return null;
    }

    /**
     * Reads the frame, bounds or center on the main thread and queues the callback on the script
     * context with that value. Nothing happens without a block or after destruction.
     */
    @Override
    public void scriptGeometryForType(final BKScriptContext context, final String type, final Object block) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                if ((destroyed() == false) && (block != null)) {
                    final Object geometry = getGeometryForType(type);
                    Runnable runnable = new Runnable() {
                        public void run() {
                            context.callWithArguments(block, NSArray.getArrayWithObjects(new Object[]{ geometry }));
                        }
                    };
                    context.addOperation(runnable);
                }
            }
        });
    }

    /**
     * Sets the frame on the main thread; setFrame also resets mOriginCenter.
     */
    @Override
    public void scriptChangeLayout(BKScriptContext scriptContext, final Rect rect) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                if (destroyed() == false) {
                    setFrame(rect);
                }
            }
        });
    }

    /**
     * Moves the origin and keeps the current size, which is read when the block runs.
     */
    @Override
    public void scriptMoveToPoint(BKScriptContext scriptContext, final Point point) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                if (destroyed() == false) {
                    setFrame(new Rect(point, getBounds().size()));
                }
            }
        });
    }

    @Override
    public void scriptCenterToPoint(BKScriptContext scriptContext, final Point point) {
        // A null point means the center of the superview.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                if (destroyed() == false) {
                    if (point == null) {
                        setCenter(UIView.getBounds((View) getParent()).getCenter());
                    } else {
                        setCenter(point);
                    }
                }
            }
        });
    }

    /**
     * Named calls from scripts do nothing in this class.
     */
    @Override
    public void scriptCallForName(BKScriptContext context, String name, ArrayList<Object> params, Object block) {

    }

    // Script interface
    public interface Export {
        /**
         * The surface scripts see; Bridge maps each method to the script* method with the same
         * purpose.
         */
        void action(String action, Object params);
        void property(Object dataDict);
        String value(String property, Object block);
        String format(String property);
        Object data(String key, Object block);
        Object view(String key, Object param);
        void geometry(String type, Object block);
        void layout(Object rect);
        void move(Object point);
        void center(Object point);
        void call(String name, Object params, Object callback);
    }

    /**
     * Everything the view needs from its container: lookups of other views, operation scheduling,
     * action and script dispatch, state saving, sounds, loaders and context.
     */
    public interface Delegate {
        // Access views
        PapyrusObjectView objectViewGetObjectViewForIdentifier(PapyrusObjectView objectView, String identifier);
        ArrayList<PapyrusObjectView> objectViewGetObjectViewsForGroup(PapyrusObjectView objectView, String group);
        ArrayList<PapyrusObjectView> objectViewGetObjectViewsForOwner(PapyrusObjectView objectView, String owner);
        PapyrusInputMark objectViewGetInputMarkForIdentifier(PapyrusObjectView objectView, String identifier);
        PapyrusInputMark objectViewGetInputMarkForObject(PapyrusObjectView objectView, PapyrusObject object);

        // Create object
        PapyrusObjectView objectViewCreateViewForObject(PapyrusObjectView objectView, PapyrusObject object, PapyrusObjectHelper helper, PapyrusSbmlView sbmlView);

        // Access media relay server
        PapyrusMediaRelayServer objectViewGetMediaRelayServerForBasePath(PapyrusObjectView objectView, String basePath);

        // Manage life cycle
        void objectViewAddOperation(PapyrusObjectView objectView, Runnable runnable);

        // Interaction
        void objectViewDidFireAction(PapyrusObjectView objectView, String action, PapyrusActionParams params);
        /**
         * Two script overloads: one takes a form name, the other a params map.
         */
        void objectViewDidRequestToPerformScript(PapyrusObjectView objectView, String source, String name);
        void objectViewDidRequestToPerformScript(PapyrusObjectView objectView, String source, HashMap<String, Object> scriptParams);
        void objectViewDidRequestToSaveState(PapyrusObjectView objectView);
        void objectViewDidRequestToRestoreState(PapyrusObjectView objectView);
        void objectViewDidPressButton(PapyrusObjectView objectView, PapyrusButton button, PapyrusObject object);
        void objectViewDidPressCheckBox(PapyrusObjectView objectView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects);
        void objectViewDidChangeStateForControl(PapyrusObjectView objectView, PapyrusInputControl control, PapyrusObject object);
        void objectViewWillMaximizeContent(PapyrusObjectView objectView);
        void objectViewDidRestoreContent(PapyrusObjectView objectView);
        boolean objectViewCanMaximizeContent(PapyrusObjectView objectView);
        void objectViewLoadSectionForIdentifier(PapyrusObjectView objectView, String identifier, PapyrusSbmlScrollView scrollView);
        void objectViewShowSectionForIdentifier(PapyrusObjectView objectView, String identifier);
        void objectViewHideSectionForIdentifier(PapyrusObjectView objectView, String identifier);
        void objectViewWillBeginScrolling(PapyrusObjectView objectView);
        void objectViewDidEndScrolling(PapyrusObjectView objectView);
        void objectViewDidRequestToBringToTopmost(PapyrusObjectView objectView);
        void objectViewDidRequestToFreezeWithMessage(PapyrusObjectView objectView, String message);
        void objectViewDidRequestToUnfreeze(PapyrusObjectView objectView);
        void objectViewDidTapWithGestureRecognizer(PapyrusObjectView objectView, UIGestureRecognizer gestureRecognizer);
        void objectViewDidPinchWithGestureRecognizer(PapyrusObjectView objectView, UIGestureRecognizer gestureRecognizer);

        // Access modifier
        String objectViewGetModifierForProperty(PapyrusObjectView objectView, String key);

        // Access sound
        Number objectViewGetSoundWithURL(PapyrusObjectView objectView, Uri url);
        void objectViewPlaySound(PapyrusObjectView objectView, Number id);

        // Access environment
        HashMap<String, String> getEnvironmentForObjectView(PapyrusObjectView objectView);

        // Access special resources
        PapyrusInputHandler getInputHandlerForObjectView(PapyrusObjectView objectView);
        BKWebProcessPool getWebProcessPoolForObjectView(PapyrusObjectView objectView);

        // Access common resources
        PapyrusResourceLoader getResourceLoaderForObjectView(PapyrusObjectView objectView);
        PapyrusFontLoader getFontLoaderForObjectView(PapyrusObjectView objectView);
        /**
         * Read into mIsLandscape by setObject and replaceObject.
         */
        boolean objectViewIsInLandscape(PapyrusObjectView objectView);

        // Access context
        BKScriptContext getScriptContextForObjectView(PapyrusObjectView objectView);
        UIViewController getRootViewControllerForObjectView(PapyrusObjectView objectView);

        // Access page info
        int getCurrentPageForObjectView(PapyrusObjectView objectView);

        // Determine background loading
        boolean needsBackgroundLoadingForObjectView(PapyrusObjectView objectView);
    }
}
