/*
 * Embeds a scrollable SBML view that shows the section named by the object's "section" property,
 * and passes scroll settings and lifecycle calls on to that inner view. setObject asks the
 * delegate to load the section into the inner view, optionally in the background. Activation runs
 * the top section's load-time action and script, scroll followers and first responder once content
 * is ready. With background loading, an activation that arrives before loading ends is remembered
 * and replayed in sbmlViewDidFinishLoading. Touch handling lets the inner view's links and touch
 * scripts take priority over the top section's own touch action or script.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusSectionView extends PapyrusSbmlObjectView {
    /**
     * Created in initSubviews, and every other method dereferences it, so initSubviews must run
     * before setObject or any lifecycle call.
     */
    protected PapyrusSbmlScrollView mSbmlView;
    /**
     * Set when activation comes while background loading is still pending; cleared once loading
     * finishes.
     */
    protected boolean mRequestToAppear;
    /**
     * Set by sbmlViewDidFinishLoading and never reset here, so every later activation runs its
     * steps at once.
     */
    protected boolean mLoadingDone;

    /**
     * Always reports a zero size, whatever helper and page bounds are passed.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect pageBounds) {
        return new Size(0.0F, 0.0F);
    }

    public PapyrusSectionView(Context context, Rect bounds) {
        super(context, bounds);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The inner view starts at this view's bounds, and its autoresizing mask makes it track
        // this view's size afterwards.
        mSbmlView = new PapyrusSbmlScrollView(getContext(), getBounds());
        // Flexible width and flexible height
        mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Makes this view the delegate, which is how sbmlViewDidFinishLoading reaches the deferred
        // activation logic.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // With no "section" property nothing is loaded, but the scroll settings below are still
        // applied.
        String identifier = valueForProperty("section", null);
        if (identifier != null) {
            // The background-loading choice is stored on the inner view before the delegate is
            // asked to load, so it is already in place when loading starts.
            mSbmlView.setUsesBackgroundLoading(getDelegate().needsBackgroundLoadingForObjectView(this));
            getDelegate().objectViewLoadSectionForIdentifier(this, identifier, mSbmlView);
        }

        // Defaults for an object with none of these properties: scrolling enabled, indicator shown
        // (the property is phrased as "hidden", hence the negation), bouncing off.
        setScrollEnabled((boolValueForProperty("scroll-enabled", true)));
        setShowsScrollIndicator(!boolValueForProperty("scroll-indicator-hidden", false));
        setBounces(boolValueForProperty("bounces", false));
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mSbmlView.setScrollEnabled(scrollEnabled);
    }

    public boolean isScrollEnabled() {
        return mSbmlView.isScrollEnabled();
    }

    public void setShowsScrollIndicator(boolean showsScrollIndicator) {
        mSbmlView.setShowsScrollIndicator(showsScrollIndicator);
    }

    public boolean showsScrollIndicator() {
        return mSbmlView.showsScrollIndicator();
    }

    public void setBounces(boolean bounces) {
        mSbmlView.setBounces(bounces);
    }

    public boolean bounces() {
        return mSbmlView.bounces();
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        // The inner view's objects are refreshed after this view's own status update.
        mSbmlView.updateObjects();
    }

    public PapyrusPage getPage() {
        return mSbmlView.getPage();
    }

    public Section getSectionNode() {
        return mSbmlView.getSectionNode();
    }

    public ArrayList<PapyrusObject> getObjects() {
        return mSbmlView.getObjects();
    }

    @Override
    protected void didActivate() {
        super.didActivate();

        // Example: with background loading on, the first activation before loading ends only sets
        // mRequestToAppear, and sbmlViewDidFinishLoading later runs the same five steps; without
        // background loading, or once loading is done, they run here.
        if (mSbmlView.usesBackgroundLoading() && !mLoadingDone) {
            mRequestToAppear = true;
        } else {
            // Objects are activated before followers, actions, scripts and first responder are
            // handled, the same order sbmlViewDidFinishLoading uses.
            mSbmlView.activateObjects();
            configureScrollFollowers();
            performActionWhenLoaded();
            performScriptWhenLoaded();
            becomeFirstResponderWhenLoaded();
        }
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        // Deactivation is not gated on loading state; the unload action and script run on every
        // call.
        mSbmlView.deactivateObjects();
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    @Override
    protected void didSuspend() {
        super.didSuspend();

        mSbmlView.suspendObjects();
    }

    @Override
    protected void didResume() {
        super.didResume();

        mSbmlView.resumeObjects();
    }

    @Override
    public void discardCaches() {
        super.discardCaches();
        mSbmlView.discardCaches();
    }

    @Override
    public void setStateParams(HashMap<String,Object> stateParams) {
        // Only the "hidden" flag is restored; a missing key means visible.
        setHidden(NSDictionary.getBoolForKey(stateParams, "hidden", false));
    }

    @Override
    public void resetStateParams() {
        // Visibility returns to what the object's own "hidden" property says.
        setHidden(boolValueForProperty("hidden", false));
    }

    @Override
    public HashMap<String,Object> getStateParams() {
        // State is saved only when hidden, as the string "yes"; a visible section returns null,
        // meaning there is nothing to save.
        if (isHidden()) {
            return new HashMap<String,Object>() {{
                put("hidden", "yes");
            }};
        } else {
            return null;
        }
    }
    
    @Override
    public void performAction(String name, PapyrusActionParams params) {
        // A "share" action is ignored; every other action name goes to the superclass.
        if (name.equals("share")) {
            // Sections do not support sharing.
        } else {
            super.performAction(name, params);
        }
    }

    @Override
    public ArrayList<PapyrusSbmlView> getSbmlViews() {
        // The inner SBML view is appended to the list built by the superclass, so callers see this
        // section's content as well.
        ArrayList<PapyrusSbmlView> sbmlViews = super.getSbmlViews();
        sbmlViews.add(mSbmlView.getSbmlView());
        return sbmlViews;
    }

    public void performBlockOnObjects(RunBlock block) {
        // Calls the block once for each object of the inner view, in list order.
        for (PapyrusObject object: NSArray.safeArray(mSbmlView.getObjects())) {
            block.run(object);
        }
    }

    /**
     * True when either section is an ancestor of the other or both are the same instance
     * (identity, not equality); false while this view has no section node.
     */
    public boolean isFamilySection(Section section) {
        Section ownSection = getSectionNode();
        if (ownSection == null) {
            return false;
        }
        if (ownSection.isAncestorOf(section)) {
            return true;
        }
        if (section.isAncestorOf(ownSection)) {
            return true;
        }
        if (ownSection == section) {
            return true;
        }
        return false;
    }

    protected void configureScrollFollowers() {
        String identifier = getIdentifier();
        // An empty identifier means no owned views are looked up, so no scroll followers are
        // added.
        if (identifier.length() > 0) {
            for (PapyrusObjectView objectView: getDelegate().objectViewGetObjectViewsForOwner(this, identifier)) {
                configureScrollFollowerForObjectView(objectView);
            }
        }
    }

    protected void configureScrollFollowerForObjectView(PapyrusObjectView objectView) {
        // Only owned views that ask to follow scrolling are registered with the inner view.
        if (objectView.followsScroll()) {
            mSbmlView.addScrollFollower(objectView);
        }
    }

    protected void becomeFirstResponderWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // The first responder is named by the top section's "first-responder" property; a name
        // with no matching object view is ignored.
        String firstResponderIdentifier = topSection != null ? topSection.valueForProperty("first-responder", null) : null;
        if (firstResponderIdentifier != null) {
            PapyrusObjectView objectView = mSbmlView.getObjectViewForIdentifier(firstResponderIdentifier);
            if (objectView != null) {
                objectView.becomeFirstResponder();
            }
        }
    }

    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenLoaded = topSection != null ? topSection.valueForProperty("action-when-loaded", null) : null;
        if (actionWhenLoaded != null) {
            // Builds action params from "params-when-loaded", then copies each entry of its nested
            // "params" map into a property value. Example: {"params": {"id": "3"}} adds property
            // id = "3". Each nested value is cast to String.
            HashMap<String,Object> params = topSection.paramsForProperty("params-when-loaded");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            HashMap<String,Object> more = actionParams.paramsForProperty("params");
            for (String key: more.keySet()) {
                actionParams.setValueForProperty(key, (String)more.get(key));
            }
            getDelegate().objectViewDidFireAction(this, actionWhenLoaded, actionParams);
        }
    }

    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenLoaded = topSection != null ? topSection.valueForProperty("script-when-loaded", null) : null;
        if (scriptWhenLoaded != null) {
            // The form is optional and may be passed to the delegate as null.
            String formWhenLoaded = topSection.valueForProperty("form-when-loaded", null);
            getDelegate().objectViewDidRequestToPerformScript(this, scriptWhenLoaded, formWhenLoaded);
        }
    }

    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenUnloaded = topSection != null ? topSection.valueForProperty("action-when-unloaded", null) : null;
        if (actionWhenUnloaded != null) {
            // Same building of params as the load-time action, using the unload keys.
            HashMap<String, Object> params = topSection.paramsForProperty("params-when-unloaded");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            HashMap<String,Object> more = actionParams.paramsForProperty("params");
            for (String key: more.keySet()) {
                actionParams.setValueForProperty(key, (String)more.get(key));
            }
            getDelegate().objectViewDidFireAction(this, actionWhenUnloaded, actionParams);
        }
    }

    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenUnloaded = topSection != null ? topSection.valueForProperty("script-when-unloaded", null) : null;
        if (scriptWhenUnloaded != null) {
            String formWhenUnloaded = topSection.valueForProperty("form-when-unloaded", null);
            getDelegate().objectViewDidRequestToPerformScript(this, scriptWhenUnloaded, formWhenUnloaded);
        }
    }

    @Override
    public void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenTouched = topSection != null ? topSection.valueForProperty("action-when-touched", null) : null;
        if (actionWhenTouched != null) {
            // Unlike the load and unload actions, the nested "params" entries are not copied into
            // property values here.
            HashMap<String,Object> params = topSection.paramsForProperty("params-when-touched");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            getDelegate().objectViewDidFireAction(this, actionWhenTouched, actionParams);
        } else {
            // Without a touch action on the top section, the superclass decides what a touch does.
            super.performActionWhenTouched();
        }
    }

    @Override
    public boolean hasActionWhenTouched() {
        // Uses the same lookup as performActionWhenTouched, so callers can test for a touch action
        // without firing it.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenTouched = topSection != null ? topSection.valueForProperty("action-when-touched", null) : null;
        if (actionWhenTouched != null) {
            return true;
        } else {
            return super.hasActionWhenTouched();
        }
    }

    @Override
    public void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenTouched = topSection != null ? topSection.valueForProperty("script-when-touched", null) : null;
        if (scriptWhenTouched != null) {
            // Without a touch script on the top section, the superclass handles it.
            String formWhenTouched = topSection != null ? topSection.valueForProperty("form-when-touched", null) : null;
            getDelegate().objectViewDidRequestToPerformScript(this, scriptWhenTouched, formWhenTouched);
        } else {
            super.performScriptWhenTouched();
        }
    }

    @Override
    public boolean hasScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenTouched = topSection != null ? topSection.valueForProperty("script-when-touched", null) : null;
        if (scriptWhenTouched != null) {
            return true;
        } else {
            return super.hasScriptWhenTouched();
        }
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        super.sbmlViewDidFinishLoading(sbmlView);

        // Replays the deferred activation only if one was requested while loading was pending.
        if (mRequestToAppear) {
            mSbmlView.activateObjects();
            configureScrollFollowers();
            performActionWhenLoaded();
            performScriptWhenLoaded();
            becomeFirstResponderWhenLoaded();
        }

        // Both flags change after the replay, so any later didActivate runs its steps directly.
        mRequestToAppear = false;
        mLoadingDone = true;
    }

    @Override
    public boolean isEqualToObject(PapyrusObject object) {
        // Reports inequality with every object, whatever is passed.
        return false;
    }

    @Override
    public void touchesBegan(MotionEvent ev) {
        // The superclass only sees the touch start when it hits no link, the inner view has no
        // touch script, and the top section has no touch action or script.
        if (mSbmlView.isTouchInLink(ev)) return;
        if (mSbmlView.hasScriptWhenTouch()) return;
        if (hasActionWhenTouched() || hasScriptWhenTouched()) return;

        super.touchesBegan(ev);
    }

    @Override
    public void touchesEnded(MotionEvent ev) {
        // On a qualifying single tap both the action and the script handlers run; each falls back
        // to the superclass when its own property is missing.
        if (isSingleTapUp(ev) && !mSbmlView.isTouchInLink(ev) && !mSbmlView.hasScriptWhenTouch()
                && (hasActionWhenTouched() || hasScriptWhenTouched())) {
            playClickSound();
            performActionWhenTouched();
            performScriptWhenTouched();
            return;
        }

        super.touchesEnded(ev);
    }

    @Override
    public void release() {
        super.release();

        // The delegate is cleared before the inner view is released, so it no longer calls back
        // into this view.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }
}
