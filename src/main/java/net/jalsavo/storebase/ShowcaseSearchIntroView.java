/*
 * Shows a search intro page by hosting a scrollable SBML page view that fills this view and
 * follows its size. It picks the page and its script file by trying a fixed chain of resource
 * names. Lifecycle events, form and object queries, key input and keyboard height are passed on to
 * the page view, which in most cases is asked before or after the superclass. The page's top
 * section can name actions, scripts and forms to run when the view appears, disappears, gets
 * changed bound data or is tapped. It can also name the data bindings that are attached on appear
 * and detached on disappear.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * A view that shows an introductory page for search.
 */
public class ShowcaseSearchIntroView extends ShowcaseBaseView {

    /**
     * Created in initSubviews and used by almost every other method, so initSubviews must run
     * before any of them. Its delegate is this view until release clears it.
     */
    private PapyrusSbmlScrollView mSbmlView;
    
    public ShowcaseSearchIntroView(Context context) {
        super(context);
    }

    public ShowcaseSearchIntroView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseSearchIntroView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShowcaseSearchIntroView(Context context, Rect frame) {
        super(context, frame);
    }
    
    @Override
    public void initAttributes() {
        super.initAttributes();

        setBackgroundColor(Color.TRANSPARENT);
    }
    
    @Override
    public void initSubviews() {
        super.initSubviews();
        
        // Starts at the current bounds. The flexible-size mask lets it follow later size changes
        // of this view.
        mSbmlView = new PapyrusSbmlScrollView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }
    
    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog storeCatalog) {
        super.setDisplayUnit(displayUnit, storeCatalog);
        
        // The name always comes back non-null, because the lookup ends with a default name. The
        // page is filled from this view's environment and template variables.
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public boolean hasValidContents() {
        // A page exists only after loadContentsOfFileNamed has produced one, so this is false
        // before setDisplayUnit and when loading gave no page.
        return (mSbmlView.getPage() != null);
    }

    @Override
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    @Override
    protected void loadScriptContextWithHandler(final RunBlock handler) {
        // getScriptNameForDisplayUnit always returns a name, but the resource loader may still
        // find no path for it. That happens when even the default script is missing, and then the
        // superclass builds the context instead.
        String scriptNameForDisplayUnit = getScriptNameForDisplayUnit(getDisplayUnit());
        String path = getResourceLoader().getResourcePathWithName(scriptNameForDisplayUnit);
        if (path != null) {
            loadScriptContentsOfFileWithHandler(path, new RunBlock() {
                public void run(Object object) {
                    BKScriptContext scriptContext = (BKScriptContext) object;
                    handler.run(scriptContext);
                }
            });
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }
    
    
    /* ------------------------------------------------------------------ */
    // View Activation
    /* ------------------------------------------------------------------ */
    
    @Override
    public void didAppear() {
        super.didAppear();
        
        // Objects are activated and slave views and bindings attached before the loaded action and
        // script run, so those run against a live page.
        mSbmlView.activateObjects();
        attachSlaveViews();
        attachDataBinding();
        scheduleToReloadSubviews();
        updateStatus();

        performActionWhenLoaded();
        performScriptWhenLoaded();
    }
    
    @Override
    public void didDisappear() {
        super.didDisappear();

        // Undoes didAppear in the same order, with the unload action and script run last.
        mSbmlView.deactivateObjects();
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        detachSlaveViews();
        detachDataBinding();
        cancelReloadingSubviews();

        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }
    
    @Override
    public void didSuspend() {
        super.didSuspend();
        
        mSbmlView.suspendObjects();
    }

    @Override
    public void didResume() {
        super.didResume();
        
        mSbmlView.resumeObjects();
    }

    @Override
    public void discardCaches() {
        super.discardCaches();
        
        mSbmlView.discardCaches();
    }
    
    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    
    /* ------------------------------------------------------------------ */
    // View Update
    /* ------------------------------------------------------------------ */
    
    @Override
    public void updateStatus() {
        super.updateStatus();
        
        mSbmlView.updateObjects();
    }
    
    
    /* ------------------------------------------------------------------ */
    // Objects and Forms
    /* ------------------------------------------------------------------ */
    
    @Override
    public ArrayList<PapyrusObject> getObjects() {
        return mSbmlView.getObjects();
    }
    
 	/**
	 * Obtains the form data for a given form identifier.
	 * 
	 * @param formIdentifier
	 *         The form identifier.
	 * 
	 * @return The form data, or null.
	 */
    @Override
    public HashMap<String,Object> getFormDataForIdentifier(String formIdentifier) {
    	// Superclass form data wins; the page view is asked only when the superclass returns null.
    	HashMap<String,Object> formData = super.getFormDataForIdentifier(formIdentifier);
    	return (formData != null) ? formData : mSbmlView.getFormDataForIdentifier(formIdentifier);
    }

	/**
	 * Checks if a given form is valid.
	 * 
	 * @param formIdentifier
	 *         The form identifier.
	 * 
	 * @return true if a given form is valid.
	 */
    @Override
    public boolean validateFormDataForIdentifier(String formIdentifier) {
    	// Both checks must pass. The page view is not asked when the superclass check already
    	// fails.
    	if (!super.validateFormDataForIdentifier(formIdentifier)) {
    		return false;
    	}
    	return mSbmlView.validateFormDataForIdentifier(formIdentifier);
    }

	/**
	 * Obtains the object view for a given identifier.
	 * 
	 * @param objectIdentifier
	 *         The object identifier.
	 * 
	 * @return The object view, or null.
	 */
    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String objectIdentifier) {
		// As with form data, a superclass match is returned before the page view is asked.
		PapyrusObjectView view = super.getObjectViewForIdentifier(objectIdentifier);
		if (view != null) {
			return view; 
		}
    	return mSbmlView.getObjectViewForIdentifier(objectIdentifier);
    }

	/**
	 * Obtains the object views for a given group.
	 * 
	 * @param objectGroup
	 *         The object group.
	 * 
	 * @return The object views.
	 */
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String objectGroup) {
		// The superclass list is extended in place, so it must be non-null and mutable. Superclass
		// views come first, then the page's views.
		ArrayList<PapyrusObjectView> views = super.getObjectViewsForGroup(objectGroup);
		views.addAll(mSbmlView.getObjectViewsForGroup(objectGroup));
		return views;
    }

	/**
	 * Obtains the object views for a given owner.
	 * 
	 * @param ownerIdentifier
	 *         The owner identifier.
	 * 
	 * @return The object views.
	 */
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerIdentifier) {
		ArrayList<PapyrusObjectView> views = super.getObjectViewsForOwner(ownerIdentifier);
		views.addAll(mSbmlView.getObjectViewsForOwner(ownerIdentifier));
		return views;
    }
    
    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
    	// The priority is the reverse of getObjectViewForIdentifier: the page view is asked first,
    	// and the superclass only when it has none.
    	PapyrusObjectView view = mSbmlView.getObjectViewForScreenshot();
    	if (view != null) {
    		return view;
    	}
    	return super.getObjectViewForScreenshot();
    }
    
    
    /* ------------------------------------------------------------------ */
    // Key Input
    /* ------------------------------------------------------------------ */

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
    	// In this and the following key handlers, the page view gets the event first and the
    	// superclass sees it only if the page view did not handle it.
    	if (mSbmlView.handleDirection(direction)) {
    		return true;
    	}
    	return super.handleDirection(direction);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent keyEvent) {
    	if (mSbmlView.handleKeyDown(keyCode, keyEvent)) {
    		return true;
    	}
    	return super.handleKeyDown(keyCode, keyEvent);
    }
    
    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent keyEvent) {
    	if (mSbmlView.handleKeyUp(keyCode, keyEvent)) {
    		return true;
    	}
    	return super.handleKeyUp(keyCode, keyEvent);
    }
    
    @Override
    public boolean handleBackPressed(boolean animated) {
    	if (mSbmlView.handleBackPressed(animated)) {
    		return true;
    	}
    	return super.handleBackPressed(animated);
    }

    
    /* ------------------------------------------------------------------ */
    // Slave View
    /* ------------------------------------------------------------------ */

    protected void attachSlaveViews() {
    	// Runs from didAppear. Owner identifiers are resolved against the topmost store view, not
    	// just this page, so an owner can live in another part of the screen.
    	StoreBaseView rootView = getTopmostStoreView();
    	for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
    		PapyrusObjectView view = (PapyrusObjectView) object.getView();
    		// Only objects with both a view and a non-empty owner are linked. getOwner() must be
    		// non-null here, since length() is called on it.
    		if (!(view != null && object.getOwner().length() > 0)) {
    			continue;
    		}
    		
    		PapyrusObjectView ownerView = rootView.getObjectViewForIdentifier(object.getOwner());
    		// The owner name "self" ignores the lookup and attaches to this view's own owner.
    		if (object.getOwner().equals("self")) {
    			ownerView = getOwner();
    		}

    		// When no owner view is found, the object is skipped.
    		if (ownerView != null) {
    			ownerView.attachSlaveView(view);
    		}
    	}
    }

    /**
     * Runs from didDisappear and undoes attachSlaveViews.
     */
    protected void detachSlaveViews() {
    	StoreBaseView rootView = getTopmostStoreView();
    	for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
    		PapyrusObjectView view = (PapyrusObjectView) object.getView();
    		if (!(view != null && object.getOwner().length() > 0)) {
    			continue;
    		}
    		
    		// This must resolve the same owner view as attachSlaveViews, so that each slave view is
    		// detached from the view it was attached to.
    		PapyrusObjectView ownerView = rootView.getObjectViewForIdentifier(object.getOwner());
    		if (object.getOwner().equals("self")) {
    			ownerView = getOwner();
    		}
    		
    		if (ownerView != null) {
    			ownerView.detachSlaveView(view);
    		}
    	}
    }
    
    
    /* ------------------------------------------------------------------ */
    // Data Binding
    /* ------------------------------------------------------------------ */
    
    protected void attachDataBinding() {
    	PapyrusTopSection topSection = mSbmlView.getTopSection();
        // The names come from the page's "data-binding" property. Without a top section, that
        // property or a delegate, nothing is requested.
        ArrayList<String> dataBindingNames = ((topSection != null) ? topSection.valuesForProperty("data-binding") : null);
        if (dataBindingNames != null && (getDelegate() != null)) {
        	getDelegate().storeViewDidRequestToAttachDataBinding(this, dataBindingNames);
        }
    }
    
    protected void detachDataBinding() {
    	PapyrusTopSection topSection = mSbmlView.getTopSection();
        ArrayList<String> dataBindingNames = ((topSection != null) ? topSection.valuesForProperty("data-binding") : null);
        if (dataBindingNames != null && (getDelegate() != null)) {
        	getDelegate().storeViewDidRequestToDetachDataBinding(this, dataBindingNames);
        }
    }
    
    @Override
    public void didChangeBindingDataForIdentifier(String identifier, HashMap<String,Object> pairs) {
    	// The action runs before the script, and both receive the changed pairs.
    	performActionWhenDataChanged(identifier, pairs);
    	performScriptWhenDataChanged(identifier, pairs);
    }
    
    
    /* ------------------------------------------------------------------ */
    // Keyboard Height
    /* ------------------------------------------------------------------ */
    
    @Override
    public void applyKeyboardHeight(float height) {
    	// Keyboard height is handled only by the page view. This class adds no layout of its own
    	// here.
    	mSbmlView.applyKeyboardHeight(height);
    }
    
    @Override
    public void resignKeyboardHeight() {
    	mSbmlView.resignKeyboardHeight();
    }
    
    /* ------------------------------------------------------------------ */
    // Action and Script
    /* ------------------------------------------------------------------ */

    protected void performActionWhenLoaded() {
    	PapyrusTopSection topSection = mSbmlView.getTopSection();
        // With no "action-when-loaded" value the method does nothing, and the parameter dictionary
        // is not read.
        final String actionWhenLoaded = ((topSection != null) ? topSection.valueForProperty("action-when-loaded") : null);
        if (actionWhenLoaded != null) {
        	HashMap<String,Object> dictionary = ((topSection != null) ? topSection.paramsForProperty("params-when-loaded") : null);
        	final PapyrusDataActionParams params = new PapyrusDataActionParams(dictionary);
        	// The nested "params" dictionary must be present, since keySet is called on it, and
        	// each value must be a String, since it is cast. Each entry is copied to a top-level
        	// property. For example, {"params": {"q": "tea"}} sets property q to "tea".
        	HashMap<String,Object> paramsParams = params.paramsForProperty("params");
        	for (String key : paramsParams.keySet()) {
        		params.setValueForProperty(key, (String) paramsParams.get(key));
        	}
        	// The action fires only after the delay. The post action and post script on the next
        	// lines run at once, so they come before the delayed action.
        	BaseKit.performBlockAfterDelay(10L, new Runnable() {
                public void run() {
                    didFireAction(actionWhenLoaded, null, params);
                }
            });
        	performPostActionForParams(params, null);
        	performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenLoaded = ((topSection != null) ? topSection.valueForProperty("script-when-loaded") : null);
        if (scriptWhenLoaded != null) {
            String formWhenLoaded = ((topSection != null) ? topSection.valueForProperty("form-when-loaded") : null);
            // With no form named the script runs with null data. With a form named it runs only if
            // that form validates, and then gets that form's data.
            if (formWhenLoaded == null || validateFormDataForIdentifier(formWhenLoaded)) {
                performScript(scriptWhenLoaded, ((formWhenLoaded != null) ? getFormDataForIdentifier(formWhenLoaded) : null), true);
            }
        }
    }

    /**
     * Same steps as performActionWhenLoaded, driven by the "-when-unloaded" properties.
     */
    protected void performActionWhenUnloaded() {
    	PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenUnloaded = ((topSection != null) ? topSection.valueForProperty("action-when-unloaded") : null);
        if (actionWhenUnloaded != null) {
        	HashMap<String,Object> dictionary = ((topSection != null) ? topSection.paramsForProperty("params-when-unloaded") : null);
        	final PapyrusDataActionParams params = new PapyrusDataActionParams(dictionary);
        	HashMap<String,Object> paramsParams = params.paramsForProperty("params");
        	for (String key : paramsParams.keySet()) {
        		params.setValueForProperty(key, (String) paramsParams.get(key));
        	}
        	BaseKit.performBlockAfterDelay(10L, new Runnable() {
                public void run() {
                    didFireAction(actionWhenUnloaded, null, params);
                }
            });
        	performPostActionForParams(params, null);
        	performPostScriptForParams(params);
        }
    }
    
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenUnloaded = ((topSection != null) ? topSection.valueForProperty("script-when-unloaded") : null);
        if (scriptWhenUnloaded != null) {
            String formWhenUnloaded = ((topSection != null) ? topSection.valueForProperty("form-when-unloaded") : null);
            if (formWhenUnloaded == null || validateFormDataForIdentifier(formWhenUnloaded)) {
                // Unlike the loaded, touched and data-changed scripts, this call passes false as
                // the last argument.
                performScript(scriptWhenUnloaded, ((formWhenUnloaded != null) ? getFormDataForIdentifier(formWhenUnloaded) : null), false);
            }
        }
    }
    
    protected void performActionWhenDataChanged(String identifier, HashMap<String,Object> pairs) {
    	PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenDataChanged = ((topSection != null) ? topSection.valueForProperty("action-when-data-changed") : null);
        if (actionWhenDataChanged != null) {
        	HashMap<String,Object> dictionary = ((topSection != null) ? topSection.paramsForProperty("params-when-data-changed") : null);
        	final PapyrusDataActionParams params = new PapyrusDataActionParams(dictionary);
        	HashMap<String,Object> paramsParams = params.paramsForProperty("params");
        	for (String key : paramsParams.keySet()) {
        		params.setValueForProperty(key, (String) paramsParams.get(key));
        	}
        	// The changed pairs are applied after the nested params, so a pair overrides a nested
        	// param with the same key. For example, nested {"id": "a"} with pairs {"id": "b"}
        	// leaves id as "b". pairs must be non-null, and its values must be Strings.
        	for (String key : pairs.keySet()) {
        		params.setValueForProperty(key, (String) pairs.get(key));
        	}
        	BaseKit.performBlockAfterDelay(10L, new Runnable() {
                public void run() {
                    didFireAction(actionWhenDataChanged, null, params);
                }
            });
        	performPostActionForParams(params, null);
        	performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenDataChanged(String identifier, HashMap<String,Object> pairs) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenDataChanged = ((topSection != null) ? topSection.valueForProperty("script-when-data-changed") : null);
        if (scriptWhenDataChanged != null) {
            String formWhenDataChanged = ((topSection != null) ? topSection.valueForProperty("form-when-data-changed") : null);
            if (formWhenDataChanged == null || validateFormDataForIdentifier(formWhenDataChanged)) {
                HashMap<String,Object> formData = ((formWhenDataChanged != null) ? getFormDataForIdentifier(formWhenDataChanged) : null);
                // Form data is copied before the pairs are added, so the form's own map is left
                // unchanged. A missing form gives an empty start, and a pair overrides a form
                // value with the same key.
                HashMap<String,Object> mergedData = new HashMap<String,Object>(NSDictionary.safeDictionary(formData)); 
                mergedData.putAll(pairs);
                // The script goes through the identifier variant here, which passes on which
                // binding changed.
                performScriptForIdentifier(scriptWhenDataChanged, identifier, mergedData, true);
            }
        }
    }
    
    /**
     * Same steps as performActionWhenLoaded, driven by the "-when-touched" properties and called
     * from touchesEnded.
     */
    protected void performActionWhenTouched() {
    	PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenTouched = ((topSection != null) ? topSection.valueForProperty("action-when-touched") : null);
        if (actionWhenTouched != null) {
        	HashMap<String,Object> dictionary = ((topSection != null) ? topSection.paramsForProperty("params-when-touched") : null);
        	final PapyrusDataActionParams params = new PapyrusDataActionParams(dictionary);
        	HashMap<String,Object> paramsParams = params.paramsForProperty("params");
        	for (String key : paramsParams.keySet()) {
        		params.setValueForProperty(key, (String) paramsParams.get(key));
        	}
        	BaseKit.performBlockAfterDelay(10L, new Runnable() {
                public void run() {
                    didFireAction(actionWhenTouched, null, params);
                }
            });
        	performPostActionForParams(params, null);
        	performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenTouched() {
    	PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenTouched = ((topSection != null) ? topSection.valueForProperty("script-when-touched") : null);
        if (scriptWhenTouched != null) {
            String formWhenTouched = ((topSection != null) ? topSection.valueForProperty("form-when-touched") : null);
            if (formWhenTouched == null || validateFormDataForIdentifier(formWhenTouched)) {
                performScript(scriptWhenTouched, ((formWhenTouched != null) ? getFormDataForIdentifier(formWhenTouched) : null), true);
            }
        }
    }
    
    
    /* ------------------------------------------------------------------ */
    // SBML Names
    /* ------------------------------------------------------------------ */
    
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        // The page name is chosen in this order, and each candidate is used only if the resource
        // loader finds a path for it. First comes the display unit's identifier, when that unit
        // has its own SBML. Next comes the category's identifier, when the category has its own
        // SBML. Then comes "category_" plus the owner name, when there is a category, and then
        // "showcase_" plus the owner name. The default name is returned without any check.
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        // The owner's alternate name, when set, is used in place of its name in the category_ and
        // showcase_ candidates.
        String identifier = ((getOwner().getAlternateName() != null) ? getOwner().getAlternateName() : getOwner().getName());
        DisplayUnit category = getOwner().getCategory();
        String sbmlName;

        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            sbmlName = String.format("%s_search_intro.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        if (category != null) {
        	if (category.hasOwnSbml()) {
        		sbmlName = String.format("%s_search_intro.sbml", category.getIdentifier());
        		if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
        			return sbmlName;
        		}
        	}

        	sbmlName = String.format("category_%s_search_intro.sbml", identifier);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        // For example, an owner named "books" with no alternate name and no category tries
        // showcase_books_search_intro.sbml. When that file is missing, it falls to the default.
        sbmlName = String.format("showcase_%s_search_intro.sbml", identifier);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
            return sbmlName;
        }

        return "showcase_default_search_intro.sbml";
    }

    /**
     * Same chain as getSbmlNameForDisplayUnit with ".js" names. Note that the first two steps
     * still depend on hasOwnSbml.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String identifier = ((getOwner().getAlternateName() != null) ? getOwner().getAlternateName() : getOwner().getName());
        DisplayUnit category = getOwner().getCategory();
        String fileName;

        if (displayUnit != null && displayUnit.hasOwnSbml()) {
        	fileName = String.format("%s_search_intro.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }

        if (category != null) {
        	if (category.hasOwnSbml()) {
        		fileName = String.format("%s_search_intro.js", category.getIdentifier());
        		if (resourceLoader.getResourcePathWithName(fileName) != null) {
        			return fileName;
        		}
        	}

        	fileName = String.format("category_%s_search_intro.js", identifier);
        	if (resourceLoader.getResourcePathWithName(fileName) != null) {
        		return fileName;
        	}
        }

        fileName = String.format("showcase_%s_search_intro.js", identifier);
        if (resourceLoader.getResourcePathWithName(fileName) != null) {
            return fileName;
        }

        return "showcase_default_search_intro.js";
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // Only a single tap runs the touch action and script, and they run before the superclass
        // handles the event.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }

        super.touchesEnded(event);
    }
    
    /* ------------------------------------------------------------------ */
    // Release
    /* ------------------------------------------------------------------ */

    @Override
    public void release() {
        super.release();
        
        // The delegate is cleared before the page view is released.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

}
