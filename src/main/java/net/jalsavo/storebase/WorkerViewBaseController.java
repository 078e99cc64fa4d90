/*
 * Keeps one off-screen store sub-controller per subview in mSubViewControllers for background
 * work. Starting a subview builds the controller, gives it a hidden screen-sized frame, loads its
 * catalog and marks it as appearing. Stopping tears it down with viewDidDisappear,
 * disappearSubviews and release, then drops it from the map.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;

public class WorkerViewBaseController extends BackgroundViewController {
	public void startWorkViewForSubView(String subView) {
		StoreViewBaseController subController = (StoreViewBaseController) this.createSubViewController(this.getClassForSubView(subView));
		if (subController != null) {
			Rect frame = new Rect(BaseKit.getScreenSize());
			UIView.setFrame(subController.getView(), frame);
			// The view stays hidden while still being loaded and sent viewWillAppear.
			UIView.setHidden(subController.getView(), true);
			subController.setSubView(subView);
			subController.reloadCatalogView();
			subController.viewWillAppear();
			// The controller is stored under its subview key so that stopWorkViewForSubView can
			// find it later.
			mSubViewControllers.put(subView, subController);
		}
	}
	
	public void stopWorkViewForSubView(String subView) {
		StoreViewBaseController subController = (StoreViewBaseController) mSubViewControllers.get(subView);
		if (subController != null) {
			subController.viewDidDisappear();
			subController.disappearSubviews();
			subController.release();
			mSubViewControllers.remove(subView);
		}
	}
	
	public void stopAllWorkViews() {
		for (String subView: mSubViewControllers.keySet()) {
			StoreViewBaseController subController = (StoreViewBaseController) mSubViewControllers.get(subView);
			subController.viewDidDisappear();
			subController.disappearSubviews();
			subController.release();
		}
		// All entries are cleared once after the loop, instead of being removed one at a time
		// while the key set is being iterated.
		mSubViewControllers.clear();
	}
	
	public boolean hasWorkViews() {
		return !mSubViewControllers.isEmpty();
	}
}
