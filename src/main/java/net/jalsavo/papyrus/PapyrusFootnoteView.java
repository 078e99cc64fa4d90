/*
 * Shows one footnote of a book in a transparent scroll view that loads the section named by a note
 * identifier in "footnote" mode. The view is the scroll view's delegate: it supplies the book's
 * resource and font loaders and takes input marks from the owning page view's book. It forwards
 * button, check box, control and action events to the book view that contains the owner. Most
 * other delegate callbacks do nothing or return null or false. The owner must be set before any
 * callback that reaches the book view or input handler, since those read mOwner without a null
 * check.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKWebProcessPool;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.basekit.UIViewController;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusFootnoteView extends BKView implements PapyrusSbmlView.Delegate
{
    //
    // Instance Variables
    //
    private String mNoteIdentifier;
    /**
     * Supplies the resource and font loaders, and a note is loaded only while it is set.
     */
    private PapyrusBook mBook;
    /**
     * Page view that shows this footnote; input marks and event forwarding go through it.
     */
    private PapyrusPageView mOwner;
    protected PapyrusSbmlScrollView mSbmlView;

    //
    // Initializing
    //

    public PapyrusFootnoteView(Context context, Rect rect, PapyrusBook book)
    {
        super(context, rect);

        mBook = book;
    }

    //
    // BKView Overrides
    //

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Stays transparent until setTheme applies a theme color.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Built at this view's bounds so it fills the view. setNoteIdentifier and the forwarding
        // methods use it, so they need initSubviews to have run first.
        mSbmlView = new PapyrusSbmlScrollView(getContext(), getBounds());
        // Flexible width and height
        mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    //
    // Instance Methods
    //

    public void setNoteIdentifier(String noteIdentifier) {
        mNoteIdentifier = noteIdentifier;
        // With no book or a null identifier, the identifier is still stored but no section is
        // loaded.
        if (mBook != null && mNoteIdentifier != null) {
            mSbmlView.loadSectionForIdentifier(mNoteIdentifier, mBook, "footnote");
        }
    }

    public Size getContentSize() {
        // Takes the loaded content's size from the scroll view.
        return mSbmlView.getContentSize();
    }

    /**
     * Activation and deactivation of interactive objects are passed straight to the scroll view.
     */
    public void activateObjects() {
        mSbmlView.activateObjects();
    }

    public void deactivateObjects() {
        mSbmlView.deactivateObjects();
    }

    public void setTheme(PapyrusPageView.PapyrusPageViewTheme theme) {

        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        String themeName = PapyrusPageView.getNameForTheme(theme);

        // The background uses the theme's menu color at index 0, and the scroll view gets the
        // theme by its name.
        setBackgroundColor(themeData.getMenuColorForTheme(0, themeName));
        mSbmlView.setTheme(themeName);
    }

    public void setOwner(PapyrusPageView owner) {
        mOwner = owner;
    }

    public PapyrusPageView getOwner() {
        return mOwner;
    }

    //
    // PapyrusSbmlView.Delegate Implementations
    //

    @Override
    public UIViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        return UIViewController.getRootViewController();
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        // Footnote content gets no extra environment, tab bar items, script context or web process
        // pool.
        return null;
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return mBook.getResourceLoader();
    }

    @Override
    public PapyrusFontLoader getFontLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return mBook.getFontLoader();
    }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        PapyrusInputHandler inputHandler = null;
        // No input handler is returned when the owner is not inside a book view.
        PapyrusBookView bookView = mOwner.getContainingBookView();
        if (bookView != null) {
            inputHandler = bookView.getInputHandler();
        }
        return inputHandler;
    }

    @Override
    public ArrayList<PapyrusTabBarItem> getTabBarItemsForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public BKScriptContext getScriptContextForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }
    @Override
    public BKWebProcessPool getWebProcessPoolForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation) {
    }

    @Override
    public boolean needsBackgroundLoadingForSbmlView(PapyrusSbmlView sbmlView) {
        // Footnote sections load directly, without background operations, and sbmlViewAddOperation
        // ignores what it receives.
        return false;
    }

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper) {
        // Objects in a footnote always get the scroll view's stock views, built with this view as
        // their delegate.
        return sbmlView.createViewForStockObject(object, this, helper);
    }

    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        // Lookups of object views by identifier, group or owner always return null here.
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String group) {
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String owner) {
        return null;
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
    }

    /**
     * Marks come from the owner's book rather than from mBook.
     */
    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String objid) {
        return mOwner.getBook().getInputMarkForIdentifier(objid);
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object) {
        return mOwner.getBook().getInputMarkForObject(object);
    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean success) {
    }

    @Override
    public void sbmlViewDidSelectItemForTabBarViewWithIdentifier(PapyrusSbmlView sbmlView, PapyrusTabBarView tabBarView, String identifier) {
    }

    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message) {
    }

    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView) {
    }

    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject object) {
        // Events are reported as if they came from the owner page view, and are dropped when the
        // owner has no containing book view.
        PapyrusBookView bookView = getOwner().getContainingBookView();
        if (bookView != null) {
            bookView.pageViewDidPressButton(getOwner(), button, object);
        }
    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects) {
        PapyrusBookView bookView = getOwner().getContainingBookView();
        if (bookView != null) {
            bookView.pageViewDidPressCheckBox(getOwner(), checkBox, objects);
        }
    }

    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject object) {
        PapyrusBookView bookView = getOwner().getContainingBookView();
        if (bookView != null) {
            bookView.pageViewDidChangeStateForControl(getOwner(), control, object);
        }
    }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView customView) {
    }

    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView customView) {
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, String name) {
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, HashMap<String,Object> userInfo) {
    }

    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
        // Always reports portrait to the content.
        return false;
    }

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String name, PapyrusActionParams params) {
        PapyrusPageView pageView = getOwner();
        PapyrusBookView bookView = getOwner().getContainingBookView();
        // The dispatcher carries the owner page view and this footnote's frame. The action reaches
        // the book view's delegate only when a book view contains the owner.
        PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(pageView);
        dispatcher.setRect(getFrame());

        if (bookView != null) {
            bookView.getDelegate().bookViewDidFireAction(bookView, name, dispatcher, params);
        }
    }

    @Override
    public PapyrusMediaRelayServer sbmlViewGetMediaRelayServerForBasePath(PapyrusSbmlView sbmlView, String basePath) {
        return null;
    }

    @Override
    public Number sbmlViewGetSoundWithURL(PapyrusSbmlView sbmlView, Uri url) {
        // No sound or media relay is provided: sound requests get null and play requests are
        // ignored.
        return null;
    }

    @Override
    public void sbmlViewPlaySound(PapyrusSbmlView sbmlView, Number sound) {
    }

    @Override
    public void release() {
        super.release();
        // The delegate is cleared before the scroll view is released, so the scroll view keeps no
        // reference back to this view.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

}
