package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.WishList;

/**
 * Lists the items of the wish list, latest first, one cell per item. A cell removed from the list
 * ("remove") leaves the wish list too. Everything else comes from ShowcaseObjectView.
 */
public class WishListObjectView extends ShowcaseObjectView {

    //===------------------------------------------------------------------------------------------
    // 초기화 & 해제
    //===------------------------------------------------------------------------------------------

    public WishListObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void buildDisplayUnits() {
        super.buildDisplayUnits();
        mDisplayUnits = new ArrayList<DisplayUnit>();
        for (StoreItem item : getWishList().getItems()) {
            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            dataDict.put("id", item.getIdentifier());
            dataDict.put("item", item.getIdentifier());
            mDisplayUnits.add(new DisplayUnit(item.getIdentifier(), "showcase", getName(), dataDict));
        }
    }

    @Override
    protected void sortDisplayUnits() {
        // The wish list keeps its own order.
    }

    @Override
    protected void removeDisplayUnit(DisplayUnit displayUnit) {
        WishList wishList = getWishList();
        StoreItem item = getMainStore().getItemForIdentifier(NSDictionary.getStringForKey(displayUnit.getDataDict(), "item"));
        if (item != null) {
            wishList.removeItem(item);
            wishList.synchronize();
        }
        mDisplayUnits.remove(displayUnit);
    }

    public WishList getWishList() {
        return ((StoreBaseView) getOwner()).getWishList();
    }
}
