/*
 * Hosts one compiled SBML page. It compiles markup text, a file, or a section of an existing page
 * or book into a PapyrusPage. It then either draws the page itself in onDraw or leaves drawing to
 * an attached Renderer, and it builds one PapyrusObjectView per embedded object. Every load ends
 * in didLoadPage, which stores the page, fills mObjects through buildObjects and creates the views
 * in loadObjects; with background loading the compile runs in a block handed to
 * BaseKit.performBlockInBackground, and mLoadSignature lets stale results be dropped. Queries,
 * form collection, key handling and lifecycle calls walk mObjects and recurse into views nested in
 * PapyrusSbmlObjectView. Touches on styled links are highlighted and turned into actions, and
 * nearly all outward events go to the Delegate.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKWebProcessPool;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.basekit.UIViewController;
import net.jalsavo.papyrus.sbml.Document;
import net.jalsavo.papyrus.sbml.Page;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Serves as the delegate for its own object views, tab bar views and input handler. Callbacks from
 * those children arrive here, and most of them are relayed to mDelegate with this view as the
 * sender.
 */
public class PapyrusSbmlView extends BKView implements
        PapyrusObjectView.Delegate, PapyrusTabBarView.Delegate, PapyrusInputHandler.Delegate {
    /**
     * Stamp of the most recent load request: the current time in milliseconds, cast to int. Each
     * deferred step captures the value it started with and installs its result only if this field
     * still holds that value. cancelLoading overwrites the field.
     */
    protected int mLoadSignature;
    /**
     * True when the current page was loaded for a section identifier. In that case buildObjects
     * keeps objects whose display is None and drops the objects that belong to nested section
     * contents.
     */
    protected boolean mPartialPage;
    /**
     * Set by activateObjects and cleared by deactivateObjects. While it is true, views created
     * later in loadObjectWithHelper are activated or resumed as soon as they are added, just as
     * activateObjects would do.
     */
    protected boolean mObjectsActivated;
    /**
     * Identifiers handed to the page renderer as hidden sections. Created lazily on the first hide
     * and emptied on every page load, so hidden state never carries over to a new page.
     */
    protected HashSet<String> mHiddenSectionIdentifiers;
    /**
     * Derived in didLoadPage as the inverse of the page's lazy-unloading flag. When false,
     * destroyObjects parks views in mObjectViewsToUnload instead of removing and releasing them at
     * once.
     */
    protected boolean mUnloadsImmediately;
    /**
     * Copied from the page on load. When true, onDraw draws nothing and invalidate skips the base
     * invalidation, though an attached renderer is still notified.
     */
    protected boolean mSkipsDrawing;
    /**
     * Views held back by destroyObjects under lazy unloading. They are removed and released at the
     * start of the next loadObjects or during the next destroyObjects, so at most one batch waits
     * at a time.
     */
    protected ArrayList<UIView> mObjectViewsToUnload;
    /**
     * Drawable taken from the page in didLoadPage. onDraw stretches it over the full view bounds
     * before drawing the page.
     */
    protected Drawable mPageBackgroundColor;
    /**
     * Style found under the finger at touch begin for the action, script or link property. It is
     * null when the touch did not start on such a style, and that null is what routes move, end
     * and cancel events to the touch script instead.
     */
    protected String mClickedStyle;
    /**
     * Highlight colour the clicked style had before highlightLink replaced it.
     * clearHighlightForLink writes it back; when it is null, the property is removed instead.
     */
    protected String mClickedStyleHighlightColor;
    protected PapyrusInputHandler mInputHandler;
    protected UIView mHoveredView;

    private PapyrusPage mPage;
    /**
     * Section node matching the identifier of a partial load, or null for a whole page.
     * getTopSection prefers it, and getSectionForIdentifier accepts only sections related to it.
     */
    private Section mSectionNode;
    protected ArrayList<PapyrusObject> mObjects;
    /**
     * Section views collected in loadObjectWithHelper. getSectionForIdentifier declines any
     * section covered by one of them, and destroyObjects resets the list to null.
     */
    protected ArrayList<PapyrusSectionView> mSectionViews;
    /**
     * When set, invalidate notifies it and addView hands object views to it, and onDraw stops
     * drawing the page itself.
     */
    private Renderer mRenderer;
    private String mIdentifier;
    /**
     * Requested layout size for compiling. A zero size, the default from initAttributes, makes
     * every compile use the current bounds instead.
     */
    private Size mPageSize;
    private float mFontSize;
    private float mFontScale;
    private String mTheme;
    /**
     * Chooses between compiling on the calling thread, which returns success directly, and
     * compiling in a background block, which returns false and reports through the delegate.
     */
    private boolean mUsesBackgroundLoading;
    private Delegate mDelegate;

    public PapyrusSbmlView(Context context) {
        super(context);
    }

    public PapyrusSbmlView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusSbmlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusSbmlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Clears the will-not-draw flag so that Android calls onDraw for this view, which is where
        // the page is painted.
        setWillNotDraw(false);

        // Zero page size here means that compilePage* falls back to the view's bounds at compile
        // time.
        mPageSize = new Size(0, 0);
        mFontSize = PapyrusFontFactory.getDefaultFontSize();
        mFontScale = 1.0f;
        mTheme = "White";
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
    }

    public PapyrusPage getPage() {
        return mPage;
    }

    public Section getSectionNode() {
        return mSectionNode;
    }

    public ArrayList<PapyrusObject> getObjects() {
        return mObjects;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setPageSize(Size pageSize) {
        mPageSize = pageSize;
    }

    public Size getPageSize() {
        return mPageSize;
    }

    public void setFontSize(float fontSize) {
        mFontSize = fontSize;
    }

    public float getFontSize() {
        return mFontSize;
    }

    public void setFontScale(float fontScale) {
        mFontScale = fontScale;
    }

    public float getFontScale() {
        return mFontScale;
    }

    public void setUsesBackgroundLoading(boolean usesBackgroundLoading) {
        mUsesBackgroundLoading = usesBackgroundLoading;
    }

    public boolean usesBackgroundLoading() {
        return mUsesBackgroundLoading;
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            // A StackOverflowError thrown while drawing drops this frame and schedules another
            // draw instead of propagating. The frame's content is then lost until that redraw
            // runs.
            super.draw(canvas);
        }
        catch (StackOverflowError e) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With a renderer attached, drawing goes through mRenderer.sbmlViewDidRequestToDrawPage
        // from invalidate, so this view paints only when it owns drawing, has a page and the page
        // does not skip drawing.
        if (mPage != null && !mSkipsDrawing && mRenderer == null) {
            // canvas에 페이지를 그린다.
            PapyrusSbmlViewRenderer pageRenderer = new PapyrusSbmlViewRenderer(mPage, mTheme);
            // The background drawable is resized to the current bounds on every draw, so a resize
            // needs no extra bookkeeping here.
            if (mPageBackgroundColor != null) {
                int boundsWidth = (int) getBounds().width;
                int boundsHeight = (int) getBounds().height;
                mPageBackgroundColor.setBounds(0, 0, boundsWidth, boundsHeight);
                mPageBackgroundColor.draw(canvas);
            }

            // The canvas is attached to the renderer only for this call and detached right after.
            // A new renderer is built every frame from mPage and mTheme, so a theme change takes
            // effect on the next draw.
            pageRenderer.setCanvas(canvas);
            pageRenderer.drawPageForRect(getBounds(), getHiddenSections());
            pageRenderer.setCanvas(null);
        }
    }

    @Override
    public void invalidate()
    {
        // The base invalidation needs a page and drawing not skipped. The renderer is notified in
        // every case, even with no page loaded, so it can redraw on its own terms.
        if (mPage != null && !mSkipsDrawing) {
            super.invalidate();
        }
        if (mRenderer != null) {
            mRenderer.sbmlViewDidRequestToDrawPage(this);
        }
    }

    // Object views are handed to the renderer when one is set.
    @Override
    public void addView(View view) {
        // loadObjectWithHelper adds every new object view through this method, so when a renderer
        // is set, no PapyrusObjectView becomes a child of this view. Any other kind of view is
        // still added normally.
        if (mRenderer != null && view instanceof PapyrusObjectView) {
            mRenderer.sbmlViewAddObjectView(this, (PapyrusObjectView)view);
        }
        else {
            super.addView(view);
        }
    }

    public void setTheme(String theme) {
        // The theme must be non-null. Setting the current theme again does nothing, and only a
        // real change triggers a redraw.
        if (!theme.equals(mTheme)) {
            mTheme = theme;
            invalidate();
        }
    }

    public String getTheme() {
        return mTheme;
    }

    public boolean loadSbmlText(String sbmlText, HashMap<String, String> environment) {
        return loadSbmlText(sbmlText, environment, null);
    }

    public boolean loadSbmlText(final String sbmlText, final HashMap<String, String> environment,
                                final HashMap<String, String> templateVariables) {
        // Every load first records a fresh signature. Any earlier background load still running
        // then finds a mismatch and discards its page.
        mLoadSignature = (int) (new Date().getTime());

        // Background mode returns false at once. The outcome arrives later through
        // sbmlViewDidFinishLoading, and getPage is null if the compile failed.
        if (mUsesBackgroundLoading) {
            final int signature = mLoadSignature;
            BaseKit.performBlockInBackground(new Runnable() {
                public void run() {
                    // Null maps are replaced through NSDictionary.safeDictionary before compiling,
                    // so callers may pass null for environment or template variables.
                    PapyrusPage page = compilePageWithText(sbmlText,
                            NSDictionary.safeDictionary(environment),
                            NSDictionary.safeDictionary(templateVariables));
                    synchronized (PapyrusSbmlView.this) {
                        // cancelLoading or a newer load changes mLoadSignature, so a compile that
                        // finishes after deactivateObjects or a later load is dropped and never
                        // installs its page.
                        if (mLoadSignature == signature) {
                            didLoadPage(page, null);
                        }
                    }
                }
            });
            return false;
        }
        else {
            // Foreground mode calls didLoadPage even when the compile failed. A failed load
            // therefore sets mPage and mSectionNode to null and still notifies the delegate.
            PapyrusPage page = compilePageWithText(sbmlText,
                    NSDictionary.safeDictionary(environment),
                    NSDictionary.safeDictionary(templateVariables));
            synchronized (this) {
                didLoadPage(page, null);
            }
            // Returns true only when compiling produced a page. Object creation and the delegate
            // callback have already run by then.
            return page != null;
        }
    }

    public boolean loadContentsOfFileNamed(String fileName, HashMap<String, String> environment) {
        return loadContentsOfFileNamed(fileName, environment, null);
    }

    public boolean loadContentsOfFileNamed(final String fileName, final HashMap<String, String> environment,
                                           final HashMap<String, String> templateVariables) {
        // Same signature and threading scheme as loadSbmlText, but compiling from a file name
        // through compilePageWithFile.
        mLoadSignature = (int)(new Date().getTime());

        if (mUsesBackgroundLoading) {
            final int signature = mLoadSignature;
            BaseKit.performBlockInBackground(new Runnable() {
                public void run() {
                    PapyrusPage page = compilePageWithFile(fileName,
                            NSDictionary.safeDictionary(environment),
                            NSDictionary.safeDictionary(templateVariables));
                    synchronized (PapyrusSbmlView.this) {
                        if (mLoadSignature == signature) {
                            didLoadPage(page, null);
                        }
                    }
                }
            });
            return false;
        }
        else {
            PapyrusPage page = compilePageWithFile(fileName,
                    NSDictionary.safeDictionary(environment),
                    NSDictionary.safeDictionary(templateVariables));
            synchronized (this) {
                didLoadPage(page, null);
            }
            return page != null;
        }
    }

    /**
     * Recompiles one section of an already loaded page, reusing that page's orientation, font
     * factory and resource loader. Passing the identifier to didLoadPage marks the result as a
     * partial page.
     */
    public boolean loadSectionForIdentifier(final String identifier, final PapyrusPage fromPage) {
        mLoadSignature = (int)(new Date().getTime());

        if (mUsesBackgroundLoading) {
            final int signature = mLoadSignature;
            BaseKit.performBlockInBackground(new Runnable() {
                public void run() {
                    PapyrusPage page = compilePageWithSection(fromPage, identifier);
                    synchronized (PapyrusSbmlView.this) {
                        if (mLoadSignature == signature) {
                            didLoadPage(page, identifier);
                        }
                    }
                }
            });
            return false;
        }
        else {
            PapyrusPage page = compilePageWithSection(fromPage, identifier);
            synchronized (this) {
                didLoadPage(page, identifier);
            }
            return page != null;
        }
    }

    public boolean loadSectionForIdentifier(final String identifier, final PapyrusBook book) {
        return loadSectionForIdentifier(identifier, book, null);
    }

    public boolean loadSectionForIdentifier(final String identifier, final PapyrusBook book,
                                            final String document) {
        // Book variant of the section load. A null document name is passed through
        // NSString.safeString, and the orientation comes from the book rather than from an
        // environment map.
        mLoadSignature = (int)(new Date().getTime());

        if (mUsesBackgroundLoading) {
            final int signature = mLoadSignature;
            BaseKit.performBlockInBackground(new Runnable() {
                public void run() {
                    PapyrusPage page = compilePageWithSection(book, identifier,
                            NSString.safeString(document));
                    synchronized (PapyrusSbmlView.this) {
                        if (mLoadSignature == signature) {
                            didLoadPage(page, identifier);
                        }
                    }
                }
            });
            return false;
        }
        else {
            PapyrusPage page = compilePageWithSection(book, identifier,
                    NSString.safeString(document));
            synchronized (PapyrusSbmlView.this) {
                didLoadPage(page, identifier);
            }
            return page != null;
        }
    }

    /**
     * Draws the page region given by rect into an external canvas, with the region's top-left at
     * the canvas origin. For rect (100, 200, 300, 400), the clip is (0, 0, 300, 400) and the
     * translate is (-100, -200), so page point (100, 200) lands at canvas (0, 0).
     */
    public void drawPageForRect(Canvas canvas, Rect rect) {
        canvas.save();
        // The clip is applied before the translate, so it is expressed in output coordinates.
        // Swapping the two would clip the wrong area.
        canvas.clipRect(0, 0, rect.width, rect.height);
        canvas.translate(-rect.x, -rect.y);

        if (mPage != null) {
            PapyrusSbmlViewRenderer pageRenderer = new PapyrusSbmlViewRenderer(mPage, mTheme);
            pageRenderer.setCanvas(canvas);
            pageRenderer.drawPageForRect(rect, getHiddenSections());
            pageRenderer.setCanvas(null);
        }
        // Restores the clip and translation saved above even when there is no page, leaving the
        // caller's canvas state unchanged.
        canvas.restore();
    }

    public Drawable getPageBackgroundColor() {
        return mPageBackgroundColor;
    }

    @Override
    public Size getSizeThatFits()
    {
        // The fit size comes from the compiled page's own fit width and height. It is 0 by 0 while
        // no page is loaded.
        if (mPage != null) {
            float width = getWidthThatFits(mPage);
            float height = getHeightThatFits(mPage);
            return new Size(width, height);
        }
        return new Size(0, 0);
    }

    //----------------------------------------------------------------------------------------------
    // Object Management
    //----------------------------------------------------------------------------------------------

    public PapyrusObjectView createViewForStockObject(PapyrusObject object, UIView parentView, PapyrusObjectHelper helper) {
        // Builds the built-in view for an object and registers this view as its target. The action
        // names match the public methods buttonPressed, checkBoxPressed and stateChanged further
        // down, which relay to the delegate.
        PapyrusObjectView objectView =
                PapyrusObjectView.createViewForObject(object, parentView, this, helper);
        // Buttons and check boxes are tested before the general input control case, so each gets
        // only its own action and not stateChanged as well.
        if (objectView instanceof PapyrusButton) {
            PapyrusButton button = (PapyrusButton)objectView;
            button.addTargetWithAction(this, "buttonPressed");
            return button;
        }
        else if (objectView instanceof PapyrusCheckBox) {
            PapyrusCheckBox checkBox = (PapyrusCheckBox)objectView;
            checkBox.addTargetWithAction(this, "checkBoxPressed");
            return checkBox;
        }
        else if (objectView instanceof PapyrusInputControl) {
            PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
            inputControl.addTargetWithAction(this, "stateChanged");
        }
        return objectView;
    }

    public boolean hasObjects() {
        // False both when mObjects is null and when it is empty. buildObjects stores null instead
        // of an empty list.
        return mObjects != null && mObjects.size() > 0;
    }

    public PapyrusObject getObjectForIdentifier(String identifier) {
        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        // Depth-first search. Each object is compared before the views nested inside it, and the
        // first match wins, so an identifier used both here and in a nested page resolves to this
        // page's object.
        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            // A null identifier argument never matches, because equals is called on the object's
            // identifier.
            if (object.getIdentifier().equals(identifier)) {
                return object;
            }
            if (objectView instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)objectView;

                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    PapyrusObject resObject = sbmlView.getObjectForIdentifier(identifier);
                    if (resObject != null) {
                        return resObject;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects every object whose group equals the argument, across all nesting levels. An object
     * that matches and is itself an SBML object view contributes itself first, then the matches
     * inside it.
     */
    public ArrayList<PapyrusObject> getObjectsForGroup(String group) {
        ArrayList<PapyrusObject> filteredObjects= new ArrayList<PapyrusObject>();

        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (object.getGroup().equals(group)) {
                filteredObjects.add(object);
            }
            if (objectView instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)objectView;

                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    filteredObjects.addAll(sbmlView.getObjectsForGroup(group));
                }
            }
        }
        return filteredObjects;
    }

    /**
     * Same walk as getObjectsForGroup, matching the owner property.
     */
    public ArrayList<PapyrusObject> getObjectsForOwner(String owner) {
        ArrayList<PapyrusObject> filteredObjects= new ArrayList<PapyrusObject>();

        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (object.getOwner().equals(owner)) {
                filteredObjects.add(object);
            }
            if (objectView instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)objectView;

                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    filteredObjects.addAll(sbmlView.getObjectsForOwner(owner));
                }
            }
        }
        return filteredObjects;
    }

    /**
     * Same walk as getObjectsForGroup, matching the pair property. Input controls use it to find
     * the partners of a paired control.
     */
    public ArrayList<PapyrusObject> getObjectsForPair(String pair) {
        ArrayList<PapyrusObject> filteredObjects= new ArrayList<PapyrusObject>();

        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (object.getPair().equals(pair)) {
                filteredObjects.add(object);
            }
            if (objectView instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)objectView;

                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    filteredObjects.addAll(sbmlView.getObjectsForPair(pair));
                }
            }
        }
        return filteredObjects;
    }

    /**
     * Keeps only objects that are marked random and belong to the group. shuffleRandomObjects
     * permutes the positions of exactly this set.
     */
    public ArrayList<PapyrusObject> getRandomObjectsForGroup(String group) {
        ArrayList<PapyrusObject> filteredObjects= new ArrayList<PapyrusObject>();

        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (object.isRandom() && object.getGroup().equals(group)) {
                filteredObjects.add(object);
            }
            if (objectView instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)objectView;

                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    filteredObjects.addAll(sbmlView.getRandomObjectsForGroup(group));
                }
            }
        }
        return filteredObjects;
    }

    /**
     * Returns each distinct non-empty group name found here or in nested views. The order is that
     * of the HashSet, not page order, so callers must not rely on it.
     */
    public ArrayList<String> enumerateGroups() {
        HashSet<String> groups = new HashSet<String>();

        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            // Objects with an empty group are skipped, so shuffleRandomObjects never treats
            // ungrouped objects as one group.
            if (object.getGroup().length() > 0)
                groups.add(object.getGroup());
            if (objectView instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)objectView;

                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    groups.addAll(sbmlView.enumerateGroups());
                }
            }
        }
        return new ArrayList<String>(groups);
    }

    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // Returns null both when no object has the identifier and when the object has no view yet.
        // Objects whose type starts with "sbml:" get no view in loadObjects.
        PapyrusObject object = getObjectForIdentifier(identifier);
        return object != null && object.getView() != null ?
                (PapyrusObjectView)object.getView() : null;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        // Objects without a view are skipped, so the result can be shorter than the list from
        // getObjectsForGroup.
        ArrayList<PapyrusObject> objects = getObjectsForGroup(group);
        ArrayList<PapyrusObjectView> objectViews = new ArrayList<PapyrusObjectView>(objects.size());
        for (PapyrusObject object : objects) {
            if (object.getView() != null) {
                objectViews.add((PapyrusObjectView)object.getView());
            }
        }
        return objectViews;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        // Same as getObjectViewsForGroup, filtered by owner.
        ArrayList<PapyrusObject> objects = getObjectsForOwner(owner);
        ArrayList<PapyrusObjectView> objectViews = new ArrayList<PapyrusObjectView>(objects.size());
        for (PapyrusObject object : objects) {
            if (object.getView() != null) {
                objectViews.add((PapyrusObjectView)object.getView());
            }
        }
        return objectViews;
    }

    public PapyrusTopSection getTopSection() {
        // The section of a partial load takes priority. Otherwise the document's first child
        // section is used, and the result is null with no page or no sections. A new wrapper is
        // built on each call, so properties are re-read every time.
        Document document = mPage != null ? mPage.getImpl().getDocument() : null;
        Section node = mSectionNode;

        if (node == null && document != null && document.getChildSectionCount() > 0) {
            node = document.getChildSectionAt(0);
        }
        return node != null ?
                new PapyrusTopSection(node, mPage) : null;
    }

    public HashMap<String, Object> getFormDataForIdentifier(final String identifier) {
        // A form section found on this page is handled here, even if it yields an empty map. Only
        // when getSectionForIdentifier returns null are nested views searched in order, and the
        // first non-null map wins.
        Section section = getSectionForIdentifier(identifier, "form");
        if (section != null) {
            return getFormDataForSection(section);
        }

        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (objectView instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)objectView;

                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    HashMap<String, Object> formData = sbmlView.getFormDataForIdentifier(identifier);
                    if (formData != null) {
                        return formData;
                    }
                }
            }
        }
        return null;
    }

    public boolean validateFormDataForIdentifier(String identifier) {
        // With no form found anywhere, the result is true. In the nested fallback, any nested view
        // whose form fails stops the walk with false.
        Section section = getSectionForIdentifier(identifier, "form");
        if (section != null) {
            return validateFormDataForSection(section);
        }

        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (objectView instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)objectView;

                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    if (!sbmlView.validateFormDataForIdentifier(identifier)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Gathers input values inside the section; a null section means every input control on this
     * page. For controls "a" and "b" both in group "q1", whichever non-empty value comes later in
     * mObjects ends up under key "q1".
     */
    public HashMap<String, Object> getFormDataForSection(Section section) {
        HashMap<String, Object> formData = new HashMap<String, Object>();

        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            // An object counts only if its node lies under the section. A section view object must
            // also belong to the same section family; otherwise its controls belong to another
            // form.
            if (section != null) {
                if (!section.isAncestorOf(object.getObjectBox().getNode())) {
                    continue;
                }
                if (objectView instanceof PapyrusSectionView &&
                        !((PapyrusSectionView)objectView).isFamilySection(section)) {
                    continue;
                }
            }
            if (objectView instanceof PapyrusInputControl) {
                PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
                // The group name is the key when present, which lets grouped controls share one
                // entry. Otherwise the control's own identifier is used.
                String key = object.getGroup().length() > 0 ? object.getGroup() :
                    inputControl.getIdentifier();
                // Empty values are left out, so a blank control adds no key rather than an empty
                // string.
                if (inputControl.getValue().length() > 0) {
                    formData.put(key, inputControl.getValue());
                }
                continue;
            }
            if (objectView instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)objectView;

                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    // Nested views are passed null, so once an SBML object view lies inside the
                    // section, all of its controls count. Its keys overwrite earlier keys with the
                    // same name.
                    formData.putAll(sbmlView.getFormDataForSection(null));
                }
            }
        }
        return formData;
    }

    /**
     * Stops at the first failing control in mObjects order and returns false. Controls outside the
     * section are ignored under the same filter as getFormDataForSection.
     */
    public boolean validateFormDataForSection(Section section) {
        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (section != null) {
                if (!section.isAncestorOf(object.getObjectBox().getNode())) {
                    continue;
                }
                if (objectView instanceof PapyrusSectionView &&
                        !((PapyrusSectionView)objectView).isFamilySection(section)) {
                    continue;
                }
            }
            if (objectView instanceof PapyrusInputControl) {
                PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
                if (!inputControl.validate()) {
                    // The first invalid control takes focus, so the user lands on the field to
                    // correct.
                    inputControl.becomeFirstResponder();
                    return false;
                }
                continue;
            }
            if (objectView instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)objectView;

                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    if (!sbmlView.validateFormDataForSection(null)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns the first view flagged for screenshots, checking each object before the views nested
     * inside it.
     */
    public PapyrusObjectView getObjectViewForScreenshot() {
        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (objectView != null && objectView.usesForScreenshot()) {
                return objectView;
            }
            if (objectView instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)objectView;

                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    PapyrusObjectView resObjectView = sbmlView.getObjectViewForScreenshot();
                    if (resObjectView != null) {
                        return resObjectView;
                    }
                }
            }
        }
        return null;
    }

    public void showSectionForIdentifier(String identifier) {
        // If nothing was ever hidden there is no set to update. The view is still redrawn.
        if (mHiddenSectionIdentifiers != null) {
            mHiddenSectionIdentifiers.remove(identifier);
        }
        invalidate();
    }

    public void hideSectionForIdentifier(String identifier) {
        if (mHiddenSectionIdentifiers == null) {
            mHiddenSectionIdentifiers = new HashSet<String>();
        }
        // Duplicate identifiers are ignored by the set. The renderer receives them through
        // getHiddenSections on the next draw.
        mHiddenSectionIdentifiers.add(identifier);
        invalidate();
    }

    public Number getSoundWithURL(Uri url) {
        // Returns null without a delegate, since sounds are loaded only through it.
        return mDelegate != null ? mDelegate.sbmlViewGetSoundWithURL(this, url) : null;
    }

    public void playSound(Number soundID) {
        if (mDelegate != null) {
            mDelegate.sbmlViewPlaySound(this, soundID);
        }
    }

    public PapyrusInputHandler getInputHandler() {
        // Created lazily with this view as its delegate. The handler's group and pair lookups and
        // its answer and pairing callbacks therefore come back here.
        if (mInputHandler == null) {
            mInputHandler = new PapyrusInputHandler();
            mInputHandler.setDelegate(this);
        }
        return mInputHandler;
    }

    public boolean reloadsWhenResize() {
        // Reads a boolean property of the top section. It is false when there is no page, no
        // section, or no such property.
        PapyrusTopSection topSection = getTopSection();
        return topSection != null && topSection.boolValueForProperty("reloads-when-resize", false);
    }

    public boolean fitsToPage() {
        PapyrusTopSection topSection = getTopSection();
        return topSection != null && topSection.boolValueForProperty("fits-to-page", false);
    }

    public boolean isTouchInLink(MotionEvent event) {
        // Performs the same hit test as touchesBegan, in the same property order, but without
        // highlighting or firing anything.
        Point locationInSbmlView = UIView.getLocationInView(event, this);
        String []props = new String[]{ "action", "script", "link" };
        for (String prop : props) {
            String style = mPage != null ? mPage.getStyleForProperty(prop, locationInSbmlView) : null;
            if (style != null) {
                return true;
            }
        }
        return false;
    }

    public boolean hasScriptWhenTouch() {
        // True only when the top section defines script-when-touch. touch events are reported to
        // the delegate when that script exists.
        PapyrusTopSection topSection = getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-touch", null) : null;
        return script != null;
    }

    /**
     * Views that are already active are resumed, and brought topmost if their "topmost" property
     * asks for it. All other views are activated. Setting the flag afterwards makes views created
     * by a later loadObjects get the same treatment.
     */
    public void activateObjects() {
        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (objectView != null) {
                if (objectView.activated()) {
                    objectView.resume();
                    if (objectView.boolValueForProperty("topmost", false)) {
                        objectView.bringToTopmost();
                    }
                }
                else {
                    objectView.activate();
                }
            }
        }
        mObjectsActivated = true;
    }

    /**
     * Order matters here. Views are deactivated first. cancelLoading then makes pending background
     * compiles and deferred loadObjects calls find a mismatch. destroyObjects removes the views,
     * and finally the flag stops later views from auto-activating.
     */
    public void deactivateObjects() {
        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (objectView != null) {
                objectView.deactivate();
            }
        }
        cancelLoading();
        destroyObjects();
        mObjectsActivated = false;
    }

    /**
     * Suspends only the views directly owned here. Unlike discardCaches, it does not walk into
     * nested SBML views.
     */
    public void suspendObjects() {
        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (objectView != null) {
                objectView.suspend();
            }
        }
    }

    /**
     * Counterpart of suspendObjects, also limited to the views directly owned here.
     */
    public void resumeObjects() {
        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (objectView != null) {
                objectView.resume();
            }
        }
    }

    /**
     * Views that are already destroyed are skipped, so a status update never reaches a torn-down
     * view.
     */
    public void updateObjects() {
        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (objectView != null && !objectView.destroyed()) {
                objectView.updateStatus();
            }
        }
    }

    /**
     * Each live view drops its caches before the nested SBML views do the same, recursively.
     */
    public void discardCaches() {
        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (objectView != null && !objectView.destroyed()) {
                objectView.discardCaches();
            }
            if (objectView instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)objectView;

                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    sbmlView.discardCaches();
                }
            }
        }
    }

    /**
     * Collects objects with a non-empty reuse-id, including nested ones, and takes them out of
     * this view's mObjects. A later destroyObjects or release here then leaves their views alone,
     * and the caller takes them over.
     */
    public ArrayList<PapyrusObject> getReusableObjects() {
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>();

        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objectsCopied = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objectsCopied) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (object.valueForProperty("reuse-id").length() > 0) {
                objects.add(object);
            }
            if (objectView instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)objectView;

                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    objects.addAll(sbmlView.getReusableObjects());
                }
            }
        }
        NSArray.safeArray(mObjects).removeAll(objects);
        return objects;
    }

    /**
     * Passes the keyboard height to every live view and recursively to nested SBML views.
     * resignKeyboardHeight undoes it the same way.
     */
    public void applyKeyboardHeight(float height) {
        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (objectView != null && !objectView.destroyed()) {
                objectView.applyKeyboardHeight(height);
            }
            if (objectView instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)objectView;

                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    sbmlView.applyKeyboardHeight(height);
                }
            }
        }
    }

    public void resignKeyboardHeight() {
        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (objectView != null && !objectView.destroyed()) {
                objectView.resignKeyboardHeight();
            }
            if (objectView instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)objectView;

                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    sbmlView.resignKeyboardHeight();
                }
            }
        }
    }

    /**
     * The first view that handles the key consumes it. Each object's own view is asked before the
     * views nested inside it, and false means nobody took the key.
     */
    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (objectView != null && !objectView.destroyed()) {
                if (objectView.handleKeyDown(keyCode, event)) {
                    return true;
                }
            }
            if (objectView instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)objectView;

                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    if (sbmlView.handleKeyDown(keyCode, event)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same dispatch order as handleKeyDown.
     */
    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (objectView != null && !objectView.destroyed()) {
                if (objectView.handleKeyUp(keyCode, event)) {
                    return true;
                }
            }
            if (objectView instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)objectView;

                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    if (sbmlView.handleKeyUp(keyCode, event)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same dispatch order as handleKeyDown, so a nested view can take the back press before the
     * host does.
     */
    @Override
    public boolean handleBackPressed(boolean animated) {
        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (objectView != null && !objectView.destroyed()) {
                if (objectView.handleBackPressed(animated)) {
                    return true;
                }
            }
            if (objectView instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView sbmlObjectView = (PapyrusSbmlObjectView)objectView;

                for (PapyrusSbmlView sbmlView : sbmlObjectView.getSbmlViews()) {
                    if (sbmlView.handleBackPressed(animated)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void touchesBegan(MotionEvent event)
    {
        super.touchesBegan(event);

        Point locationInSbmlView = UIView.getLocationInView(event, this);
        // If has page, highlight link.
        if (mPage != null) {
            String []props = new String[]{ "action", "script", "link" };
            for (String prop : props) {
                // The field is reassigned on each pass and left at the first non-null style,
                // checked in the order action, script, link. If no property matches, it ends up
                // null.
                mClickedStyle = mPage.getStyleForProperty(prop, locationInSbmlView);
                if (mClickedStyle != null) {
                    highlightLink();
                    break;
                }
            }
            // A touch that starts on a link never reaches the touch script. Its move, end and
            // cancel events are skipped as well.
            if (mClickedStyle == null) {
                performScriptWhenTouchForEvent("begin", locationInSbmlView);
            }
        }
    }

    @Override
    public void touchesMoved(MotionEvent event)
    {
        super.touchesMoved(event);

        Point locationInSbmlView = UIView.getLocationInView(event, this);
        // Moves are sent to the touch script only when the touch did not begin on a link.
        if (mPage != null && mClickedStyle == null) {
            performScriptWhenTouchForEvent("move", locationInSbmlView);
        }
    }

    @Override
    public void touchesEnded(MotionEvent event)
    {
        super.touchesEnded(event);

        Point locationInSbmlView = UIView.getLocationInView(event, this);
        // If mClickedStyle isn't null, check prop of the link and performActionForProperty.
        if (mClickedStyle != null) {
            String []props = new String[]{ "action", "script", "link" };
            for (String prop : props) {
                // The action fires only if the touch ends on the same style string for one of the
                // properties. If a touch starts on style S and is lifted outside it, nothing
                // fires, but the highlight is still cleared.
                String _mClickedStyle = mPage.getStyleForProperty(prop, locationInSbmlView);
                if (_mClickedStyle != null && _mClickedStyle.equals(mClickedStyle)) {
                    performActionForProperty(prop, _mClickedStyle, locationInSbmlView);
                    break;
                }
            }
            clearHighlightForLink();
            // Clearing the field resets the link state, so the next touch starts a fresh hit test.
            mClickedStyle = null;
        }
        else if (mPage != null) {
            performScriptWhenTouchForEvent("end", locationInSbmlView);
        }
    }

    @Override
    public void touchesCancelled(MotionEvent event)
    {
        super.touchesCancelled(event);

        Point locationInSbmlView = UIView.getLocationInView(event, this);
        // A cancelled link touch only removes the highlight and fires nothing. A non-link touch is
        // reported to the script as "cancel".
        if (mClickedStyle != null) {
            clearHighlightForLink();
            mClickedStyle = null;
        }
        else if (mPage != null) {
            performScriptWhenTouchForEvent("cancel", locationInSbmlView);
        }
    }

    @Override
    public void release()
    {
        // After the base release, every object view still held in mObjects is released as well.
        super.release();

        for (PapyrusObject object : NSArray.safeArray(mObjects)) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (objectView != null) {
                objectView.release();
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Private
    //----------------------------------------------------------------------------------------------

    private PapyrusPage compilePageWithText(String sbmlText,
                                            HashMap<String, String> environment,
                                            HashMap<String, String> templateVariables) {
        PapyrusPage page = null;
        // A zero mPageSize means the layout uses the current bounds. For example, 0 by 0 with
        // bounds of 320 by 480 compiles at 320 by 480.
        Size pageSize = mPageSize.equals(new Size(0, 0)) ?
                getBoundsSize() : mPageSize;
        PapyrusPage.Orientation orientation = getOrientationFromEnv(environment);
        // The font loader comes from the delegate, or is null without one. The current font size
        // and scale are fixed into the factory, so later setter calls affect only later loads.
        PapyrusFontFactory fontFactory = PapyrusFontFactory.getFontFactoryWithFontLoader(
                getFontLoader(), mFontSize, mFontScale
        );

        // Wraps the delegate's resource loader, or the shared loader, with the environment and
        // template variables the compiler resolves against.
        PapyrusTemplateResourceLoader resourceLoader = new PapyrusTemplateResourceLoader(
                getResourceLoader(), environment, templateVariables
        );

        Page pageNode = PapyrusCompiler.compilePage(sbmlText, fontFactory,
                resourceLoader, environment, pageSize);
        // A failed compile leaves page as null, and callers pass that null on to didLoadPage.
        if (pageNode != null) {
            page = new PapyrusPage(pageNode, orientation, fontFactory, resourceLoader);
        }
        return page;
    }

    private PapyrusPage compilePageWithFile(String fileName,
                                            HashMap<String, String> environment,
                                            HashMap<String, String> templateVariables) {
        PapyrusPage page = null;
        Size pageSize = mPageSize.equals(new Size(0, 0)) ?
            getBoundsSize() : mPageSize;
        // For "chapter.sbml" the candidates are "chapter.sbss" and then "chapter.sbml". Names with
        // any other extension are passed alone. The compiler receives them in that order.
        ArrayList<String> candidates = new ArrayList<String>();
        if (fileName.endsWith(".sbml")) {
            candidates.add(NSString.getStringByReplacingPathExtension(fileName, "sbss"));
        }
        candidates.add(fileName);
        PapyrusPage.Orientation orientation = getOrientationFromEnv(environment);
        PapyrusFontFactory fontFactory = PapyrusFontFactory.getFontFactoryWithFontLoader(
                getFontLoader(), mFontSize, mFontScale
        );
        PapyrusTemplateResourceLoader resourceLoader = new PapyrusTemplateResourceLoader(
                getResourceLoader(), environment, templateVariables
        );
        Page pageNode = PapyrusCompiler.compilePage(
                candidates.toArray(new String[0]), fontFactory,
                resourceLoader, environment, pageSize);
        if (pageNode != null) {
            page = new PapyrusPage(pageNode, orientation, fontFactory, resourceLoader);
        }
        return page;
    }

    private PapyrusPage compilePageWithSection(final PapyrusPage fromPage, final String identifier) {
        PapyrusPage page = null;
        Size pageSize = mPageSize.equals(new Size(0, 0)) ?
                getBoundsSize() : mPageSize;
        // Settings are inherited from fromPage, not from an environment, so fromPage must be
        // non-null.
        PapyrusPage.Orientation orientation = fromPage.getOrientation();
        PapyrusFontFactory fontFactory = fromPage.getFontFactory();
        PapyrusResourceLoader resourceLoader = fromPage.getResourceLoader();

        Page pageNode = PapyrusCompiler.compilePage(fromPage, identifier, pageSize);
        if (pageNode != null) {
            page = new PapyrusPage(pageNode, orientation, fontFactory, resourceLoader);
        }
        return page;
    }

    private PapyrusPage compilePageWithSection(PapyrusBook book, String identifier, String document) {
        PapyrusPage page = null;
        Size pageSize = mPageSize.equals(new Size(0, 0)) ?
            getBoundsSize() : mPageSize;
        // The book's orientation is converted to a page orientation. The font factory and resource
        // loader are shared with the book.
        PapyrusPage.Orientation orientation = book.getOrientation().toPageOrientation();
        PapyrusFontFactory fontFactory = book.getFontFactory();
        PapyrusResourceLoader resourceLoader = book.getResourceLoader();
        Page pageNode = PapyrusCompiler.compilePage(book, identifier, document, pageSize);
        if (pageNode != null) {
            page = new PapyrusPage(pageNode, orientation, fontFactory, resourceLoader);
        }
        return page;
    }

    private Size getBoundsSize() {
        return getBounds().size();
    }

    private float getWidthThatFits(PapyrusPage page) {
        return page.getImpl().getFitWidth();
    }

    private float getHeightThatFits(PapyrusPage page) {
        return page.getImpl().getFitHeight();
    }

    private PapyrusPage.Orientation getOrientationFromEnv(HashMap<String, String> environment) {
        // Only the exact value "landscape" selects landscape. A missing key, or any other spelling
        // such as "Landscape", falls back to portrait.
        String orientation = NSDictionary.getStringForKey(environment, "ORIENTATION");
        if (orientation != null && orientation.equals("landscape")) {
            return PapyrusPage.Orientation.LANDSCAPE;
        }
        return PapyrusPage.Orientation.PORTRAIT;
    }

    /**
     * The load methods call this while holding this view's lock. In background mode it runs on the
     * background thread, so only the view creation and the final notification are posted with
     * performBlockOnMainThread.
     */
    private void didLoadPage(PapyrusPage page, String identifier) {
        // A section node is looked up only for partial loads that produced a page. A whole-page
        // load clears mSectionNode.
        final Section sectionNode = page != null && identifier != null ? page.getSectionNodeForIdentifier(identifier) : null;
        mPage = page;
        mSectionNode = sectionNode;
        mPartialPage = identifier != null;

        // Reset hiddenSectionIndentifiers.
        if (mHiddenSectionIdentifiers != null) {
            // Hidden sections are page specific, so any previous hiding is reset before the new
            // page draws.
            mHiddenSectionIdentifiers.clear();
        }

        if (mPage != null) {
            // Object models are built on the calling thread, which may be the background one.
            // Creating the views is deferred to loadObjects.
            buildObjects();

            if (mObjects != null) {
                if (mUsesBackgroundLoading) {
                    final int lastSignature = mLoadSignature;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        public void run() {
                            // A later load or a cancelLoading since this point changes the
                            // signature, and the views for this page are then not created.
                            if (lastSignature == mLoadSignature) {
                                loadObjects();
                            }
                        }
                    });
                }
                else {
                    loadObjects();
                }
            }

            // These settings change only when a page was produced. A failed load keeps the
            // previous background, skip and unload values.
            mPageBackgroundColor = mPage.getBackgroundColor();
            mSkipsDrawing = mPage.skipsDrawing();
            mUnloadsImmediately = !mPage.isLazyUnloading();
        }

        // Shuffling, redrawing and the finish callback always run, even when the load failed, so a
        // delegate sees the failure as a null getPage.
        if (mUsesBackgroundLoading) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                public void run() {
                    shuffleRandomObjects();
                    invalidate();
                    if (mDelegate != null) {
                        mDelegate.sbmlViewDidFinishLoading(PapyrusSbmlView.this);
                    }
                }
            });
        }
        else {
            shuffleRandomObjects();
            invalidate();
            if (mDelegate != null) {
                mDelegate.sbmlViewDidFinishLoading(this);
            }
        }
    }

    private void buildObjects() {
        ArrayList<PapyrusObject> objects = null;
        ArrayList<String> hiddenSections = null;

        // Objects are read only when the page has boxes and objects. Otherwise mObjects becomes
        // null.
        if (mPage.getImpl().getBoxCount() > 0 && mPage.getImpl().getObjects().length > 0) {
            for (net.jalsavo.papyrus.sbml.Object objectNode : mPage.getImpl().getObjects()) {
                PapyrusObject object = new PapyrusObject(objectNode, 0);
                // On a whole page, objects with display None are not built. A partial page keeps
                // them all so that the section filtering below can work.
                if (mPartialPage || object.getDisplay() != PapyrusObject.Display.None) {
                    if (objects == null) {
                        objects = new ArrayList<PapyrusObject>();
                    }
                    // On a partial page, each section object records the identifier held in its
                    // "section" property. Objects whose element ID matches one of these are
                    // removed below.
                    if (mPartialPage && object.getType().equals("section")) {
                        if (hiddenSections == null) {
                            hiddenSections = new ArrayList<String>();
                        }
                        hiddenSections.add(object.valueForProperty("section"));
                    }
                    objects.add(object);
                }
            }
        }

        // For example, if a section object's "section" value is "s2", every object whose element
        // ID is "s2" is dropped from this view's objects.
        if (mPartialPage && objects != null && hiddenSections != null) {
            // Remove hidden sections from objects.
            for (PapyrusObject object : new ArrayList<PapyrusObject>(objects)) {
                if (hiddenSections.contains(object.getElementID())) {
                    objects.remove(object);
                }
            }
            // An empty result is stored as null, so hasObjects and the other walks behave exactly
            // as when there were no objects at all.
            if (objects.size() == 0) {
                objects = null;
            }
        }
        mObjects = objects;
    }

    private void destroyObjects() {
        ArrayList<UIView> objectViewsToUnload = null;

        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (objectView != null) {
                // With lazy unloading, views stay attached until the next load or destroy.
                // Otherwise each view is removed and released right away.
                if (!mUnloadsImmediately) {
                    if (objectViewsToUnload == null) {
                        objectViewsToUnload = new ArrayList<UIView>();
                    }
                    objectViewsToUnload.add(objectView);
                }
                else {
                    objectView.removeFromSuperview();
                    objectView.release();
                }
            }
            // The model drops its view reference in both cases, so view lookups return null from
            // this point on.
            object.setView(null);
        }
        // The batch parked by the previous destroy is released now, before the new batch is
        // stored, so at most one batch waits.
        for (UIView objectView : NSArray.safeArray(mObjectViewsToUnload)) {
            objectView.removeFromSuperview();
            objectView.release();
        }
        mObjectViewsToUnload = objectViewsToUnload;
        // Clears the section views and the objects, so queries and form lookups find nothing until
        // the next page loads.
        mSectionViews = null;
        mObjects = null;
    }

    private void loadObjects() {
        // One helper serves every object on the page and is reset with each object before use.
        PapyrusPageObjectHelper helper = new PapyrusPageObjectHelper(mPage);

        // Views parked by a lazy destroy are removed only now, just before the new ones are
        // created.
        for (UIView objectView : NSArray.safeArray(mObjectViewsToUnload)) {
            objectView.removeFromSuperview();
            objectView.release();
        }
        mObjectViewsToUnload = null;

        // mObjects could be changed while iterating, so iterate over a copy.
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjects));

        for (PapyrusObject object : objects) {
            // Objects whose type begins with "sbml:" get no view here.
            if (object.getType().indexOf("sbml:") == 0) {
                // nested sbml object
            }
            else {
                helper.resetWithObject(object);
                loadObjectWithHelper(object, helper);
            }
        }
    }

    private void loadObjectWithHelper(PapyrusObject object, PapyrusObjectHelper helper) {
        PapyrusObjectView objectView = createViewForObject(object, helper);
        if (objectView != null) {
            // Section views are recorded so that getSectionForIdentifier can leave their sections
            // to them.
            if (objectView instanceof PapyrusSectionView) {
                if (mSectionViews == null) {
                    mSectionViews = new ArrayList<PapyrusSectionView>();
                }
                mSectionViews.add((PapyrusSectionView)objectView);
            }
            object.setView(objectView);
            // The view is attached through the addView override, so with a renderer set it goes to
            // the renderer instead.
            addView(objectView);
            // If the objects were already activated, a view created late is brought to the same
            // state right away.
            if (mObjectsActivated) {
                if (objectView.activated()) {
                    objectView.resume();
                    if (objectView.boolValueForProperty("topmost", false)) {
                        objectView.bringToTopmost();
                    }
                }
                else {
                    objectView.activate();
                }
            }
        }
    }

    private void cancelLoading() {
        // Overwrites the signature. Background compiles and deferred loadObjects calls that
        // captured another value then skip installing their results.
        mLoadSignature = 0x7ffffffe;
    }

    private void shuffleRandomObjects() {
        // Within each group, the random objects trade frames according to a random ordering. For
        // objects A, B and C with candidates ordered C, A, B, A takes C's frame, B takes A's and C
        // takes B's.
        for (String group : enumerateGroups()) {
            ArrayList<PapyrusObject> objects = getRandomObjectsForGroup(group);
            ArrayList<PapyrusObject> candidates = NSArray.getArrayBySortingRandomly(objects);
            for (int i = 0; i < objects.size(); i++) {
                PapyrusObject object = objects.get(i);
                PapyrusObject candidate = candidates.get(i);
                UIView.setFrame(object.getView(), candidate.getFrame());
            }
        }
    }

    private PapyrusObjectView createViewForObject(PapyrusObject object, PapyrusObjectHelper helper) {
        // The delegate may supply its own view first. A null answer, or no delegate at all, falls
        // back to the built-in views.
        PapyrusObjectView objectView =
            mDelegate != null ? mDelegate.sbmlViewCreateViewForObject(this, object, helper) : null;
        if (objectView == null) {
            objectView = createViewForStockObject(object, this, helper);
        }
        return objectView;
    }

    private UIViewController getRootViewController() {
        // Without a delegate, the global root view controller is used.
        return mDelegate != null ?
                mDelegate.getRootViewControllerForSbmlView(this) :
                UIViewController.getRootViewController();
    }

    private PapyrusResourceLoader getResourceLoader() {
        // Without a delegate, the shared resource loader is used.
        return mDelegate != null ?
                mDelegate.getResourceLoaderForSbmlView(this) :
                PapyrusResourceLoader.getSharedLoader();
    }

    private PapyrusFontLoader getFontLoader() {
        // Without a delegate, no font loader is given, and the font factory is built with null.
        return mDelegate != null ?
                mDelegate.getFontLoaderForSbmlView(this) :
                null;
    }

    private void highlightLink() {
        // The clicked style's "active-color" becomes its "highlight-color", with "#ddd" as the
        // fallback. The previous highlight colour is saved first so it can be restored.
        String style = mClickedStyle;
        String color = mPage.getValueForProperty("active-color", style);
        if (color == null) {
            color = "#ddd";
        }
        mClickedStyleHighlightColor = mPage.getValueForProperty("highlight-color", style);
        mPage.setValueForProperty(color, "highlight-color", style);
        invalidate();
    }

    private void clearHighlightForLink() {
        String style = mClickedStyle;
        // Restores the saved highlight colour, or removes the property if the style had none, and
        // then redraws.
        if (mClickedStyleHighlightColor != null) {
            mPage.setValueForProperty(mClickedStyleHighlightColor, "highlight-color", style);
            mClickedStyleHighlightColor = null;
        }
        else {
            mPage.removeProperty("highlight-color", style);
        }
        invalidate();
    }

    private String []getHiddenSections() {
        // Returns null when nothing was ever hidden, but an empty array when every hidden section
        // was shown again.
        if (mHiddenSectionIdentifiers != null) {
            return mHiddenSectionIdentifiers.toArray(new String[0]);
        }
        return null;
    }

    private void performActionForProperty(String prop, String style, Point point) {
        // Any active input control resigns first, so an editing field loses focus when a link
        // fires.
        PapyrusInputControl.resignResponderControl();

        if (prop.equals("action")) {
            String action = mPage.getValueForProperty("action", style);
            // Actions pass parameters built from the page and the style, while scripts pass the
            // style's parameter map.
            PapyrusPageActionParams params = new PapyrusPageActionParams(mPage, style);

            if (mDelegate != null) {
                mDelegate.sbmlViewDidFireAction(this, action, params);
            }
        }
        else if (prop.equals("script")) {
            String script = mPage.getValueForProperty("script", style);
            HashMap<String, Object> params = mPage.getParamsForStyle(style);

            if (mDelegate != null) {
                mDelegate.sbmlViewDidRequestToPerformScript(this, script, params);
            }
        }
        else if (prop.equals("link")) {
            // A link fires the action "link", with the style's link value under the key "url".
            final String url = mPage.getValueForProperty("link", style);
            PapyrusDataActionParams params = new PapyrusDataActionParams(
                new HashMap<String, Object>() {{ put("url", url); }});

            if (mDelegate != null) {
                mDelegate.sbmlViewDidFireAction(this, "link", params);
            }
        }
    }

    private void performScriptWhenTouchForEvent(final String event, final Point point) {
        PapyrusTopSection topSection = getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-touch", null) : null;
        if (script != null) {
            // The touch phase ("begin", "move", "end" or "cancel") and the touch point in view
            // coordinates are passed to the script.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("event", event);
            params.put("point", point);
            if (mDelegate != null) {
                mDelegate.sbmlViewDidRequestToPerformScript(this, script, params);
            }
        }
    }

    /**
     * Called for buttons registered in createViewForStockObject, with the button and its object.
     */
    public void buttonPressed(PapyrusInputControl inputControl) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidPressButton(this, (PapyrusButton)inputControl, inputControl.getObject());
        }
    }

    public void checkBoxPressed(PapyrusInputControl inputControl) {
        // The check box's partner objects come from its pair, then its group, and otherwise the
        // check box's own object alone.
        ArrayList<PapyrusObject> objects = getObjectsForInputControl(inputControl);
        if (mDelegate != null) {
            mDelegate.sbmlViewDidPressCheckBox(this, (PapyrusCheckBox)inputControl, objects);
        }
    }

    /**
     * Called for any input control other than a button or check box when its state changes.
     */
    public void stateChanged(PapyrusInputControl inputControl) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidChangeStateForControl(this, inputControl, inputControl.getObject());
        }
    }

    private Section getSectionForIdentifier(String identifier, String type) {
        final Document document = mPage != null ? mPage.getImpl().getDocument() : null;
        // Finds a section with the given identifier under the key type, "form" for both callers. A
        // null result makes callers fall back to searching nested SBML views.
        final Section sectionNode = document != null ? document.findSectionForKey(type, identifier) : null;
        if (sectionNode != null) {
            // The sectionNode should be related to the current sectionNode.
            if (mSectionNode != null &&
                !mSectionNode.equals(sectionNode) &&
                !mSectionNode.isAncestorOf(sectionNode) &&
                !sectionNode.isAncestorOf(mSectionNode)) {
                // On a partial page, an unrelated section is treated as absent. Only the current
                // section, its ancestors and its descendants count.
                return null;
            }
            // Sections inside a section view are left to that view.
            for (PapyrusSectionView sectionView : NSArray.safeArray(mSectionViews)) {
                final Section node = sectionView.getSectionNode();
                if (node != null && (node.equals(sectionNode) || node.isAncestorOf(sectionNode))) {
                    return null;
                }
            }
        }
        return sectionNode;
    }

    private ArrayList<PapyrusObject> getObjectsForInputControl(PapyrusInputControl inputControl) {
        // Pair takes precedence over group. A control with neither gets a one-element list with
        // its own object.
        String pair = inputControl.valueForProperty("pair", null);
        if (pair != null) {
            return getObjectsForPair(pair);
        }

        String group = inputControl.valueForProperty("group", null);
        if (group != null) {
            return getObjectsForGroup(group);
        }

        PapyrusObject object = inputControl.getObject();
        return NSArray.getArrayWithObjects(new PapyrusObject[]{ object });
    }

    private void addOperation(Runnable operation) {
        // Operations are silently dropped when there is no delegate.
        if (mDelegate != null) {
            mDelegate.sbmlViewAddOperation(this, operation);
        }
    }

    //----------------------------------------------------------------------------------------------
    // PapyrusObjectView.Delegate
    //----------------------------------------------------------------------------------------------

    public UIViewController getRootViewControllerForObjectView(PapyrusObjectView objectView) {
        return getRootViewController();
    }

    public PapyrusResourceLoader getResourceLoaderForObjectView(PapyrusObjectView objectView) {
        return getResourceLoader();
    }

    public PapyrusFontLoader getFontLoaderForObjectView(PapyrusObjectView objectView) {
        return getFontLoader();
    }

    public PapyrusInputHandler getInputHandlerForObjectView(PapyrusObjectView objectView) {
        return getInputHandler();
    }

    public boolean objectViewIsInLandscape(PapyrusObjectView objectView) {
        // Reports portrait when there is no delegate.
        return mDelegate != null ? mDelegate.sbmlViewIsInLandscape(this) : false;
    }

    public boolean needsBackgroundLoadingForObjectView(PapyrusObjectView objectView) {
        return mDelegate != null ? mDelegate.needsBackgroundLoadingForSbmlView(this) : false;
    }

    public HashMap<String, String> getEnvironmentForObjectView(PapyrusObjectView objectView) {
        return mDelegate != null ? mDelegate.getEnvironmentForSbmlView(this) : null;
    }

    public int getCurrentPageForObjectView(PapyrusObjectView objectView) {
        // Always 0: this view has no paging of its own.
        return 0;
    }

    public PapyrusObjectView objectViewCreateViewForObject(PapyrusObjectView objectView, PapyrusObject object, PapyrusObjectHelper helper, PapyrusSbmlView sbmlView) {
        // The delegate is asked with the SBML view passed in, not this one, so views nested in
        // inner pages are created by the outer delegate for the right page.
        return mDelegate != null ? mDelegate.sbmlViewCreateViewForObject(sbmlView, object, helper) : null;
    }

    public void objectViewAddOperation(PapyrusObjectView objectView, Runnable operation) {
        addOperation(operation);
    }

    public void objectViewLoadSectionForIdentifier(PapyrusObjectView objectView, String identifier, PapyrusSbmlScrollView scrollView) {
        // The scroll view loads the section from this view's current page, and therefore inherits
        // its orientation, fonts and resources.
        scrollView.loadSectionForIdentifier(identifier, mPage);
    }

    public PapyrusObjectView objectViewGetObjectViewForIdentifier(PapyrusObjectView objectView, String identifier) {
        // With a delegate, its answer replaces the local search, and a null answer gets no
        // fallback to getObjectViewForIdentifier.
        return mDelegate != null ?
            mDelegate.sbmlViewGetObjectViewForIdentifier(this, identifier) :
            getObjectViewForIdentifier(identifier);
    }

    public ArrayList<PapyrusObjectView> objectViewGetObjectViewsForGroup(PapyrusObjectView objectView, String group) {
        // With a delegate, the group lookup is fully delegated, which can widen it beyond this
        // page.
        return mDelegate != null ?
                mDelegate.sbmlViewGetObjectViewsForGroup(this, group) :
                getObjectViewsForGroup(group);
    }

    public ArrayList<PapyrusObjectView> objectViewGetObjectViewsForOwner(PapyrusObjectView objectView, String owner) {
        // With a delegate, the owner lookup is fully delegated, as for groups.
        return mDelegate != null ?
                mDelegate.sbmlViewGetObjectViewsForOwner(this, owner) :
                getObjectViewsForOwner(owner);
    }

    private UIView getActionableViewForDirection(BKGeometry.BKDirection direction) {
        return null;
    }

    public PapyrusInputMark objectViewGetInputMarkForIdentifier(PapyrusObjectView objectView, String identifier) {
        return mDelegate != null ? mDelegate.sbmlViewGetInputMarkForIdentifier(this, identifier) : null;
    }

    public PapyrusInputMark objectViewGetInputMarkForObject(PapyrusObjectView objectView, PapyrusObject object) {
        return mDelegate != null ? mDelegate.sbmlViewGetInputMarkForObject(this, object) : null;
    }

    public void objectViewShowSectionForIdentifier(PapyrusObjectView objectView, String identifier) {
        // Object views can show or hide sections of the page they sit on.
        showSectionForIdentifier(identifier);
    }

    public void objectViewHideSectionForIdentifier(PapyrusObjectView objectView, String identifier) {
        hideSectionForIdentifier(identifier);
    }

    public Number objectViewGetSoundWithURL(PapyrusObjectView objectView, Uri url) {
        return getSoundWithURL(url);
    }

    public void objectViewPlaySound(PapyrusObjectView objectView, Number n) {
        playSound(n);
    }

    public void objectViewDidFireAction(PapyrusObjectView objectView, String action, PapyrusActionParams params) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidFireAction(this, action, params);
        }
    }

    public void objectViewDidRequestToPerformScript(final PapyrusObjectView objectView, final String script, final String name) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidRequestToPerformScript(this, script, name);
        }
    }

    public void objectViewDidRequestToPerformScript(final PapyrusObjectView objectView, final String script, final HashMap<String, Object> params) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidRequestToPerformScript(this, script, params);
        }
    }

    public void objectViewDidPressButton(PapyrusObjectView objectView, PapyrusButton button,
                                         PapyrusObject object) {

        if (mDelegate != null) {
            mDelegate.sbmlViewDidPressButton(this, button, object);
        }
    }

    public void objectViewDidPressCheckBox(PapyrusObjectView objectView, PapyrusCheckBox checkBox,
                                           ArrayList<PapyrusObject> objects) {

        if (mDelegate != null) {
            mDelegate.sbmlViewDidPressCheckBox(this, checkBox, objects);
        }
    }

    public void objectViewDidChangeStateForControl(PapyrusObjectView objectView,
                                                   PapyrusInputControl inputControl,
                                                   PapyrusObject object) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidChangeStateForControl(this, inputControl, object);
        }
    }

    public PapyrusMediaRelayServer objectViewGetMediaRelayServerForBasePath(PapyrusObjectView objectView, String basePath) {
        return mDelegate != null ? mDelegate.sbmlViewGetMediaRelayServerForBasePath(this, basePath) : null;
    }

    public BKScriptContext getScriptContextForObjectView(PapyrusObjectView objectView) {
        return mDelegate != null ? mDelegate.getScriptContextForSbmlView(this) : null;
    }

    public BKWebProcessPool getWebProcessPoolForObjectView(PapyrusObjectView objectView) {
        return mDelegate != null ? mDelegate.getWebProcessPoolForSbmlView(this) : null;
    }

    public boolean objectViewCanMaximizeContent(PapyrusObjectView objectView) {
        // Always allows maximizing. The delegate hears of it through
        // objectViewWillMaximizeContent.
        return true;
    }

    public void objectViewWillMaximizeContent(PapyrusObjectView objectView) {
        if (mDelegate != null) {
            mDelegate.sbmlViewWillMaximizeContentInObjectView(this, objectView);
        }
    }

    public void objectViewDidRestoreContent(PapyrusObjectView objectView) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidRestoreContentInObjectView(this, objectView);
        }
    }

    public void objectViewDidRequestToSaveState(PapyrusObjectView objectView) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidRequestToSaveStateForObjectView(this, objectView);
        }
    }

    public void objectViewDidRequestToRestoreState(PapyrusObjectView objectView) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidRequestToRestoreStateForObjectView(this, objectView);
        }
    }

    public void objectViewDidRequestToBringToTopmost(PapyrusObjectView objectView) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidRequestToBringObjectViewToTopmost(this, objectView);
        }
    }

    public void objectViewDidRequestToFreezeWithMessage(PapyrusObjectView objectView, String message) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidRequestToFreezeWithMessage(this, message);
        }
    }

    public void objectViewDidRequestToUnfreeze(PapyrusObjectView objectView) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidRequestToRequestToUnfreeze(this);
        }
    }

    /**
     * Scrolling, pinch and tap notifications from object views are accepted and ignored.
     */
    public void objectViewWillBeginScrolling(PapyrusObjectView objectView) {

    }

    public void objectViewDidEndScrolling(PapyrusObjectView objectView) {

    }

    public void objectViewDidPinchWithGestureRecognizer(PapyrusObjectView objectView, UIGestureRecognizer gestureRecognizer) {

    }

    public void objectViewDidTapWithGestureRecognizer(PapyrusObjectView objectView, UIGestureRecognizer gestureRecognizer) {

    }

    public String objectViewGetModifierForProperty(PapyrusObjectView objectView, String property) {
        // No property modifiers are supplied, so callers get null for every property.
        return null;
    }

    public boolean handleDirection(BKGeometry.BKDirection direction) {
        // Direction input is never consumed here.
        return false;
    }

    //----------------------------------------------------------------------------------------------
    // PapyrusTabBarView.Delegate
    //----------------------------------------------------------------------------------------------

    public ArrayList<PapyrusTabBarItem> getTabBarItemsForTabBarView(PapyrusTabBarView tabBarView) {
        // Tab bar items come only from the delegate, and are null without one.
        return mDelegate != null ? mDelegate.getTabBarItemsForSbmlView(this) : null;
    }

    public void tabBarViewDidSelectItemForIdentifier(PapyrusTabBarView tabBarView, String identifier) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidSelectItemForTabBarViewWithIdentifier(this, tabBarView, identifier);
        }
    }

    //----------------------------------------------------------------------------------------------
    // PapyrusInputHandler.Delegate
    //----------------------------------------------------------------------------------------------

    public ArrayList<PapyrusObject> inputHandlerGetObjectsForGroup(PapyrusInputHandler inputHandler, String group) {
        // Input handler group and pair lookups use the recursive walks, so nested pages take part
        // in matching.
        return getObjectsForGroup(group);
    }

    public ArrayList<PapyrusObject> inputHandlerGetObjectsForPair(PapyrusInputHandler inputHandler, String pair) {
        return getObjectsForPair(pair);
    }

    public void inputHandlerDidAnswerForObjects(PapyrusInputHandler inputHandler, ArrayList<PapyrusObject> objects, boolean correct) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidAnswerForObjects(this, objects, correct);
        }
    }

    public void inputHandlerDidPairForObjects(PapyrusInputHandler inputHandler, ArrayList<PapyrusObject> objects) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidPairForObjects(this, objects);
        }
    }

    public void inputHandlerDidFailToPairForObjects(PapyrusInputHandler inputHandler, ArrayList<PapyrusObject> objects) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidFailToPairForObjects(this, objects);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Renderer
    //----------------------------------------------------------------------------------------------

    public static interface Renderer {
        /**
         * When a renderer is set, it replaces this view's own page drawing and receives the object
         * views in place of this view.
         */
        void sbmlViewDidRequestToDrawPage(PapyrusSbmlView sbmlView);
        void sbmlViewAddObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
    }

    //----------------------------------------------------------------------------------------------
    // Delegate
    //----------------------------------------------------------------------------------------------

    public static interface Delegate {
        /**
         * Most outward events go through this interface. In background mode,
         * sbmlViewDidFinishLoading is posted with performBlockOnMainThread after each load,
         * including failed ones.
         */
        void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView);
        PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper);
        HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView);
        UIViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView);
        PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView);
        PapyrusFontLoader getFontLoaderForSbmlView(PapyrusSbmlView sbmlView);
        BKWebProcessPool getWebProcessPoolForSbmlView(PapyrusSbmlView sbmlView);
        PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView);
        BKScriptContext getScriptContextForSbmlView(PapyrusSbmlView sbmlView);
        ArrayList<PapyrusTabBarItem> getTabBarItemsForSbmlView(PapyrusSbmlView sbmlView);
        PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier);
        ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String group);
        ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String owner);
        PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier);
        PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object);
        Number sbmlViewGetSoundWithURL(PapyrusSbmlView sbmlView, Uri url);
        void sbmlViewPlaySound(PapyrusSbmlView sbmlView, Number n);
        PapyrusMediaRelayServer sbmlViewGetMediaRelayServerForBasePath(PapyrusSbmlView sbmlView, String basePath);
        void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String action, PapyrusActionParams params);
        void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, String name);
        void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, HashMap<String, Object> params);
        void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject button_object);
        void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> check_objects);
        void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl inputControl, PapyrusObject object);
        void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean correct);
        void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects);
        void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects);
        void sbmlViewDidSelectItemForTabBarViewWithIdentifier(PapyrusSbmlView sbmlView, PapyrusTabBarView tabBarView, String identifier);
        void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
        void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
        void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
        void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
        void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
        void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message);
        void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView);
        boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView);
        boolean needsBackgroundLoadingForSbmlView(PapyrusSbmlView sbmlView);
        void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation);
    }
}
