/*
 * Shows one banner page whose content comes from an SBML file loaded into an embedded
 * PapyrusSbmlView, with the layout and an optional script chosen by parallel chains of file-name
 * fallbacks. The lifecycle callbacks didAppear, didDisappear and sbmlViewDidFinishLoading share
 * mLoadingDone and mRequestToAppear. When the SBML view loads in the background and has not
 * finished, appearing only records a request, and the finish callback later runs the same
 * activation sequence. Activation activates objects, attaches slave views and data bindings,
 * schedules reloads, updates status, then fires the "when-loaded" action and script; disappearing
 * reverses it. Lookups, form data and input events are resolved against both the base class and
 * the SBML view, in an order chosen per method.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class BannerPageView extends BannerBaseView {
	/**
	 * Zero-based position of the page; templates and the environment see it one-based as NUMBER,
	 * so index 0 becomes "1".
	 */
	private int mIndex;
	protected PapyrusSbmlView mSbmlView;
	/**
	 * Set false when setDisplayUnit starts a background load and true by sbmlViewDidFinishLoading;
	 * only consulted while the SBML view uses background loading.
	 */
	protected boolean mLoadingDone;
	/**
	 * Set when didAppear arrives before a background load has finished, and cleared by
	 * didDisappear and by the finish callback; while it is set, suspend and resume leave the SBML
	 * objects alone because they were never activated.
	 */
	protected boolean mRequestToAppear;

	public BannerPageView(Context context) {
		super(context);
	}

	public BannerPageView(Context context, Rect contentsRect) {
		super(context, contentsRect);
	}

	public void initAttributes() {
		super.initAttributes();
		setBackgroundColor(Color.TRANSPARENT);
	}

	public void initSubviews() {
		super.initSubviews();
		// The SBML view starts at this view's bounds and is kept filling them by the autoresizing
		// mask below.
		mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
		// flexible width and height
		mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
		mSbmlView.setBackgroundColor(Color.TRANSPARENT);
		// Makes this page the SBML view's delegate so that sbmlViewDidFinishLoading arrives here.
		mSbmlView.setDelegate(this);
		addView(mSbmlView);
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	public int getIndex() {
		return mIndex;
	}

	/**
	 * Picks the SBML file and decides on background loading before starting the load; mLoadingDone
	 * is reset only in the background case, so didAppear defers activation until the finish
	 * callback. Uses mSbmlView, so initSubviews must already have run.
	 */
	public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
		super.setDisplayUnit(displayUnit, catalog);

		String name = getSbmlNameForDisplayUnit(displayUnit);
		mSbmlView.setUsesBackgroundLoading(needsBackgroundLoading());
		if (mSbmlView.usesBackgroundLoading()) {
			mLoadingDone = false;
		}

		// The environment and template variables both carry NUMBER taken from mIndex, so setIndex
		// has to come before this call for the number to show up.
		mSbmlView.loadContentsOfFileNamed(name, getEnvironment(), getTemplateVariables());
	}

	public boolean hasValidContents() {
		return mSbmlView.getPage() != null;
	}

	public boolean reloadsWhenResize() {
		return mSbmlView.reloadsWhenResize();
	}

	/**
	 * A transient display unit always loads in the background; for any other unit the owner
	 * decides.
	 */
	public boolean needsBackgroundLoading() {
		DisplayUnit displayUnit = getDisplayUnit();
		if (displayUnit == DisplayUnit.getTransient()) {
			return true;
		} else {
			return getOwner().needsBackgroundLoading();
		}
	}

	/**
	 * Looks up the script chosen by getScriptNameForDisplayUnit; when the resource loader has no
	 * path for that name, the base-class loader is used instead.
	 */
	protected void loadScriptContextWithHandler(final RunBlock handler) {
		String name = getScriptNameForDisplayUnit(getDisplayUnit());
		String path = getResourceLoader().getResourcePathWithName(name);
		if (path != null) {
			loadScriptContentsOfFileWithHandler(path, new RunBlock() {
				@Override
				public void run(Object data) {
					// The loaded data is passed on to the caller's handler as a BKScriptContext.
					BKScriptContext scriptContext = (BKScriptContext) data;
					handler.run(scriptContext);
				}
			});
		} else {
			super.loadScriptContextWithHandler(handler);
		}
	}

	public void didAppear() {
		super.didAppear();
		// Deferred case: loading is still in progress, so only the request is recorded and
		// sbmlViewDidFinishLoading runs the activation sequence later.
		if (mSbmlView.usesBackgroundLoading() && mLoadingDone == false) {
			mRequestToAppear = true;
		} else {
			mSbmlView.activateObjects();
			attachSlaveViews();
			attachDataBinding();
			scheduleToReloadSubviews();
			updateStatus();
			performActionWhenLoaded();
			performScriptWhenLoaded();
		}
	}

	public void didDisappear() {
		super.didDisappear();
		// If an appear was still pending, the activation sequence never ran, so only the objects
		// are deactivated and the teardown, including the unloaded action and script, is skipped.
		if (mSbmlView.usesBackgroundLoading() && mRequestToAppear) {
			mSbmlView.deactivateObjects();
		} else {
			mSbmlView.deactivateObjects();
			mSbmlView.setBackgroundColor(Color.TRANSPARENT);
			detachSlaveViews();
			detachDataBinding();
			cancelReloadingSubviews();
			performActionWhenUnloaded();
			performScriptWhenUnloaded();
		}
		// Clearing the request here stops a load that finishes later from activating a page that
		// is no longer shown.
		mRequestToAppear = false;
	}

	public void didSuspend() {
		super.didSuspend();
		// Objects are suspended or resumed only when no deferred appear is pending.
		if (mRequestToAppear == false) {
			mSbmlView.suspendObjects();
		}
	}

	public void didResume() {
		super.didResume();
		if (mRequestToAppear == false) {
			mSbmlView.resumeObjects();
		}
	}

	public void discardCaches() {
		super.discardCaches();
		mSbmlView.discardCaches();
	}

	public void updateStatus() {
		super.updateStatus();
		mSbmlView.updateObjects();
	}

	public ArrayList<PapyrusObject> getObjects() {
		return mSbmlView.getObjects();
	}

	/**
	 * Base-class form data wins, and the SBML view is asked only when the base class returns null;
	 * null from both gives null.
	 */
	public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
		HashMap<String, Object> data = super.getFormDataForIdentifier(identifier);
		if (data != null) {
			return data;
		} else {
			return mSbmlView.getFormDataForIdentifier(identifier);
		}
	}

	/**
	 * Both the base class and the SBML view must accept; a base-class failure returns false
	 * without asking the SBML view.
	 */
	public boolean validateFormDataForIdentifier(String identifier) {
		if (super.validateFormDataForIdentifier(identifier) == false) {
			return false;
		}
		return mSbmlView.validateFormDataForIdentifier(identifier);
	}

	public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
		PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
		if (objectView != null) {
			return objectView;
		} else {
			return mSbmlView.getObjectViewForIdentifier(identifier);
		}
	}

	/**
	 * The SBML view's matches are appended to the list returned by the base class, and that same
	 * list is returned, so base-class views come first.
	 */
	public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
		ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
		objectViews.addAll(mSbmlView.getObjectViewsForGroup(group));
		return objectViews;
	}

	public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
		ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
		objectViews.addAll(mSbmlView.getObjectViewsForOwner(owner));
		return objectViews;
	}

	/**
	 * The order here is the reverse of the identifier lookups: the SBML view's screenshot view is
	 * preferred, and the base class is used only when it has none.
	 */
	public PapyrusObjectView getObjectViewForScreenshot() {
		PapyrusObjectView objectView = mSbmlView.getObjectViewForScreenshot();
		if (objectView != null) {
			return objectView;
		} else {
			return super.getObjectViewForScreenshot();
		}
	}

	/**
	 * Each input handler below gives the SBML view the first chance, and the base class sees the
	 * event only when the SBML view does not handle it.
	 */
	public boolean handleDirection(BKGeometry.BKDirection direction) {
		if (mSbmlView.handleDirection(direction)) {
			return true;
		}
		return super.handleDirection(direction);
	}

	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		if (mSbmlView.handleKeyDown(keyCode, event)) {
			return true;
		}
		return super.handleKeyDown(keyCode, event);
	}

	public boolean handleKeyUp(int keyCode, KeyEvent event) {
		if (mSbmlView.handleKeyUp(keyCode, event)) {
			return true;
		}
		return super.handleKeyUp(keyCode, event);
	}

	public boolean handleBackPressed(boolean animated) {
		if (mSbmlView.handleBackPressed(animated)) {
			return true;
		}
		return super.handleBackPressed(animated);
	}

	/**
	 * Each SBML object that has a view and a non-empty owner is attached as a slave to its owner
	 * view, found by identifier in the topmost store view. Objects without a view, without an
	 * owner, or whose owner cannot be found are skipped.
	 */
	protected void attachSlaveViews() {
		StoreBaseView storeView = getTopmostStoreView();
		for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
			PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
			if (objectView == null) {
				continue;
			}
			if (object.getOwner().length() > 0) {
				PapyrusObjectView ownerView = storeView.getObjectViewForIdentifier(object.getOwner());
				// The owner name "self" overrides the lookup result with this page's owner view.
				if (object.getOwner().equals("self")) {
					ownerView = getOwner();
				}
				if (ownerView != null) {
					ownerView.attachSlaveView(objectView);
				}
			}
		}
	}

	/**
	 * Resolves owners exactly as attachSlaveViews does, so each slave view is detached from the
	 * same owner it was attached to.
	 */
	protected void detachSlaveViews() {
		StoreBaseView storeView = getTopmostStoreView();
		for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
			PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
			if (objectView == null) {
				continue;
			}
			if (object.getOwner().length() > 0) {
				PapyrusObjectView ownerView = storeView.getObjectViewForIdentifier(object.getOwner());
				if (object.getOwner().equals("self")) {
					ownerView = getOwner();
				}
				if (ownerView != null) {
					ownerView.detachSlaveView(objectView);
				}
			}
		}
	}

	/**
	 * Passes the top section's "data-binding" values to the delegate; nothing happens without a
	 * top section, without that property, or without a delegate.
	 */
	protected void attachDataBinding() {
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		ArrayList<String> data = topSection != null ? topSection.valuesForProperty("data-binding") : null;
		if (data != null && getDelegate() != null) {
			getDelegate().storeViewDidRequestToAttachDataBinding(this, data);
		}
	}

	protected void detachDataBinding() {
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		ArrayList<String> data = topSection != null ? topSection.valuesForProperty("data-binding") : null;
		if (data != null && getDelegate() != null) {
			getDelegate().storeViewDidRequestToDetachDataBinding(this, data);
		}
	}

	/**
	 * A binding change fires the configured data-changed action first, then the script.
	 */
	public void didChangeBindingDataForIdentifier(String identifier, HashMap<String, Object> data) {
		performActionWhenDataChanged(identifier, data);
		performScriptWhenDataChanged(identifier, data);
	}

	public void applyKeyboardHeight(float height) {
		mSbmlView.applyKeyboardHeight(height);
	}

	public void resignKeyboardHeight() {
		mSbmlView.resignKeyboardHeight();
	}

	/**
	 * Builds params from "params-when-loaded" and promotes each entry of its nested "params" map
	 * to a top-level value, cast to String. The action is handed to BaseKit.performBlockAfterDelay
	 * with 10, while the post action and post script are called directly here.
	 */
	protected void performActionWhenLoaded() {
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		final String actionName = topSection != null ? topSection.valueForProperty("action-when-loaded", null) : null;
		if (actionName != null) {
			HashMap<String, Object> data = topSection.paramsForProperty("params-when-loaded");
			final PapyrusDataActionParams params = new PapyrusDataActionParams(data);
			HashMap paramsData = params.paramsForProperty("params");
			for (Object key : paramsData.keySet()) {
				params.setValueForProperty((String) key, (String) paramsData.get(key));
			}

			BaseKit.performBlockAfterDelay(10, new Runnable() {
				public void run() {
					didFireAction(actionName, null, params);
				}
			});
			performPostActionForParams(params, null);
			performPostScriptForParams(params);
		}
	}

	/**
	 * If a form is named, it must validate or the script is skipped; the form's data, or null when
	 * no form is named, goes to the script with true as the last argument.
	 */
	protected void performScriptWhenLoaded() {
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		String scriptName = topSection != null ? topSection.valueForProperty("script-when-loaded", null) : null;
		if (scriptName != null) {
			String formName = topSection != null ? topSection.valueForProperty("form-when-loaded", null) : null;
			if (formName == null || validateFormDataForIdentifier(formName)) {
				HashMap<String, Object> data = formName != null ? getFormDataForIdentifier(formName) : null;
				performScript(scriptName, data, true);
			}
		}
	}

	/**
	 * Same steps as performActionWhenLoaded, driven by the "-when-unloaded" properties.
	 */
	protected void performActionWhenUnloaded() {
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		final String actionName = topSection != null ? topSection.valueForProperty("action-when-unloaded", null) : null;
		if (actionName != null) {
			HashMap<String, Object> data = topSection.paramsForProperty("params-when-unloaded");
			final PapyrusDataActionParams params = new PapyrusDataActionParams(data);
			HashMap paramsData = params.paramsForProperty("params");
			for (Object key : paramsData.keySet()) {
				params.setValueForProperty((String) key, (String) paramsData.get(key));
			}

			BaseKit.performBlockAfterDelay(10, new Runnable() {
				public void run() {
					didFireAction(actionName, null, params);
				}
			});
			performPostActionForParams(params, null);
			performPostScriptForParams(params);
		}
	}

	/**
	 * Mirrors performScriptWhenLoaded with the "-when-unloaded" properties, but passes false as
	 * the last argument where the loaded case passes true.
	 */
	protected void performScriptWhenUnloaded() {
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		String scriptName = topSection != null ? topSection.valueForProperty("script-when-unloaded", null) : null;
		if (scriptName != null) {
			String formName = topSection != null ? topSection.valueForProperty("form-when-unloaded", null) : null;
			if (formName == null || validateFormDataForIdentifier(formName)) {
				HashMap<String, Object> data = formName != null ? getFormDataForIdentifier(formName) : null;
				performScript(scriptName, data, false);
			}
		}
	}

	/**
	 * Like the loaded action, except that the field data is copied into the params after the
	 * nested "params" entries, so a field value replaces a configured one with the same key: "id"
	 * configured as "a" with field data "id"="b" ends as "b".
	 */
	protected void performActionWhenDataChanged(String fieldName, HashMap<String, Object> fieldData) {
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		final String actionName = topSection != null ? topSection.valueForProperty("action-when-data-changed", null) : null;
		if (actionName != null) {
			HashMap<String, Object> data = topSection.paramsForProperty("params-when-data-changed");
			final PapyrusDataActionParams params = new PapyrusDataActionParams(data);
			HashMap paramsData = params.paramsForProperty("params");
			for (Object key : paramsData.keySet()) {
				params.setValueForProperty((String) key, (String) paramsData.get(key));
			}
			for (String key : fieldData.keySet()) {
				params.setValueForProperty(key, (String) fieldData.get(key));
			}

			BaseKit.performBlockAfterDelay(10, new Runnable() {
				public void run() {
					didFireAction(actionName, null, params);
				}
			});
			performPostActionForParams(params, null);
			performPostScriptForParams(params);
		}
	}

	/**
	 * Merges the form data into a new map and then adds the field data on top, so field values win
	 * on key clashes and the form's own map is left untouched; the script is run for fieldName.
	 */
	protected void performScriptWhenDataChanged(String fieldName, HashMap<String, Object> fieldData) {
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		String scriptName = topSection != null ? topSection.valueForProperty("script-when-data-changed", null) : null;
		if (scriptName != null) {
			String formName = topSection != null ? topSection.valueForProperty("form-when-data-changed", null) : null;
			if (formName == null || validateFormDataForIdentifier(formName)) {
				HashMap<String, Object> formData = formName != null ? getFormDataForIdentifier(formName) : null;
				HashMap<String, Object> data = new HashMap<String, Object>(NSDictionary.safeDictionary(formData));
				data.putAll(fieldData);
				performScriptForIdentifier(scriptName, fieldName, data, true);
			}
		}
	}

	/**
	 * Same steps as performActionWhenLoaded, driven by the "-when-touched" properties.
	 */
	protected void performActionWhenTouched() {
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		final String actionName = topSection != null ? topSection.valueForProperty("action-when-touched", null) : null;
		if (actionName != null) {
			HashMap<String, Object> data = topSection.paramsForProperty("params-when-touched");
			final PapyrusDataActionParams params = new PapyrusDataActionParams(data);
			HashMap paramsData = params.paramsForProperty("params");
			for (Object key : paramsData.keySet()) {
				params.setValueForProperty((String) key, (String) paramsData.get(key));
			}

			BaseKit.performBlockAfterDelay(10, new Runnable() {
				public void run() {
					didFireAction(actionName, null, params);
				}
			});
			performPostActionForParams(params, null);
			performPostScriptForParams(params);
		}
	}

	/**
	 * Mirrors performScriptWhenLoaded with the "-when-touched" properties.
	 */
	protected void performScriptWhenTouched() {
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		final String scriptName = topSection != null ? topSection.valueForProperty("script-when-touched", null) : null;
		if (scriptName != null) {
			String formName = topSection != null ? topSection.valueForProperty("form-when-touched", null) : null;
			if (formName == null || validateFormDataForIdentifier(formName)) {
				HashMap<String, Object> data = formName != null ? getFormDataForIdentifier(formName) : null;
				performScript(scriptName, data, true);
			}
		}
	}

	/**
	 * Returns the first candidate the resource loader can find, trying the display unit's own
	 * files, then the category's, then the owner-name banner files, then the default banners. Each
	 * step tries the templated name before the plain one. With identifier "promo" and template
	 * "wide", it starts with promo_wide_cell.sbml, then promo_cell.sbml.
	 */
	protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
		PapyrusResourceLoader loader = getResourceLoader();
		DisplayUnit category = getOwner().getCategory();
		// The owner's alternate name, when present, replaces its name in every category_ and
		// banner_ candidate.
		String name = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
		// The template is empty when there is no display unit or its data has no "template" key;
		// an empty template skips every templated candidate.
		String template = displayUnit != null ?
			NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "") : "";
		String result;

		if (displayUnit != null && displayUnit.hasOwnSbml()) {
			if (template.length() > 0) {
				result = String.format("%s_%s_cell.sbml", displayUnit.getIdentifier(), template);
				if (loader.getResourcePathWithName(result) != null) {
					return result;
				}
			}
			result = String.format("%s_cell.sbml", displayUnit.getIdentifier());
			if (loader.getResourcePathWithName(result) != null) {
				return result;
			}
		}

		// Identifier-based category files are tried only when the category has its own SBML, but
		// the category_<name> files are tried whenever a category exists.
		if (category != null) {
			if (category.hasOwnSbml()) {
				if (template.length() > 0) {
					result = String.format("%s_%s_cell.sbml", category.getIdentifier(), template);
					if (loader.getResourcePathWithName(result) != null) {
						return result;
					}
				}
				result = String.format("%s_cell.sbml", category.getIdentifier());
				if (loader.getResourcePathWithName(result) != null) {
					return result;
				}
			}
			if (template.length() > 0) {
				result = String.format("category_%s_%s_cell.sbml", name, template);
				if (loader.getResourcePathWithName(result) != null) {
					return result;
				}
			}
			result = String.format("category_%s_cell.sbml", name);
			if (loader.getResourcePathWithName(result) != null) {
				return result;
			}
		}

		if (template.length() > 0) {
			result = String.format("banner_%s_%s_cell.sbml", name, template);
			if (loader.getResourcePathWithName(result) != null) {
				return result;
			}
		}
		result = String.format("banner_%s_cell.sbml", name);
		if (loader.getResourcePathWithName(result) != null) {
			return result;
		}

		if (template.length() > 0) {
			result = String.format("banner_default_%s_cell.sbml", template);
			if (loader.getResourcePathWithName(result) != null) {
				return result;
			}
		}
		// Last resort, returned without checking that the loader has it.
		return "banner_default_cell.sbml";
	}

	/**
	 * Mirrors getSbmlNameForDisplayUnit step for step, with .js in place of .sbml, including the
	 * unchecked final default.
	 */
	protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
		PapyrusResourceLoader loader = getResourceLoader();
		DisplayUnit category = getOwner().getCategory();
		String name = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
		String template = displayUnit != null ?
			NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "") : "";
		String result;

		if (displayUnit != null && displayUnit.hasOwnSbml()) {
			if (template.length() > 0) {
				result = String.format("%s_%s_cell.js", displayUnit.getIdentifier(), template);
				if (loader.getResourcePathWithName(result) != null) {
					return result;
				}
			}
			result = String.format("%s_cell.js", displayUnit.getIdentifier());
			if (loader.getResourcePathWithName(result) != null) {
				return result;
			}
		}

		if (category != null) {
			if (category.hasOwnSbml()) {
				if (template.length() > 0) {
					result = String.format("%s_%s_cell.js", category.getIdentifier(), template);
					if (loader.getResourcePathWithName(result) != null) {
						return result;
					}
				}
				result = String.format("%s_cell.js", category.getIdentifier());
				if (loader.getResourcePathWithName(result) != null) {
					return result;
				}
			}
			if (template.length() > 0) {
				result = String.format("category_%s_%s_cell.js", name, template);
				if (loader.getResourcePathWithName(result) != null) {
					return result;
				}
			}
			result = String.format("category_%s_cell.js", name);
			if (loader.getResourcePathWithName(result) != null) {
				return result;
			}
		}

		if (template.length() > 0) {
			result = String.format("banner_%s_%s_cell.js", name, template);
			if (loader.getResourcePathWithName(result) != null) {
				return result;
			}
		}
		result = String.format("banner_%s_cell.js", name);
		if (loader.getResourcePathWithName(result) != null) {
			return result;
		}

		if (template.length() > 0) {
			result = String.format("banner_default_%s_cell.js", template);
			if (loader.getResourcePathWithName(result) != null) {
				return result;
			}
		}
		return "banner_default_cell.js";
	}

	/**
	 * Adds a one-based NUMBER to the inherited variables; with mIndex 2, NUMBER is "3".
	 */
	public HashMap<String, String> getTemplateVariables() {
		HashMap<String, String> variables = super.getTemplateVariables();
		variables.put("NUMBER", NSString.getStringWithInteger(mIndex + 1));
		return variables;
	}

	public HashMap<String, String> getEnvironment() {
		HashMap<String, String> environment = super.getEnvironment();
		// Holds the same one-based value as the template variable NUMBER.
		environment.put("NUMBER", String.format("%d", mIndex + 1));
		return environment;
	}

	/**
	 * Runs the deferred activation sequence if didAppear came in while loading, then clears the
	 * request and marks loading done, so the next didAppear activates directly.
	 */
	public void sbmlViewDidFinishLoading(PapyrusSbmlView view) {
		super.sbmlViewDidFinishLoading(view);
		if (mRequestToAppear == true) {
			mSbmlView.activateObjects();
			attachSlaveViews();
			attachDataBinding();
			scheduleToReloadSubviews();
			updateStatus();
			performActionWhenLoaded();
			performScriptWhenLoaded();
		}
		mRequestToAppear = false;
		mLoadingDone = true;
	}

	public void touchesEnded(MotionEvent event) {
		// Only a single tap fires the touched action and then the script; the event always reaches
		// the base class afterwards.
		if (isSingleTapUp(event)) {
			performActionWhenTouched();
			performScriptWhenTouched();
		}
		super.touchesEnded(event);
	}

	public void release() {
		super.release();
		// Removes this page as the SBML view's delegate before releasing that view.
		mSbmlView.setDelegate(null);
		mSbmlView.release();
	}

	public void didAppearOnOwner() {
		// should be implemented by a subclass
	}
}
