/*
 * Shows a banner ad inside an object view. When an object is set, it reads the "vendor" property,
 * defaulting to "admob", asks the main AdsStore for a banner for that vendor and the view's
 * properties, and swaps it in as the only ad subview. The banner is sized to the view's bounds and
 * resizes with it.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.view.View;

import net.jalsavo.papyrus.ads.AdsStore;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusAdView extends PapyrusObjectView
{
    protected View mAdView;
    private String mVendor;

    public PapyrusAdView(Context context, Rect rect)
    {
        super(context, rect);
    }

    static public Size getSizeWithHelper(PapyrusObjectHelper helper, Rect rect)
    {
        // Ignores the helper and the rect and always reports a 0x0 size.
        return new Size(0, 0);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);

        String vendor = valueForProperty("vendor", "admob");
        setVendor(vendor);
        if (mVendor != null) {
            reloadAdViewForVendor(mVendor);
        }
    }

    public void setVendor(String vendor)
    {
        mVendor = vendor;
    }

    public String getVendor()
    {
        return mVendor;
    }

    protected void reloadAdViewForVendor(String vendor)
    {
        View adView = getViewForAdForVendor(vendor);
        // The old ad is removed before the new one is added. mAdView is replaced even when the new
        // view is null, so it always matches the current child.
        if (mAdView != null) {
            UIView.removeFromSuperview(mAdView);
        }
        if (adView != null) {
            addView(adView);
        }
        mAdView = adView;
    }

    protected View getViewForAdForVendor(String vendor)
    {
        AdsStore adsStore = AdsStore.getMainStore();
        // The full list from getProperties goes to the ad store along with the vendor.
        View bannerView = adsStore.getBannerViewForVendor(getContext(), vendor, getProperties());
        if (bannerView != null) {
            UIView.setFrame(bannerView, getBounds());
            // flexible width | flexible height
            UIView.setAutoresizingMask(bannerView, UIView.UIViewAutoresizingFlexibleSize);
        }
        return bannerView;
    }
}
