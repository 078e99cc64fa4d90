/*
 * Shows store subview controllers as floating overlay windows, one per subview name. Starting one
 * lays the controller out full-screen, marks it floating, reloads and shows it, then wraps its
 * view in a FloatingContentView placed at the controller's floating frame. Stopping one reverses
 * this and drops both the controller and its window. mFloatingViews and the inherited
 * mSubViewControllers use the same names as keys.
 */
package net.jalsavo.storebase;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;

public class FloatingViewBaseController extends BackgroundViewController {
    /**
     * Floating windows by subview name. A non-empty map means something is floating.
     */
    protected HashMap<String, FloatingContentView> mFloatingViews;

    public void initAttributes() {
        super.initAttributes();

        mFloatingViews = new HashMap<String, FloatingContentView>();
    }

    public void startFloatingViewForSubView(String name) {
        StoreViewBaseController vc = (StoreViewBaseController)getSubViewControllerForSubView(name, false);

        if (vc != null) {
            // The content is laid out at full screen size. The window itself is sized by
            // getFloatingFrame(), and addToWindow then fits the content to the window's bounds.
            UIView.setFrame(vc.getView(), new Rect(BaseKit.getScreenSize()));
            vc.setSubView(name);
            vc.setFloating(true);
            vc.reloadCatalogView();
            vc.viewWillAppear();

            mCurrentSubView = name;

            FloatingContentView fcv = new FloatingContentView(getApplicationContext());
            fcv.setContentView(vc.getView());
            fcv.addToWindow(vc.getFloatingFrame());

            mFloatingViews.put(name, fcv);

            updateAudioSessionType();
        }
    }

    public void stopFloatingViewForSubView(String name) {
        // Only an existing controller is looked up. If none is stored under the name, nothing is
        // released or removed.
        StoreViewBaseController nvc = (StoreViewBaseController)mSubViewControllers.get(name);
        if (nvc != null) {
            nvc.viewDidDisappear();
            nvc.disappearSubviews();
            nvc.release();
            mSubViewControllers.remove(name);

            FloatingContentView fcv = mFloatingViews.get(name);
            if (fcv != null) {
                fcv.removeFromWindow();
            }
            mFloatingViews.remove(name);
        }
    }

    public void stopAllFloatingViews() {
        for (String name : mSubViewControllers.keySet()) {
            StoreViewBaseController nvc = (StoreViewBaseController)mSubViewControllers.get(name);
            nvc.viewDidDisappear();
            nvc.disappearSubviews();
            nvc.release();
        }

        mSubViewControllers.clear();

        // Every window is taken off the window manager before the map is cleared.
        for (FloatingContentView fcv : mFloatingViews.values()) {
            fcv.removeFromWindow();
        }

        mFloatingViews.clear();
    }

    public boolean hasFloatingViews() {
        return (!mFloatingViews.isEmpty());
    }
}
