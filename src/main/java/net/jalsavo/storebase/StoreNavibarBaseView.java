/*
 * Builds a navigation bar whose title, sidebar, close, back and edit controls come from SBML
 * objects, sorting each created control into a list by its "type" property. updateStatus refreshes
 * titles and edit check boxes from the StoreObjectView named by each control's "owner" or
 * "showcase" property. Controls with no such owner fall back to the bar's own title. The
 * popup-mode and back-hidden flags decide which button groups are visible. They are applied both
 * to controls already collected and to each control as it is created, so order of creation does
 * not matter.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.sbml.Rect;

public class StoreNavibarBaseView extends StoreBaseView
{
	private String mTitle;
	/**
	 * Together with mBackButtonsHidden, this decides visibility: sidebar buttons show outside
	 * popup mode, close buttons show inside it, and back buttons show only in popup mode when not
	 * hidden.
	 */
	private boolean mPopupMode;
	private boolean mBackButtonsHidden;
	/**
	 * Filled by sbmlViewCreateViewForObject and created in initAttributes, which must run before
	 * any control is added.
	 */
	protected ArrayList<PapyrusObjectView> mTitleViews;
	protected ArrayList<PapyrusButton> mSidebarButtons;
	protected ArrayList<PapyrusButton> mCloseButtons;
	protected ArrayList<PapyrusButton> mBackButtons;
	protected ArrayList<PapyrusCheckBox> mEditButtons;

	public StoreNavibarBaseView(Context context)
	{
		super(context);
	}

	public StoreNavibarBaseView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public StoreNavibarBaseView(Context context, Rect rect)
	{
		super(context, rect);
	}

	public StoreNavibarBaseView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void initAttributes()
	{
		super.initAttributes();

		mTitleViews = new ArrayList<PapyrusObjectView>();
		mSidebarButtons = new ArrayList<PapyrusButton>();
		mCloseButtons = new ArrayList<PapyrusButton>();
		mBackButtons = new ArrayList<PapyrusButton>();
		mEditButtons = new ArrayList<PapyrusCheckBox>();
		// Color 0 is fully transparent ARGB, so whatever lies behind the bar shows through.
		setBackgroundColor(0);
	}

	/**
	 * Re-reads state after the inherited update; each title control takes its owner view's navibar
	 * title, or mTitle when it has no owner.
	 */
	@Override
	public void updateStatus()
	{
		super.updateStatus();

		for (PapyrusObjectView titleView : mTitleViews)
		{
			String title;
			StoreObjectView ownerView;

			ownerView = getOwnerViewForObjectView(titleView);
			if (ownerView != null)
				title = ownerView.getNavibarTitle();
			else
				title = mTitle;

			// A null title leaves the control's current text untouched instead of clearing it.
			if (title == null)
				continue;

			if (titleView instanceof PapyrusButton)
			{
				((PapyrusButton)titleView).setLabel(title);
			}
			else if (titleView instanceof PapyrusCheckBox)
			{
				((PapyrusCheckBox)titleView).setLabel(title);
			}
			else if (titleView instanceof PapyrusLabel)
			{
				((PapyrusLabel)titleView).setText(title);
			}
		}

		// Edit check boxes mirror their owner's editing state. Ones without an owner keep whatever
		// selection they have.
		for (PapyrusCheckBox editButton : mEditButtons)
		{
			StoreObjectView ownerView;

			ownerView = getOwnerViewForObjectView(editButton);
			if (ownerView != null)
				editButton.setSelected(ownerView.isEditing());
		}
	}

	/**
	 * Storing the title alone would not reach the controls, so the title views are refreshed
	 * immediately.
	 */
	public void setTitle(String title)
	{
		mTitle = title;
		updateStatus();
	}

	public String getTitle()
	{
		return mTitle;
	}

	/**
	 * Example: entering popup mode with mBackButtonsHidden false hides the sidebar buttons and
	 * shows the close and back buttons.
	 */
	public void setPopupMode(boolean popupMode)
	{
		mPopupMode = popupMode;

		for (PapyrusButton button : mSidebarButtons)
		{
			button.setHidden(mPopupMode);
		}

		for (PapyrusButton button : mCloseButtons)
		{
			button.setHidden(!mPopupMode);
		}

		for (PapyrusButton button : mBackButtons)
		{
			button.setHidden(!mPopupMode || mBackButtonsHidden);
		}
	}

	/**
	 * Back buttons stay hidden outside popup mode regardless of this flag.
	 */
	public void setBackButtonsHidden(boolean hidden)
	{
		mBackButtonsHidden = hidden;

		for (PapyrusButton button : mBackButtons)
		{
			button.setHidden(mBackButtonsHidden || !mPopupMode);
		}
	}

	/**
	 * Prefers the "owner" property over "showcase" and resolves the identifier in the topmost
	 * store view. It returns null when neither property is set or the match is not a
	 * StoreObjectView.
	 */
	public StoreObjectView getOwnerViewForObjectView(PapyrusObjectView objectView)
	{
		String ownerObjectIdentifier = objectView.valueForProperty("owner", null);

		if (ownerObjectIdentifier == null)
			ownerObjectIdentifier = objectView.valueForProperty("showcase", null);

		if (ownerObjectIdentifier != null)
		{
			PapyrusObjectView ownerView = getTopmostStoreView().getObjectViewForIdentifier(ownerObjectIdentifier);
			if (ownerView instanceof StoreObjectView)
				return (StoreObjectView)ownerView;
		}

		return null;
	}

	/**
	 * Lets the superclass create the view, then records recognized controls by their "type"
	 * property; other types and other view kinds are returned without being recorded.
	 */
	@Override
	public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper)
	{
		PapyrusObjectView objectView = super.sbmlViewCreateViewForObject(sbmlView, object, helper);

		if (objectView instanceof PapyrusButton)
		{
			PapyrusButton button = (PapyrusButton)objectView;
			String type = button.valueForProperty("type");

			if (type.equals("title"))
			{
				mTitleViews.add(button);
			}
			else if (type.equals("sidebar"))
			{
				mSidebarButtons.add(button);
				// Hidden state is set at creation so a control added after setPopupMode matches
				// the current mode.
				button.setHidden(mPopupMode);
			}
			else if (type.equals("close"))
			{
				mCloseButtons.add(button);
				button.setHidden(!mPopupMode);
			}
			else if (type.equals("back"))
			{
				mBackButtons.add(button);
				// Same rule as setBackButtonsHidden: shown only in popup mode and when back
				// buttons are not suppressed.
				button.setHidden(mBackButtonsHidden || !mPopupMode);
			}
		}
		else if (objectView instanceof PapyrusCheckBox)
		{
			PapyrusCheckBox checkBox = (PapyrusCheckBox)objectView;
			String type = checkBox.valueForProperty("type");

			if (type.equals("title"))
			{
				mTitleViews.add(checkBox);
			}
			else if (type.equals("edit"))
			{
				mEditButtons.add(checkBox);
			}
		}
		else if (objectView instanceof PapyrusLabel)
		{
			PapyrusLabel label = (PapyrusLabel)objectView;
			String type = label.valueForProperty("type");

			if (type.equals("title"))
				mTitleViews.add(label);
		}

		return objectView;
	}
}
