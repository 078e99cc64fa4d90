/*
 * Shows SBML content inside a book popup, building its subviews either in code or from an XML
 * layout, and acts as the delegate of its embedded SBML scroll view. Loading requests wait for the
 * first layout pass. performBlockWhenLayoutDone queues them in mLayoutHandler, and layoutSubviews
 * runs that queue once and sets mLayoutDone, after which requests run immediately. Delegate
 * queries are answered from the owner page view's book, its containing book view or the scroll
 * view itself. Button, check box, control and operation events go to the containing book view as
 * if they came from the owner page view; most other SBML callbacks return null or false, or do
 * nothing.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKWebProcessPool;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.basekit.UIViewController;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusSbmlPopupView extends PapyrusBookPopupView implements PapyrusSbmlView.Delegate
{
    /**
     * Adds no methods; it only gives this popup its own delegate type, which setDelegate and
     * getDelegate use.
     */
    public interface Delegate extends PapyrusBookPopupView.Delegate
    {
    }

    /**
     * The scroll view that renders the SBML content. It is created in onCreateView or found by tag
     * in onInflateView, and the lookup, activation and theme methods below all target it.
     */
    protected PapyrusSbmlScrollView mSbmlView;
    /**
     * Set by the first layoutSubviews and never reset in this class, so from then on blocks passed
     * to performBlockWhenLayoutDone run at once.
     */
    private boolean mLayoutDone;
    /**
     * Blocks waiting for the first layout, chained into one Runnable. It is null when none are
     * waiting and again after layout has run them.
     */
    private Runnable mLayoutHandler;

    /**
     * Picks the tablet or phone layout from BaseKit.isTablet() and casts the loaded root to this
     * class. It then sets the owner page view, which the delegate methods rely on to reach the
     * book and the containing book view. The cast throws ClassCastException if the layout root is
     * of another class.
     */
    public static PapyrusSbmlPopupView loadFromXmlWithOwner(PapyrusPageView owner)
    {
        PapyrusSbmlPopupView popupView;

        if (BaseKit.isTablet())
            popupView = (PapyrusSbmlPopupView) BaseKit.loadFromXml("sbmlpopupview_tablet");
        else
            popupView = (PapyrusSbmlPopupView) BaseKit.loadFromXml("sbmlpopupview_phone");

        popupView.setOwner(owner);
        return popupView;
    }

    /**
     * Constructs a PapyrusSbmlPopupView instance with the specified context.
     * Do not use this constructor to load a view from an xml resource.
     *
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     */
    public PapyrusSbmlPopupView(Context context)
    {
        super(context);
    }

    /**
     * Constructs a PapyrusSbmlPopupView instance with specified frame.
     *
     * @param frame the initial frame.
     */
    public PapyrusSbmlPopupView(Context context, Rect frame)
    {
        super(context, frame);
    }

    /**
     * Constructs a PapyrusSbmlPopupView instance with the specified context and attributes.
     * This constructor is designed for runtime loading from an xml resource.
     *
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public PapyrusSbmlPopupView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Constructs a PapyrusSbmlPopupView instance with the specified context and attributes.
     * This constructor is designed for runtime loading from an xml resource.
     *
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a
     *        reference to a style resource that supplies default values for
     *        the view.  Can be 0 to not look for defaults.
     */
    public PapyrusSbmlPopupView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreateView(AttributeSet attrs)
    {
        super.onCreateView(attrs);

        // A null attrs means the view was built in code rather than inflated. The subviews that
        // onInflateView would otherwise find by tag are therefore created here as fresh views.
        if (attrs == null)
        {
            mSbmlView = new PapyrusSbmlScrollView(getContext());
            mContentView = new UIView(getContext());
            mTitleBar = new UIView(getContext());
            mTitleLabel = new UILabel(getContext());
            mCloseButton = new UIButton(getContext());
        }
    }

    @Override
    protected void onInflateView()
    {
        super.onInflateView();

        // Each subview is found by tag and class. mCloseButton is used two lines below, so the
        // layout must hold a view tagged closeButton.
        mSbmlView = (PapyrusSbmlScrollView) this.findViewWithTag("sbmlView", PapyrusSbmlScrollView.class);
        mContentView = (UIView) this.findViewWithTag("contentView", UIView.class);
        mTitleBar = (UIView) this.findViewWithTag("titleBar", UIView.class);
        mTitleLabel = (UILabel) this.findViewWithTag("titleLabel", UILabel.class);
        mCloseButton = (UIButton) this.findViewWithTag("closeButton", UIButton.class);

        // Binds touch-up-inside on the close button to the action named closeButtonPressed on this
        // view.
        mCloseButton.addTargetWithAction(this, "closeButtonPressed", UIControl.EventTouchUpInside);
    }

    @Override
    public void initAttributes()
    {
        super.initAttributes();

        enableGlobalLayout();
    }

    @Override
    public void initSubviews()
    {
        super.initSubviews();

        // Makes this popup the receiver of the scroll view's delegate callbacks below. mSbmlView
        // must already be set by onCreateView or onInflateView.
        mSbmlView.setDelegate(this);
    }

    @Override
    protected void layoutSubviews()
    {
        super.layoutSubviews();

        // Runs the blocks queued before the first layout, in the order they were passed. It then
        // clears the queue so they cannot run a second time.
        if (mLayoutHandler != null)
        {
            mLayoutHandler.run();
            mLayoutHandler = null;
        }
        // From here on, performBlockWhenLayoutDone runs blocks immediately instead of queuing
        // them.
        mLayoutDone = true;
    }

    public void setDelegate(PapyrusSbmlPopupView.Delegate delegate)
    {
        super.setDelegate(delegate);
    }

    /**
     * The cast assumes the stored delegate has this popup's delegate type, which setDelegate above
     * guarantees for calls made through it.
     */
    public PapyrusSbmlPopupView.Delegate getDelegate() { return (PapyrusSbmlPopupView.Delegate) super.getDelegate(); }

    /**
     * Replacing the scroll view here does not set its delegate; initSubviews does that only for
     * the view present when it runs.
     */
    public void setSbmlView(PapyrusSbmlScrollView sbmlView) { mSbmlView = sbmlView; }
    public PapyrusSbmlScrollView getSbmlView() { return mSbmlView; }

    public void loadContentOfFileNamed(final String fileName, final HashMap<String, String> environment, final HashMap<String, String> templateVariables)
    {
        // Because loading waits for layout, the file name and both maps are captured now and read
        // only when the block runs.
        this.performBlockWhenLayoutDone(new Runnable() {
            @Override
            public void run()
            {
                mSbmlView.loadContentsOfFileNamed(fileName, environment, templateVariables);
            }
        });
    }

    public void loadSectionForIdentifier(final String identifier)
    {
        this.performBlockWhenLayoutDone(new Runnable() {
            @Override
            public void run() {
                // The owner and its book are looked up when the block runs, not when this method
                // is called, so the owner must be set by the first layout.
                mSbmlView.loadSectionForIdentifier(identifier, getOwner().getBook());
            }
        });
    }

    @Override
    protected void didActivate()
    {
        super.didActivate();

        // The scroll view's objects are activated after the base class handles activation, and
        // likewise deactivated below.
        mSbmlView.activateObjects();
    }

    @Override
    protected void didDeactivate()
    {
        super.didDeactivate();

        mSbmlView.deactivateObjects();
    }

    protected void applyTheme(String theme, PapyrusBook.Orientation orientation)
    {
        super.applyTheme(theme, orientation);

        // The theme name also goes to the scroll view; only the base class uses the orientation.
        mSbmlView.setTheme(theme);
    }

    /**
     * Blocks passed before the first layout are kept and run in the order they were passed.
     * After layout, blocks run at once on the calling thread.
     */
    protected void performBlockWhenLayoutDone(final Runnable block)
    {
        // Example: blocks A and B passed before layout leave mLayoutHandler as a wrapper that runs
        // A then B. A third block C wraps that wrapper again, so layout runs A, B, C. A block D
        // passed after layout runs at once.
        if (mLayoutDone)
        {
            block.run();
        }
        else if (mLayoutHandler == null)
            mLayoutHandler = block;
        else
        {
            final Runnable previous = mLayoutHandler;
            mLayoutHandler = new Runnable() {
                @Override
                public void run()
                {
                    previous.run();
                    block.run();
                }
            };
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // PapyrusSbmlView.Delegate instance methods
    //-----------------------------------------------------------------------------------------------------------------

    @Override
    public UIViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView)
    {
        // Always returns the global root view controller, not one tied to the owner.
        return UIViewController.getRootViewController();
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView)
    {
        // The resource and font loaders come from the owner's book, so the owner must be set
        // before the SBML view asks.
        return this.getOwner().getBook().getResourceLoader();
    }

    @Override
    public PapyrusFontLoader getFontLoaderForSbmlView(PapyrusSbmlView sbmlView)
    {
        return this.getOwner().getBook().getFontLoader();
    }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView)
    {
        // With no containing book view, no input handler is available and null is returned.
        PapyrusBookView bookView = getOwner().getContainingBookView();
        if (bookView != null)
            return bookView.getInputHandler();
        return null;
    }

    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView)
    {
        // The popup always reports portrait and foreground loading, whatever the device state.
        return false;
    }

    @Override
    public boolean needsBackgroundLoadingForSbmlView(PapyrusSbmlView sbmlView)
    {
        return false;
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView)
    {
        return null;
    }

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper)
    {
        // Object views are built as stock objects, with this popup as their delegate.
        return sbmlView.createViewForStockObject(object, this, helper);
    }

    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier)
    {
        // The lookups search this popup's own mSbmlView, not the sbmlView argument, so only
        // objects inside this popup are found.
        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String owner)
    {
        // The second argument, named owner here, is passed on as the group name.
        return mSbmlView.getObjectViewsForGroup(owner);
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String owner)
    {
        return mSbmlView.getObjectViewsForOwner(owner);
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier)
    {
        // Input marks are looked up in the owner's book, both by identifier and by object.
        return getOwner().getBook().getInputMarkForIdentifier(identifier);
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object)
    {
        return getOwner().getBook().getInputMarkForObject(object);
    }

    @Override
    public PapyrusMediaRelayServer sbmlViewGetMediaRelayServerForBasePath(PapyrusSbmlView sbmlView, String basePath)
    {
        // No media relay server is offered to the popup content.
        return null;
    }

    /**
     * Actions and script requests from the popup's content are ignored.
     */
    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String action, PapyrusActionParams operand)
    {
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, String name)
    {
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, HashMap<String, Object> params)
    {
    }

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
        // The button, check box and control handlers relay their event to the containing book view
        // with the owner page view as the sender. The book view then handles it as if it came from
        // that page; with no containing book view, the event is dropped.
        PapyrusBookView containingBookView = getOwner().getContainingBookView();
        if (containingBookView != null)
            containingBookView.pageViewDidPressButton(this.getOwner(), button, relatedObject);
    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> relatedObjects)
    {
        PapyrusBookView containingBookView = getOwner().getContainingBookView();
        if (containingBookView != null)
            containingBookView.pageViewDidPressCheckBox(this.getOwner(), checkBox, relatedObjects);
    }

    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject relatedObject)
    {
        PapyrusBookView containingBookView = getOwner().getContainingBookView();
        if (containingBookView != null)
            containingBookView.pageViewDidChangeStateForControl(this.getOwner(), control, relatedObject);
    }

    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation)
    {
        PapyrusBookView containingBookView = getOwner().getContainingBookView();
        // Without a containing book view, the operation is discarded and never runs.
        if (containingBookView != null)
            containingBookView.addOperation(operation);
    }

    @Override
    public BKScriptContext getScriptContextForSbmlView(PapyrusSbmlView sbmlView)
    {
        // Script contexts and web process pools are not provided to the popup content.
        return null;
    }

    @Override
    public BKWebProcessPool getWebProcessPoolForSbmlView(PapyrusSbmlView sbmlView)
    {
        return null;
    }

    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
    {

    }

    /**
     * State save, state restore, maximize, bring-to-topmost and freeze requests from the content
     * are ignored.
     */
    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
    {
    }

    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
    {

    }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
    {

    }

    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
    {

    }

    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message)
    {

    }

    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView)
    {

    }

    @Override
    public ArrayList<PapyrusTabBarItem> getTabBarItemsForSbmlView(PapyrusSbmlView sbmlView)
    {
        // No tab bar items are supplied; callers receive null.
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
