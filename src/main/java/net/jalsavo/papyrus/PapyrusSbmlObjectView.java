/*
 * Lets an object view that hosts SBML content act as the delegate of embedded SBML views. It
 * relays each request to its own object-view delegate, with itself as the source. Query callbacks
 * return whatever that delegate answers. Event callbacks are forwarded only when a delegate is
 * set. Pairing, answering, tab bar, sound, loading, restore and maximize callbacks are accepted
 * and do nothing. The class keeps no state of its own, so every answer depends on the delegate
 * held by the base class at the moment of the call.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKWebProcessPool;
import net.jalsavo.papyrus.basekit.UIViewController;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusSbmlObjectView extends PapyrusObjectView implements PapyrusSbmlView.Delegate
{
	/**
	 * Constructs a PapyrusSbmlObjectView object with specified frame.
	 *
	 * @param frame the initial frame.
	 */
	public PapyrusSbmlObjectView(Context context, Rect frame)
	{
		super(context, frame);
	}

	/**
	 * Get embedded SBML views.
	 */
	public ArrayList<PapyrusSbmlView> getSbmlViews()
	{
		// A fresh empty list is built on each call, so adding to the returned list changes nothing
		// held by this view.
		return new ArrayList<PapyrusSbmlView>();
	}

	//---------------------------------------------------------------------------------------------
	// PapyrusSbmlViewDelegate instance methods
	//---------------------------------------------------------------------------------------------

	@Override
	public UIViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView)
	{
		// This query and the ones below it, through the media relay lookup, call getDelegate()
		// without a check. A delegate must therefore be set before an embedded SBML view asks, or
		// a NullPointerException is thrown. Each passes this object view, not the SBML view, as
		// the source.
		return getDelegate().getRootViewControllerForObjectView(this);
	}

	@Override
	public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView)
	{
		return getDelegate().getResourceLoaderForObjectView(this);
	}

	@Override
	public PapyrusFontLoader getFontLoaderForSbmlView(PapyrusSbmlView sbmlView)
	{
		return getDelegate().getFontLoaderForObjectView(this);
	}

	@Override
	public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView)
	{
		return getDelegate().getInputHandlerForObjectView(this);
	}

	@Override
	public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView)
	{
		return getDelegate().objectViewIsInLandscape(this);
	}

	@Override
	public boolean needsBackgroundLoadingForSbmlView(PapyrusSbmlView sbmlView)
	{
		return getDelegate().needsBackgroundLoadingForObjectView(this);
	}

	@Override
	public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView)
	{
		return getDelegate().getEnvironmentForObjectView(this);
	}

	@Override
	public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper)
	{
		// The SBML view is passed as the last argument, so the delegate can tell which embedded
		// view the new object view belongs to; this object view stays the first argument.
		return getDelegate().objectViewCreateViewForObject(this, object, helper, sbmlView);
	}

	@Override
	public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier)
	{
		return getDelegate().objectViewGetObjectViewForIdentifier(this, identifier);
	}

	@Override
	public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String group)
	{
		return getDelegate().objectViewGetObjectViewsForGroup(this, group);
	}

	@Override
	public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String owner)
	{
		return getDelegate().objectViewGetObjectViewsForOwner(this, owner);
	}

	@Override
	public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier)
	{
		return getDelegate().objectViewGetInputMarkForIdentifier(this, identifier);
	}

	@Override
	public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object)
	{
		return getDelegate().objectViewGetInputMarkForObject(this, object);
	}

	@Override
	public PapyrusMediaRelayServer sbmlViewGetMediaRelayServerForBasePath(PapyrusSbmlView sbmlView, String basePath)
	{
		return getDelegate().objectViewGetMediaRelayServerForBasePath(this, basePath);
	}

	@Override
	public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String action, PapyrusActionParams operand)
	{
		// This event callback and the others below check the delegate first. An event that arrives
		// with no delegate set is dropped silently rather than throwing.
		if (getDelegate() != null)
			getDelegate().objectViewDidFireAction(this, action, operand);
	}

	@Override
	public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, String name)
	{
		if (getDelegate() != null)
			getDelegate().objectViewDidRequestToPerformScript(this, script, name);
	}

	@Override
	public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, HashMap<String, Object> variables)
	{
		if (getDelegate() != null)
			getDelegate().objectViewDidRequestToPerformScript(this, script, variables);
	}

	/**
	 * Pairing, answering and failed pairing results are not relayed upward.
	 */
	@Override
	public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects)
	{
	}

	@Override
	public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean success)
	{
	}

	@Override
	public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects)
	{
	}

	@Override
	public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject relatedObject)
	{
		if (getDelegate() != null)
			getDelegate().objectViewDidPressButton(this, button, relatedObject);
	}

	@Override
	public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> relatedObjects)
	{
		if (getDelegate() != null)
			getDelegate().objectViewDidPressCheckBox(this, checkBox, relatedObjects);
	}

	@Override
	public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject relatedObject)
	{
		if (getDelegate() != null)
			getDelegate().objectViewDidChangeStateForControl(this, control, relatedObject);
	}

	@Override
	public BKScriptContext getScriptContextForSbmlView(PapyrusSbmlView sbmlView)
	{
		// Unlike the earlier queries, the script context and web process pool lookups return null
		// when no delegate is set.
		return getDelegate() != null ? getDelegate().getScriptContextForObjectView(this) : null;
	}

	@Override
	public BKWebProcessPool getWebProcessPoolForSbmlView(PapyrusSbmlView sbmlView)
	{
		return getDelegate() != null ? getDelegate().getWebProcessPoolForObjectView(this) : null;
	}

	@Override
	public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
	{
	}

	@Override
	public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
	{
		// For state save, state restore and bring-to-topmost, the nested object view is forwarded
		// instead of this one. The delegate methods for these take no source view.
		if (getDelegate() != null)
			getDelegate().objectViewDidRequestToSaveState(objectView);
	}

	@Override
	public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
	{
		if (getDelegate() != null)
			getDelegate().objectViewDidRequestToRestoreState(objectView);
	}

	@Override
	public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
	{
	}

	@Override
	public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
	{
		if (getDelegate() != null)
			getDelegate().objectViewDidRequestToBringToTopmost(objectView);
	}

	@Override
	public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message)
	{
		if (getDelegate() != null)
			getDelegate().objectViewDidRequestToFreezeWithMessage(this, message);
	}

	@Override
	public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView)
	{
		// The SBML view's unfreeze request is mapped onto the delegate's unfreeze call, with this
		// view as the source.
		if (getDelegate() != null)
			getDelegate().objectViewDidRequestToUnfreeze(this);
	}

	@Override
	public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation)
	{
		// Operations queued by the SBML view are handed to the delegate; if no delegate is set,
		// the operation is discarded and never runs.
		if (getDelegate() != null)
			getDelegate().objectViewAddOperation(this, operation);
	}

	@Override
	public ArrayList<PapyrusTabBarItem> getTabBarItemsForSbmlView(PapyrusSbmlView sbmlView)
	{
		// No tab bar items are supplied, and callers receive null rather than an empty list.
		return null;
	}

	@Override
	public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView)
	{
	}

	@Override
	public void sbmlViewDidSelectItemForTabBarViewWithIdentifier(PapyrusSbmlView sbmlView, PapyrusTabBarView tabBarView, String identifier)
	{
	}

	@Override
	public Number sbmlViewGetSoundWithURL(PapyrusSbmlView sbmlView, Uri uri)
	{
		// Sound lookup always yields null here, and sbmlViewPlaySound below does nothing.
		return null;
	}

	@Override
	public void sbmlViewPlaySound(PapyrusSbmlView sbmlView, Number soundID)
	{
	}
}
