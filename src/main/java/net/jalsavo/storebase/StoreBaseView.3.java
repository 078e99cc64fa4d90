package net.jalsavo.storebase;
import android.net.Uri;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusFontLoader;
import net.jalsavo.papyrus.PapyrusImageCache;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTabBarItem;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSLocale;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIViewController;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.SubscriptionInfo;

/**
 * Hosts the store object views built for one display unit of a catalog. It answers their data
 * source and delegate calls and provides the template variables and environment they use.
 */
public class StoreBaseView extends BKView implements
PapyrusSbmlView.Delegate,
PanesObjectView.DataSource,
PanesObjectView.Delegate,
BannerObjectView.DataSource,
BannerObjectView.Delegate,
ShowcaseObjectView.DataSource,
ShowcaseObjectView.Delegate,
CardObjectView.DataSource,
CardObjectView.Delegate,
CellObjectView.DataSource,
CellObjectView.Delegate,
WidgetObjectView.DataSource,
StoreBaseViewExport
{
	private StoreCatalog mCatalog;
	private ArrayList<StoreObjectView> mStoreViews;
	private DisplayUnit mDisplayUnit;
    private String mLayout;
	private boolean mExpiryLabelsHidden;
	protected StoreBaseView mTopmostView;
	protected PapyrusResourceLoader mResourceLoader;
    protected PapyrusFontLoader mFontLoader;
	protected boolean mNeedsInquiringPoints;
	protected boolean mExtendingDisplayUnit;
	protected boolean mCancelExtending;
	protected RunBlock mPostExtendHandler;
    protected Delegate mDelegate;

    public void setOwner(StoreObjectView objectView) {
        mResourceLoader = objectView.getResourceLoader();
        mFontLoader = objectView.getFontLoader();
    }

    public void setLayout(String layout) {
        mLayout = layout;
    }

    public String getLayout() {
        return mLayout;
    }

    public UIViewController getRootViewController() {
        if( mDelegate != null ) {
            return mDelegate.getRootViewControllerForStoreView(this);
        }
        return UIViewController.getRootViewController();
    }

    public ArrayList<PapyrusTabBarItem> getTabBarItems() {
        if( mDelegate != null ) {
            return mDelegate.getTabBarItemsForStoreView(this);
        }
        // Without a delegate there are no tab bar items, and callers get null.
        return null;
    }

    public PapyrusResourceLoader getResourceLoader() {
        PapyrusResourceLoader resourceLoader = mResourceLoader;
        if( resourceLoader == null ) {
            // The check against this stops the topmost view from recursing into itself. Fallback
            // order is the owner's loader from setOwner, then the topmost view's, then the
            // catalog's.
            if( mTopmostView != null && mTopmostView != this ) {
                resourceLoader = mTopmostView.getResourceLoader();
            } else {
                resourceLoader = mCatalog.getResourceLoader();
            }
        }
        return resourceLoader;
    }

    public PapyrusFontLoader getFontLoader() {
        PapyrusFontLoader fontLoader = mFontLoader;
        if( fontLoader == null ) {
            // Uses the same fallback chain and self-check as getResourceLoader.
            if( mTopmostView != null && mTopmostView != this ) {
                fontLoader = mTopmostView.getFontLoader();
            } else {
                fontLoader = mCatalog.getFontLoader();
            }
        }
        return fontLoader;
    }

	/**
	 * Later putAll calls overwrite earlier keys, so the order sets precedence: built-ins, then
	 * delegate, then display unit data, then user session, then date. For example, a data dict key
	 * "YEAR" is replaced by the current year.
	 */
	public HashMap<String, String> getTemplateVariables() {
		HashMap<String, String> variables = new HashMap<String, String>();
		PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
		variables.put("APPID", getAppID() !=null ? getAppID() : appInfo.getAppID());
		variables.put("HOST_APPID", appInfo.getAppID());
		variables.put("CATALOG_NAME", mCatalog.getName());
		if( mCatalog.getAppID() != null ) {
			variables.put("CATALOG_APPID", mCatalog.getAppID());
		}
		if( mCatalog.getVersion() != null ) {
			variables.put("CATALOG_VERSION", mCatalog.getVersion());
		}
		if( mDelegate != null ) {
			variables.putAll(mDelegate.getTemplateVariablesForStoreView(this));
		}
		if( mDisplayUnit != null ) {
			variables.putAll(getTemplateVariablesForDisplayUnit(mDisplayUnit));
		}
		if( getMainCloud().isLoggedIn() ) {
			variables.putAll(getTemplateVariablesForUserSession());
		}
		variables.putAll(getTemplateVariablesForCurrentDate());
		return variables;
	}

	public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
		HashMap<String, String> variables = new HashMap<String, String>();
		// Push key-values in DataDict as variables with the key.
		if( displayUnit.getDataDict() != null ) {
			// Only String values become variables; numbers, lists and maps are skipped.
			for (String key : displayUnit.getDataDict().keySet()) {
				Object value = displayUnit.getDataDict().get(key);
				if( value instanceof String ) {
					variables.put(key, (String)value);
				}
			}
		}
		// This is put after the dict entries, so a dict key "DISPLAY_UNIT" is replaced.
		variables.put("DISPLAY_UNIT", displayUnit.getIdentifier());
		return variables;
	}

	public HashMap<String, String> getTemplateVariablesForUserSession() {
		HashMap<String, String> variables = new HashMap<String, String>();
		CloudSession session = getMainCloud().getSession();
		UserInfo userInfo = getMainCloud().getUserInfo();
		variables.put("USER.CHANNEL", session.getChannel());
		variables.put("USER.ID", session.getUserID());
		if( session.getExternalID() != null ) {
			variables.put("USER.EXTERNAL_ID", session.getExternalID());
		}
		if( userInfo != null && userInfo.getName() != null ) {
			variables.put("USER.NAME", userInfo.getName());
		}
		if( userInfo != null && userInfo.getEmail() != null ) {
			variables.put("USER.EMAIL", userInfo.getEmail());
		}
		return variables;
	}

	public HashMap<String, String> getTemplateVariablesForCurrentDate() {
		HashMap<String, String> variables = new HashMap<String, String>();
		Calendar calender = Calendar.getInstance();
		long timestamp = new Date().getTime();
		String[] weekdays = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
		variables.put("YEAR", NSString.getStringWithInteger(calender.get(Calendar.YEAR)));
		// Calendar.MONTH is zero-based, so January (0) is written as "1".
		variables.put("MONTH", NSString.getStringWithInteger(calender.get(Calendar.MONTH) + 1));
		variables.put("DAY", NSString.getStringWithInteger(calender.get(Calendar.DATE)));
		// Calendar.HOUR is the 12-hour field, 0 to 11, so 15:30 gives "3".
		variables.put("HOUR", NSString.getStringWithInteger(calender.get(Calendar.HOUR)));
		variables.put("MINUTE", NSString.getStringWithInteger(calender.get(Calendar.MINUTE)));
		variables.put("SECOND", NSString.getStringWithInteger(calender.get(Calendar.SECOND)));
		// DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes the array, for
		// example 2 maps to "MON".
		variables.put("WEEKDAY", weekdays[calender.get(Calendar.DAY_OF_WEEK) - 1]);
		// This value is milliseconds since the epoch.
		variables.put("TIMESTAMP", NSString.getStringWithInteger(timestamp));
		return variables;
	}

	/**
	 * Precedence is by putAll order, as in getTemplateVariables. Delegate values can replace
	 * LANGUAGE or LAYOUT, and membership and points entries keyed by item ID replace an "item.id"
	 * entry from the display unit.
	 */
	public HashMap<String, String> getEnvironment() {
		HashMap<String, String> environment = new HashMap<String,String>();
		PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
		String appID = getAppID() !=null ? getAppID() : appInfo.getAppID();
		String language = NSLocale.getCurrentLocale().getLanguageCode();
		environment.put("APPID", appID);
		environment.put("HOST_APPID", appInfo.getAppID());
		environment.put("CATALOG_NAME", mCatalog.getName());
		if( mCatalog.getAppID() != null ) {
			environment.put("CATALOG_APPID", mCatalog.getAppID());
		}
		if( mCatalog.getVersion() != null ) {
			environment.put("CATALOG_VERSION", mCatalog.getVersion());
		}
		environment.put("LANGUAGE", language);
		environment.put("STORE", getMainStore().getDefaultStore());
		if (BaseKit.usesSandbox()) {
			environment.put("SANDBOX", "yes");
		}
        if (BaseKit.isDesktopModeEnabled()) {
            environment.put("DESKTOP_MODE", "yes");
        }
        environment.put("ORIENTATION", isLandscape() ? "landscape" : "portrait");
        environment.put("MINIMIZED", isMinimized() ? "yes" : "no");
        environment.put("FLOATING", isFloating() ? "yes" : "no");
        environment.put("LOGGED_IN", getMainCloud().isLoggedIn() ? "yes" : "no");
        environment.put("ADULT_STATUS", getMainStore().isAdultVerified() ? "verified" : "unknown");
		environment.put("NETWORK_STATUS", getNetworkStatus());
        if( mLayout != null ) {
            environment.put("LAYOUT", mLayout);
        }
		if( mDelegate != null ) {
			environment.putAll(mDelegate.getEnvironmentForStoreView(this));
		}
		if( mDisplayUnit != null ) {
			environment.putAll(getEnvironmentForDisplayUnit(mDisplayUnit));
		}
		if( getMainStore().hasMemberships() ) {
			environment.putAll(getEnvironmentForMemberships());
		}
		if( getMainStore().hasPoints() ) {
			environment.putAll(getEnvironmentForPoints());
		}
		environment.putAll(getEnvironmentForCurrentDate());
		return environment;
	}

	public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
		HashMap<String, String> environment = new HashMap<String, String>();
		environment.put("DISPLAY_UNIT", displayUnit.getIdentifier());
        String seriesPublishedAt = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series.published-at", "");
        if( seriesPublishedAt.length() > 0 ) {
            Date date = StoreBaseView.this.getDateFromString(seriesPublishedAt, "yyyy-MM-dd", null, null);
            if( mCatalog.isNewlyDate(date) ) {
                environment.put("SERIES.NEWLY_PUBLISHED", "yes");
            }
        }
        String seriesUpdatedAt = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series.updated-at", "");
        if( seriesUpdatedAt.length() > 0 ) {
            Date date = StoreBaseView.this.getDateFromString(seriesUpdatedAt, "yyyy-MM-dd", null, null);
            if (mCatalog.isNewlyDate(date)) {
                environment.put("SERIES.NEWLY_UPDATED", "yes");
            }
        }
        String itemPublishedAt = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item.published-at", "");
        if( itemPublishedAt.length() > 0 ) {
            Date date = StoreBaseView.this.getDateFromString(itemPublishedAt, "yyyy-MM-dd", null, null);
            if (mCatalog.isNewlyDate(date)) {
                environment.put("ITEM.NEWLY_PUBLISHED", "yes");
            }
        }
        // This shares the item-ID key namespace with getEnvironmentForMemberships, which runs
        // later in getEnvironment and wins when both set the same ID.
        if( NSDictionary.getBoolForKey(displayUnit.getDataDict(), "item.valid") ) {
            String itemID = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item.id", "");
            if( itemID.length() > 0 ) {
                environment.put(itemID, "valid");
            }
        }
		return environment;
	}

	public HashMap<String, String> getEnvironmentForMemberships() {
		HashMap<String, String> environment = new HashMap<String, String>();
		for( String itemID : getMainStore().getSubscriptionList().keySet() ) {
			SubscriptionInfo subscriptionInfo = (SubscriptionInfo) getMainStore().getSubscriptionList().get(itemID);
			environment.put(itemID, subscriptionInfo.isValid() ? "valid" : "invalid");
		}
		return environment;
	}

	public HashMap<String, String> getEnvironmentForPoints() {
		HashMap<String, String> environment = new HashMap<String, String>();
		for( String itemID : getMainStore().getPointsList().keySet() ) {
			PointsInfo pointsInfo = (PointsInfo) getMainStore().getPointsList().get(itemID);
			environment.put(itemID, pointsInfo.isActivated() ? "activated" : "inactivated");
		}
		return environment;
	}

	public HashMap<String, String> getEnvironmentForCurrentDate() {
		HashMap<String, String> environment = new HashMap<String, String>();
		Calendar calender = Calendar.getInstance();
		long timestamp = new Date().getTime();
		String[] weekdays = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
		environment.put("YEAR", NSString.getStringWithInteger(calender.get(Calendar.YEAR)));
		environment.put("MONTH", NSString.getStringWithInteger(calender.get(Calendar.MONTH) + 1));
		environment.put("DAY", NSString.getStringWithInteger(calender.get(Calendar.DATE)));
		environment.put("HOUR", NSString.getStringWithInteger(calender.get(Calendar.HOUR)));
		environment.put("MINUTE", NSString.getStringWithInteger(calender.get(Calendar.MINUTE)));
		environment.put("SECOND", NSString.getStringWithInteger(calender.get(Calendar.SECOND)));
		environment.put("WEEKDAY", weekdays[calender.get(Calendar.DAY_OF_WEEK) - 1]);
		environment.put("TIMESTAMP", NSString.getStringWithInteger(timestamp));
		return environment;
	}

	public StoreObjectView getObjectViewEqualToObjectView(StoreObjectView objectView) {
		for( StoreObjectView storeView : mStoreViews ) {
			if( storeView.isEqualToObjectView(objectView) ) {
				return storeView;
			}
		}
		return null;
	}

	public boolean needsInquiringPoints() {
		// Points are needed if this view or any child view needs them.
		if( mNeedsInquiringPoints ) {
			return true;
		} else {
			for( StoreObjectView storeView : mStoreViews ) {
				if( storeView.needsInquiringPoints() ) {
					return true;
				}
			}
		}
		return false;
	}

	public void setExpiryLabelsHidden(boolean hidden) {
		mExpiryLabelsHidden = hidden;
		// Labels are refreshed at once, not on the next layout.
		updateExpiryLabels();
	}

	public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
		for( StoreObjectView storeView : mStoreViews ) {
			HashMap<String, Object> formData = storeView.getFormDataForIdentifier(identifier);
			if( formData != null ) {
				return formData;
			}
		}
		return null;
	}

	public boolean validateFormDataForIdentifier(String identifier) {
		// Every child must pass. The loop stops at the first failure, and an empty list is valid.
		for( StoreObjectView storeView : mStoreViews ) {
			if( !storeView.validateFormDataForIdentifier(identifier) ) {
				return false;
			}
		}
		return true;
	}

	public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
		for( StoreObjectView storeView : mStoreViews ) {
			// Nested matches are checked before the child's own identifier, and children are
			// searched in list order, so the first hit wins.
			PapyrusObjectView objectView = storeView.getObjectViewForIdentifier(identifier);
			if( objectView != null ) {
				return objectView;
			} else if( storeView.getIdentifier().equals(identifier) ) {
				return storeView;
			}
		}
		return null;
	}

	public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
		ArrayList<PapyrusObjectView> objectViews = new ArrayList<PapyrusObjectView>();
		for( StoreObjectView storeView : mStoreViews ) {
			objectViews.addAll(storeView.getObjectViewsForGroup(group));
		}
		return objectViews;
	}

	public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
		ArrayList<PapyrusObjectView> objectViews = new ArrayList<PapyrusObjectView>();
		for( StoreObjectView storeView : mStoreViews ) {
			objectViews.addAll(storeView.getObjectViewsForOwner(owner));
		}
		return objectViews;
	}

	public StoreBaseView getStoreViewForIdentifier(String identifier) {
		for( StoreObjectView storeView : mStoreViews ) {
			// Nested views take precedence over this view's own display unit.
			StoreBaseView storeBaseView = storeView.getStoreViewForIdentifier(identifier);
			if(storeBaseView != null ) {
				return storeBaseView;
			}
		}
		if( mDisplayUnit != null ) {
			if( mDisplayUnit.getIdentifier().equals(identifier) ) {
				return this;
			}
		}
		return null;
	}

	public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
		for( StoreObjectView storeView : mStoreViews ) {
			// Returns the deepest view that hosts the object. A direct child match makes this view
			// the host.
			StoreBaseView hostView = storeView.getHostViewForObjectView(objectView);
			if( hostView != null ) {
				return hostView;
			} else if( storeView.isEqualToObjectView(objectView) ) {
				return this;
			}
		}
		return null;
	}

	public PapyrusObjectView getObjectViewForScreenshot() {
		for( StoreObjectView storeView : mStoreViews ) {
			PapyrusObjectView objectView = storeView.getObjectViewForScreenshot();
			if( objectView != null ) {
				return objectView;
			}
		}
		return null;
	}

	@SuppressWarnings("serial")
	public DisplayUnit getCategoryForIdentifierInSubcatalog(final String identifier, String subcatalogID) {
		DisplayUnit displayUnit = getCatalog().getCategoryForIdentifier(identifier);
		String resolvedCatalogID = getCatalog().getIdentifier();
		if( displayUnit == null && subcatalogID != null ) {
			displayUnit = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalogID);
			resolvedCatalogID = subcatalogID;
		}
		// When no catalog has the category, a placeholder marked "has-own-sbml" is built under the
		// catalog that was searched last. The anonymous HashMap subclass needs identifier to be
		// final and triggers the serial warning.
		if( displayUnit == null ) {
            HashMap<String,Object> dict = new HashMap<String,Object>() {{
                put("id", identifier);
                put("has-own-sbml", "yes");
            }};
			displayUnit = new DisplayUnit(identifier, "category", resolvedCatalogID, dict);
		}
		return displayUnit;
	}

	/**
	 * The three paths each end in getMainStore().extendDisplayUnit. After a cancel, neither
	 * handler runs and mExtendingDisplayUnit stays true.
	 */
	public void extendDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog, final RunBlock handler) {
		mExtendingDisplayUnit = true;
		mCancelExtending = false;
		if( displayUnit.dataDownloadable() ) {
			final Uri dataURL = NSDictionary.getURLForKey(displayUnit.getDataDict(), "data-url");
			if( dataURL != null ) {
				// If "data-url", then download from the URL first and extend.
				BaseKit.performBlockInBackground(new Runnable() {
					public void run() {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> dataDict = (HashMap<String, Object>) BKJsonParser.parseContentsOfURL(dataURL);
						if (dataDict != null) {
							// Update DataDict of DisplayUnit.
							displayUnit.appendDataDict(dataDict);
						}
						getMainStore().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
							public void run(Object result) {
								if (!mCancelExtending) {
									didFinishExtendJobs(handler);
								}
							}
						});
					}
				});
			} else {
				// Otherwise query from catalog first and extend.
				getMainStore().queryDisplayUnitForIdentifierOfCatalog(displayUnit.getIdentifier(), catalog, new RunBlock() {
					public void run(Object result) {
						DisplayUnit queriedDisplayUnit = (DisplayUnit)result;
						// A failed query (null result) keeps the unit's current values and still
						// extends it.
						if( queriedDisplayUnit != null ) {
							// Update Values of DisplayUnit.
							displayUnit.updateDisplayUnit(queriedDisplayUnit);
						}
						getMainStore().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
							public void run(Object result) {
								if( !mCancelExtending ) {
									didFinishExtendJobs(handler);
								}
							}
						});
					}
				});
			}
		} else {
			// If data is not downloadable, then extend directly.
			getMainStore().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
				public void run(Object result) {
					if( !mCancelExtending ) {
						didFinishExtendJobs(handler);
					}
				}
			});
		}
	}

	/**
	 * Only one handler is held while extending, so a second call replaces the first. When not
	 * extending, the handler runs synchronously on the calling thread.
	 */
	public void schedulePostExtendHandler(RunBlock handler) {
		if( mExtendingDisplayUnit ) {
			mPostExtendHandler = handler;
		} else {
			handler.run(null);
		}
	}

	/**
	 * Runs on the main thread. The caller's handler runs before the post-extend handler. The flag
	 * is cleared only after both, so a handler scheduled from inside the first is stored and then
	 * run right after it.
	 */
	protected void didFinishExtendJobs(final RunBlock handler) {
		BaseKit.performBlockOnMainThread(new Runnable() {
			public void run() {
				handler.run(null);
				if( mPostExtendHandler != null ) {
					mPostExtendHandler.run(null);
				}
				mPostExtendHandler = null;
				mExtendingDisplayUnit = false;
			}
		});
	}

	public void updateIconViewWithAppIdentifier(final PapyrusObjectView iconView, final String appIdentifier) {
		final PapyrusImageCache imageCache = PapyrusImageCache.getSharedCache();
		UIImage appIcon = imageCache.getImageForKey(appIdentifier);
		if(appIcon == null ) {
			// On a cache miss the icon arrives asynchronously. It is delivered on the main thread
			// only if the view still exists, but the cache is updated either way, off the main
			// thread.
			getMainStore().loadAppIconForIdentifier(appIdentifier, new RunBlock() {
				public void run(Object result) {
					final UIImage appIcon = (UIImage) result;
					BaseKit.performBlockOnMainThread(new Runnable() {
						public void run() {
							if(!iconView.destroyed()) {
								// Call iconView.didLoadImage.
								didLoadIconImage(appIcon, iconView);
							}
						}
					});
					// Update image cache.
					imageCache.setImageForKey(appIdentifier, appIcon);
				}
			});
		} else {
			// On a cache hit the image is applied synchronously on the calling thread.
			didLoadIconImage(appIcon, iconView);
		}
	}

	public void didLoadIconImage(UIImage iconImage, PapyrusObjectView iconView) {
		try {
			// Try to call didLoadImage method first.
			Method didLoadImage = iconView.getClass().getMethod("didLoadImage", new Class[] { UIImage.class });
			if( didLoadImage != null ) {
				didLoadImage.invoke(iconView, iconImage);
			}
		}  catch( Exception e ) {
			try {
				// ...or call setImage method as secondary.
				Method setImage = iconView.getClass().getMethod("setImage", new Class[] { UIImage.class });
				if( setImage != null ) {
					setImage.invoke(iconView, iconImage);
				}
			} catch (Exception e2) {
				// no-op
			}
		}
	}
}
