/*
 * Shows one SBML document in a scroll view that initSubviews creates, so that call must come
 * before any setter. Content comes from the "filename" property in setObject, from "filename" or
 * "text" keys in setProperties, or from a "load" action. Each path deactivates the current objects
 * if this view is activated, then hands loading to the scroll view. When loading finishes, the new
 * SBML view is brought to this view's activated and suspended state. Back presses and lifecycle
 * calls go to the scroll view first.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusSbmlFileView extends PapyrusSbmlObjectView {
	protected PapyrusSbmlScrollView mSbmlView;
	
	/**
	 * Reports a zero size whatever the helper or bounds.
	 */
	public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
		return new Size (0, 0);
	}
	
	public PapyrusSbmlFileView(Context context, Rect frame) {
		super(context, frame);
	}
	
	public void initSubviews() {
		super.initSubviews();
		
		// Starts at this view's bounds, and the autoresizing mask keeps it sized with this view.
		mSbmlView = new PapyrusSbmlScrollView(getContext(), getBounds());
		// flexible width and height
		mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
		mSbmlView.setBackgroundColor(Color.TRANSPARENT);
		// As delegate, this view receives sbmlViewDidFinishLoading and can activate the loaded
		// content.
		mSbmlView.setDelegate(this);
		addView(mSbmlView);
	}
	
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);
		
		// With no filename nothing loads, but the two scroll settings below still apply, each
		// defaulting to true.
		String filename = valueForProperty("filename", null);
		HashMap<String, String> environment = getDelegate().getEnvironmentForObjectView(this);
		if ( filename != null ) {
			loadContentsOfFileNamed(filename, environment, null);
		}
		
		setScrollEnabled(boolValueForProperty("scroll-enabled", true));
		setBounces(boolValueForProperty("bounces", true));
	}
	
	public void setBounces(boolean bounces) {
		mSbmlView.setBounces(bounces);
	}
	
	public boolean bounces() {
		return mSbmlView.bounces();
	}
	
	public void setScrollEnabled(boolean enabled) {
		mSbmlView.setScrollEnabled(enabled);
	}
	
	public boolean isScrollEnabled() {
		return mSbmlView.isScrollEnabled();
	}
	
	protected void didActivate() {
		super.didActivate();
		mSbmlView.activateObjects();
	}
	
	protected void didDeactivate() {
		super.didDeactivate();
		mSbmlView.deactivateObjects();
	}
	
	protected void didSuspend() {
		super.didSuspend();
		mSbmlView.suspendObjects();
	}
	
	protected void didResume() {
		super.didResume();
		mSbmlView.resumeObjects();
	}
	
	public void setProperties(HashMap<String, Object> properties) {
		super.setProperties(properties);
		// Each key is checked on its own, so a map holding both "filename" and "text" starts both
		// loads, in the map's iteration order.
		Iterator<String> it = properties.keySet().iterator();
		while ( it.hasNext() ) {
			String property = it.next();
			String value = NSDictionary.getStringForKey(properties, property);
			if ( property.equals("filename") ) {
				loadContentsOfFileNamed(value, getDelegate().getEnvironmentForObjectView(this), null);
			}
			else if ( property.equals("text") ) {
				loadSbmlText(value, getDelegate().getEnvironmentForObjectView(this), null);
			}
		}
	}
	
	public ArrayList<PapyrusSbmlView> getSbmlViews() {
		ArrayList<PapyrusSbmlView> sbmlViews = super.getSbmlViews();
		sbmlViews.add(mSbmlView.getSbmlView());
		return sbmlViews;
	}
	
	public boolean loadContentsOfFileNamed(String filename, HashMap<String, String> environment, HashMap<String, String> params) {
		// Stops the objects of the content being replaced; the new content is activated later in
		// sbmlViewDidFinishLoading.
		if ( activated() ) {
			mSbmlView.deactivateObjects();
		}
		
		return mSbmlView.loadContentsOfFileNamed(filename, environment, params);
	}
	
	public boolean loadSbmlText(String sbmlText, HashMap<String, String> environment, HashMap<String, String> params) {
		if ( activated() ) {
			mSbmlView.deactivateObjects();
		}
		
		return mSbmlView.loadSbmlText(sbmlText, environment, params);
	}
	
	public void performAction(String action, PapyrusActionParams params) {
		if ( action.equals("load") ) {
			loadSbmlViewWithParams(params);
		}
		else {
			super.performAction(action, params);
		}
	}
	
	protected void loadSbmlViewWithParams(PapyrusActionParams params) {
		String filename = params.valueForProperty("filename");
		// "filename" wins over "text", and with neither the action does nothing; all action values
		// are passed on as variables.
		if ( filename != null ) {
			loadContentsOfFileNamed(filename, getDelegate().getEnvironmentForObjectView(this), NSDictionary.toVariables(params.getAllValues()));
		}
		else {
			String text = params.valueForProperty("text");
			if ( text != null ) {
				loadSbmlText(text, getDelegate().getEnvironmentForObjectView(this), NSDictionary.toVariables(params.getAllValues()));
			}
		}
	}

	public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
		super.sbmlViewDidFinishLoading(sbmlView);

		// The new content is activated, and also suspended when this view is suspended.
		if ( activated() ) {
			sbmlView.activateObjects();
			if ( suspended() ) {
				sbmlView.suspendObjects();
			}
		}
	}
	
	public boolean handleBackPressed(boolean animated) {
		// The scroll view gets the back press first; the superclass sees it only when the scroll
		// view returns false.
		if ( mSbmlView.handleBackPressed(animated) ) {
			return true;
		}
		else {
			return super.handleBackPressed(animated);
		}
	}
	
	public void release() {
		super.release();
		// The delegate link set in initSubviews is cut before the child is released.
		mSbmlView.setDelegate(null);
		mSbmlView.release();
	}
}
