/*
 * Store image view that fills itself from the "app" or "channel" property of its bound object,
 * showing either a named image subtype or a screenshot. App lookups first ask package storage
 * directly with the last flag true, and only on a null result repeat the call with false on a
 * background thread, posting any image back to the main thread. Channel lookups run on a
 * background thread to pick the first package under a sort rule built from the "sortkey" and
 * "sortorder" properties, then pass that package's identifier to the app loaders on the main
 * thread. Every main-thread callback skips its work once the view is destroyed.
 */
package net.jalsavo.storebase;

import android.content.Context;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.app.PackageSortRule;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.Rect;

public class AppImageView extends StoreImageView
{
    public AppImageView(Context context, Rect frame)
    {
        super(context, frame);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);

        // An "app" property wins: when present the method returns without looking at "channel",
        // and with neither property nothing is loaded.
        String app = valueForProperty("app", null);

        if (app != null) {
            // Any subtype other than "screenshot", including the default "icon", is passed through
            // as an image subtype name.
            String subtype = valueForProperty("subtype", "icon");
            if (subtype.equals("screenshot")) {
                // Screenshots default to the thumbnail unless the object sets "thumbnail" to
                // false.
                boolean thumbnail = boolValueForProperty("thumbnail", true);
                loadScreenshotForAppIdentifier(app, thumbnail);
            } else {
                loadImageForAppIdentifier(app, subtype);
            }
            return;
        }

        String channel = valueForProperty("channel", null);

        if (channel != null) {
            String subtype = valueForProperty("subtype", "icon");
            if (subtype.equals("screenshot")) {
                boolean thumbnail = boolValueForProperty("thumbnail", true);
                loadScreenshotForChannelIdentifier(channel, thumbnail);
            } else {
                loadImageForChannelIdentifier(channel, subtype);
            }
        }
    }

    protected void loadImageForAppIdentifier(final String identifier, final String subtype)
    {
        // The last argument is true here and false in the background retry; a non-null result is
        // shown at once with no thread hop.
        final UIImage image = getPackageStorage().getImageForIdentifier(identifier, subtype, true);
        if (image == null) {
            // If the background retry also yields null, the view keeps whatever image it had.
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run()
                {
                    final UIImage image = getPackageStorage().getImageForIdentifier(identifier, subtype, false);
                    if (image != null) {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                // The view can be destroyed while storage work runs, so the result
                                // is dropped instead of being set on a dead view.
                                if (!destroyed()) {
                                    setImage(image);
                                }
                            }
                        });
                    }
                }
            });
        } else {
            setImage(image);
        }
    }

    protected void loadImageForChannelIdentifier(final String identifier, final String subtype)
    {
        // Counting and sorting the channel's packages happens off the main thread; an empty
        // channel or a null package ends the work silently.
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run()
            {
                int count = getPackageStorage().getNumberOfPackagesForChannel(identifier);
                if (count > 0) {
                    PackageSortRule sortRule = getSortRuleForChannel(identifier);
                    // Only the package at index 0 under the sort rule is used, so the sort
                    // settings decide which app's image stands for the channel.
                    final PapyrusPackage pkg = getPackageStorage().getPackageAtIndexForChannelWithSortRule(0, identifier, sortRule);
                    if (pkg != null) {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (!destroyed()) {
                                    // Re-enters the app loader on the main thread, which may start
                                    // a second background lookup if the direct call misses.
                                    loadImageForAppIdentifier(pkg.getIdentifier(), subtype);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    protected void loadScreenshotForAppIdentifier(final String identifier, final boolean thumbnail)
    {
        final UIImage image = getPackageStorage().getScreenshotForIdentifier(identifier, thumbnail, true);
        if (image == null) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run()
                {
                    final UIImage image = getPackageStorage().getScreenshotForIdentifier(identifier, thumbnail, false);
                    if (image != null) {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (!destroyed()) {
                                    setImage(image);
                                }
                            }
                        });
                    }
                }
            });
        } else {
            setImage(image);
        }
    }

    protected void loadScreenshotForChannelIdentifier(final String identifier, final boolean thumbnail)
    {
        // Same flow as the channel image loader, ending in the app screenshot loader with the
        // caller's thumbnail flag.
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run()
            {
                int count = getPackageStorage().getNumberOfPackagesForChannel(identifier);
                if (count > 0) {
                    PackageSortRule sortRule = getSortRuleForChannel(identifier);
                    final PapyrusPackage pkg = getPackageStorage().getPackageAtIndexForChannelWithSortRule(0, identifier, sortRule);
                    if (pkg != null) {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (!destroyed()) {
                                    loadScreenshotForAppIdentifier(pkg.getIdentifier(), thumbnail);
                                }
                            }
                        });
                    }
                }
            }
        });
    }
    
    /**
     * Builds a fresh rule on each call from the view's "sortkey" and "sortorder" properties.
     */
    protected PackageSortRule getSortRuleForChannel(String channel)
    {
        String sortKey = valueForProperty("sortkey");
        String sortOrder = valueForProperty("sortorder");
        
        PackageSortRule sortRule = new PackageSortRule();
        sortRule.sortType = sortTypeForValue(sortKey);
        sortRule.sortOrder = sortOrderForValue(sortOrder);
        
        return sortRule;
    }
    
    /**
     * Maps "install" and "running" to their sort types; any other string, such as "size", falls
     * back to TITLE.
     */
    protected PackageSortRule.PackageSortType sortTypeForValue(String value)
    {
        if (value.equals("install"))
        {
            return PackageSortRule.PackageSortType.INSTALL;
        }
        else if (value.equals("running"))
        {
            return PackageSortRule.PackageSortType.RUNNING;
        }
        return PackageSortRule.PackageSortType.TITLE;
    }

    /**
     * Only the exact lowercase strings "ascending", "descending" and "random" are recognised;
     * anything else, e.g. "Ascending", yields NOORDER.
     */
    protected PackageSortRule.PackageSortOrder sortOrderForValue(String value)
    {
        if (value.equals("ascending"))
        {
            return PackageSortRule.PackageSortOrder.ASCENDING;
        }
        else if (value.equals("descending"))
        {
            return PackageSortRule.PackageSortOrder.DESCENDING;
        }
        else if (value.equals("random"))
        {
            return PackageSortRule.PackageSortOrder.RANDOM;
        }
        return PackageSortRule.PackageSortOrder.NOORDER;
    }
}
