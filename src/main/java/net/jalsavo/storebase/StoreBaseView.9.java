package net.jalsavo.storebase;
import android.view.KeyEvent;
import android.view.View;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusActionPrompt;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusFontLoader;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTabBarItem;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKGeometry.BKDirection;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.JSFunction;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSCalendar;
import net.jalsavo.papyrus.basekit.NSDate;
import net.jalsavo.papyrus.basekit.NSDateComponents;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSLocale;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.basekit.UIViewController;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate, PanesObjectView.DataSource, PanesObjectView.Delegate, BannerObjectView.DataSource, BannerObjectView.Delegate,
                                                     ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate, CardObjectView.DataSource, CardObjectView.Delegate, CellObjectView.DataSource, CellObjectView.Delegate,
                                                     WidgetObjectView.DataSource, StoreBaseViewExport {
    protected PapyrusActionPrompt mActionPrompt;
    private StoreCatalog mCatalog;
    protected Delegate mDelegate;
    private boolean mDisappeared;
    private DisplayUnit mDisplayUnit;
    protected boolean mKeepsPositionWhenLoading;
    protected boolean mSuppressActionWhenLoading;

    /**
     * Returns a relative label for a past date: minutes or hours for the last day, otherwise a
     * calendar date format. Future dates produce the "unknown" label.
     */
    protected String getAgoStringFromDate(Date date) {
        // Negated so that a past date gives a positive number of whole seconds. For example, 5400
        // s ago gives days 0, hours 1 and minutes 90, which selects the one-hour label.
        long delta = -(long)(NSDate.getTimeIntervalSinceNow(date) / 1000L);

        int days    = (int)(delta / 60L / 60L / 24L);
        int hours   = (int)(delta / 60L / 60L);
        int minutes = (int)(delta / 60L);

        // Any delta of 86400 s or more lands here. Calendar yesterday gets its own format.
        // Otherwise the year is compared with yesterday's year to decide whether to print it.
        if (days > 0) {
            Calendar cal = NSCalendar.getCurrentCalendar();
            NSDateComponents dc_date = NSCalendar.getComponentsFromDate(cal, NSCalendar.CalendarUnitYear | NSCalendar.CalendarUnitMonth | NSCalendar.CalendarUnitDay, date);
            NSDateComponents dc_yesterday = NSCalendar.getComponentsFromDate(cal, NSCalendar.CalendarUnitYear | NSCalendar.CalendarUnitMonth | NSCalendar.CalendarUnitDay, NSDate.yesterday());
            if (NSDateComponents.isEqual(dc_date, dc_yesterday)) {
                String format = BKResources.getLocalizedString(R.string.label_ago_yesterday, "어제 a h:mm");
                return getStringFromDate(date, format, NSLocale.getCurrentLocale(), false);
            } else if (dc_date.year != dc_yesterday.year) {
                String format = BKResources.getLocalizedString(R.string.label_ago_years, "yyyy년 MM월 dd일 a h:mm");
                return getStringFromDate(date, format, NSLocale.getCurrentLocale(), false);
            } else {
                String format = BKResources.getLocalizedString(R.string.label_ago_days, "MM월 dd일 a h:mm");
                return getStringFromDate(date, format, NSLocale.getCurrentLocale(), false);
            }

        } else if (hours > 0 && hours < 24) {
            if (hours > 1) {
                String format = BKResources.getLocalizedString(R.string.label_ago_hours, "%d시간 전");
                return String.format(format, hours);
            } else {
                String format = BKResources.getLocalizedString(R.string.label_ago_1_hour, "1시간 전");
                return format;
            }

        } else if (minutes >= 0 && minutes < 60) {
            if (minutes > 1) {
                String format = BKResources.getLocalizedString(R.string.label_ago_minutes, "%d분 전");
                return String.format(format, minutes);
            } else {
                String format = BKResources.getLocalizedString(R.string.label_ago_1_minute, "1분 전");
                return format;
            }

        } else {
            String format = BKResources.getLocalizedString(R.string.label_ago_invalid, "알 수 없음");
            return format;
        }
    }

    protected String getDecimalFromNumber(float number, int fractionDigits) {
        // Groups thousands and keeps at most three fraction digits. For example, 1234.5 gives
        // "1,234.5" and 0.12345 gives "0.123".
        DecimalFormat formatter = new DecimalFormat("#,##0.###");
        return formatter.format(number);
    }

    /**
     * Only "frame" and "bounds" are recognised; any other type yields null. type must not be null.
     */
    protected Object getGeometryForType(String type) {
        if (type.equals("frame")) {
            return getFrame();
        } else if (type.equals("bounds")) {
            return getBounds();
        }
        return null;
    }

    protected String getNetworkStatus() {
        if (BKNetwork.isNetworkReachable() == false) {
            return "offline";
        } else if (BKNetwork.isCellularNetwork()) {
            return "cellular";
        } else {
            return "wifi";
        }
    }

    protected boolean handleDirectionKeyCode(int keyCode) {
        if (handleDirections(getDirectionsForKeyCode(keyCode))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A diagonal key adds two directions, horizontal first. For example, UP_LEFT gives [Left, Up].
     * An unrelated key code gives an empty list.
     */
    protected ArrayList<BKDirection> getDirectionsForKeyCode(int keyCode) {
        ArrayList<BKDirection> directions = new ArrayList<BKDirection>();

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN_LEFT ||
            keyCode == KeyEvent.KEYCODE_DPAD_UP_LEFT) {
            directions.add(BKDirection.Left);
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN_RIGHT ||
            keyCode == KeyEvent.KEYCODE_DPAD_UP_RIGHT) {
            directions.add(BKDirection.Right);
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
            keyCode == KeyEvent.KEYCODE_DPAD_UP_LEFT ||
            keyCode == KeyEvent.KEYCODE_DPAD_UP_RIGHT) {
            directions.add(BKDirection.Up);
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN_RIGHT ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN_LEFT) {
            directions.add(BKDirection.Down);
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            directions.add(BKDirection.Center);
        }

        return directions;
    }

    protected void didFireAction(String action, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams actionParams) {
        // Actions that open another view inherit this view's display unit unless one is given
        if (action.equals("detail") || action.equals("page") || action.equals("popup") || action.equals("bottom-sheet")) {
            // An explicit display-unit in the params is left untouched.
            if (mDisplayUnit != null && actionParams.valueForProperty("display-unit") == null) {
                actionParams.setValueForProperty("display-unit", mDisplayUnit.getIdentifier());
            }
        }
        // Without a delegate, the action goes no further than this.
        if (mDelegate != null) {
            mDelegate.storeViewDidFireAction(this, action, actionDispatcher, actionParams);
        }
    }

    protected void performAction(String action, PapyrusActionParams actionParams) {
        // Action names not listed here are ignored.
        if (action.equals("property")) {
            setProperties(actionParams.paramsForProperty("properties"));
        } else if (action.equals("reload")) {
            // These flags are set before reloadData so the reload sees them. They stay set until
            // the next "reload" action overwrites them.
            mKeepsPositionWhenLoading = actionParams.boolValueForProperty("keeps-position", false);
            mSuppressActionWhenLoading = actionParams.boolValueForProperty("suppress-action", false);
            reloadData();
        } else if (action.equals("script")) {
            performScriptForParams(actionParams);
        } else if (action.equals("show")) {
            // With toggle, "show" hides a visible view. Without toggle, it always shows.
            if (actionParams.boolValueForProperty("toggle", false) && isHidden() == false) {
                setHidden(true);
            } else {
                setHidden(false);
            }
        } else if (action.equals("hide")) {
            setHidden(true);
        } else if (action.equals("prompt")) {
            PapyrusActionPrompt prompt = new PapyrusActionPrompt(actionParams, null);
            ArrayList<String> buttonLabels = prompt.getButtonLabels();
            // The cancel label is passed only when the prompt asks for a cancel button.
            promptMessageWithNumber(9999, prompt.getTitle(), prompt.getMessage(),
                    prompt.hasCancelButton() ? BKResources.getLocalizedString(R.string.label_cancel, "취소") : null,
                    buttonLabels);
            // Stored after the prompt is shown, replacing any earlier prompt.
            mActionPrompt = prompt;
        } else if (action.equals("back")) {
            handleBackPressed(false);
        }
    }

    protected void updateParamsForSelectedState(PapyrusActionParams actionParams) {
        String action = actionParams.valueForProperty("action@selected");
        if (action != null) {
            actionParams.setValueForProperty("action", action);
        }
        String script = actionParams.valueForProperty("script@selected");
        if (script != null) {
            actionParams.setValueForProperty("script", script);
        }
        HashMap<String, Object> params = actionParams.paramsForProperty("params@selected");
        for (String key : params.keySet()) {
            // Each value is cast to String, so a non-string value in params@selected throws
            // ClassCastException.
            actionParams.setValueForProperty(key, (String)params.get(key));
        }
    }

    // PapyrusSbmlViewDelegate
    @Override
    public UIViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        return getRootViewController();
    }

    @Override
    public ArrayList<PapyrusTabBarItem> getTabBarItemsForSbmlView(PapyrusSbmlView sbmlView) {
        return getTabBarItems();
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return getResourceLoader();
    }

    @Override
    public PapyrusFontLoader getFontLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return getFontLoader();
    }

    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
        return isLandscape();
    }

    @Override
    public boolean needsBackgroundLoadingForSbmlView(PapyrusSbmlView sbmlView) {
        return needsBackgroundLoading();
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        return getEnvironment();
    }

    @Override
    public void scriptDidFireAction(BKScriptContext scriptContext, String action, HashMap<String, Object> dataDict) {
        // The params are built on the calling thread. The work itself is deferred to the main
        // thread.
        final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(NSDictionary.safeDictionary(dataDict));
        final String actionName = action;

        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The view may have disappeared before the block runs; in that case nothing is
                // performed, closed or reported.
                if (mDisappeared == false) {
                    performAction(actionName, actionParams);
                    // Popups and bottom sheets are dismissed only after the action has run, and
                    // analytics are sent last.
                    if (actionParams.boolValueForProperty("close-popup", false) == true) {
                        dismissPopupView();
                    }
                    if (actionParams.boolValueForProperty("close-bottom-sheet", false) == true) {
                        dismissBottomSheetView();
                    }
                    sendAnalyticsEventForParams(actionParams);
                }
            }
        });
    }

    @Override
    public void scriptPropertyWithDataDict(BKScriptContext scriptContext, HashMap<String, Object> dataDict) {
        final HashMap<String, Object> finalDataDict = dataDict;

        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mDisappeared == false) {
                    setProperties(finalDataDict);
                }
            }
        });
    }

    @Override
    public PapyrusObjectView.Bridge scriptObjectForIdentifier(BKScriptContext scriptContext, String identifier) {
        PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
        // Returns null when no object view has this identifier, so the script sees no object.
        return objectView != null ? new PapyrusObjectView.Bridge(scriptContext, objectView) : null;
    }

    @Override
    public Object scriptGroupForIdentifier(BKScriptContext scriptContext, String identifier) {
        // Every member of the group is wrapped with the same script context.
        ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(identifier);
        ArrayList<PapyrusObjectView.Bridge> bridges = new ArrayList<>();
        for (PapyrusObjectView objectView : objectViews) {
            bridges.add(new PapyrusObjectView.Bridge(scriptContext, objectView));
        }
        return bridges;
    }

    @Override
    public Bridge scriptViewForIdentifier(BKScriptContext scriptContext, String identifier) {
        StoreBaseView storeView = getStoreViewForIdentifier(identifier);
        return storeView != null ? new Bridge(scriptContext, storeView) : null;
    }

    @Override
    public Object scriptDataForKey(BKScriptContext scriptContext, String key, Object value) {
        // Without a display unit, both keys return null. A map value writes; any other value
        // reads.
        if (key.equals("display-unit") && mDisplayUnit != null) {
            if (value instanceof HashMap) {
                HashMap<String, Object> dict = (HashMap<String, Object>)value;
                // A non-empty map merges into the unit's data. An empty map fetches the unit again
                // from the catalog by its identifier. Either result is cached.
                if (dict.size() > 0) {
                    mDisplayUnit.appendDataDict(dict);
                } else {
                    mDisplayUnit = mCatalog.getDisplayUnitForIdentifier(mDisplayUnit.getIdentifier(), true);
                }
                mCatalog.cacheDisplayUnit(mDisplayUnit);
                return null;
            } else {
                return mDisplayUnit.getDataDict();
            }

        } else if (key.equals("environment") && mDisplayUnit != null) {
            if (value instanceof HashMap) {
                HashMap<String, Object> dict = (HashMap<String, Object>)value;
                // An empty map leaves the environment unchanged.
                if (dict.size() > 0) {
                    mDisplayUnit.updateEnvironment(dict);
                }
                return null;
            } else {
                return mDisplayUnit.getEnvironment();
            }

        } else {
            return null;
        }
    }

    @Override
    public void scriptGeometryForType(BKScriptContext scriptContext, String type, final Object handler) {
        final BKScriptContext context = scriptContext;
        final String geomType = type;

        // The geometry is read on the main thread. The handler is then queued on the script
        // context rather than called directly from the main thread.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mDisappeared == false && handler != null) {
                    final Object geometry = getGeometryForType(geomType);
                    Runnable operation = new Runnable() {
                        @Override
                        public void run() {
                            context.callWithArguments(handler, NSArray.getArrayWithObjects(new Object[]{geometry}));
                        }
                    };
                    context.addOperation(operation);
                }
            }
        });
    }

    @Override
    public void scriptChangeLayout(BKScriptContext scriptContext, final Rect layout) {
        BaseKit.performBlockOnMainThread(new Runnable() {
             @Override
             public void run() {
                 if (mDisappeared == false) {
                     setFrame(layout);
                 }
             }
        });
    }

    @Override
    public void scriptMoveToPoint(BKScriptContext scriptContext, final Point point) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mDisappeared == false) {
                    // Keeps the current size and moves only the origin.
                    setFrame(new Rect(point, getBounds().size()));
                }
            }
        });
    }

    @Override
    public void scriptCenterToPoint(BKScriptContext scriptContext, final Point point) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mDisappeared == false) {
                    // A null point centres the view in its parent's bounds; the parent must be a
                    // View.
                    if (point == null) {
                        setCenter(UIView.getBounds((View) getParent()).getCenter());
                    } else {
                        setCenter(point);
                    }
                }
            }
        });
    }

    @Override
    public void scriptCallForName(final BKScriptContext context, final String scriptName, final ArrayList<Object> args, final Object callback) {
        // The named function is looked up and called inside the context passed to the handler, not
        // the caller's context.
        prepareScriptContextWithHandler(new RunBlock() {
             @Override
             public void run(Object value) {
                 final BKScriptContext calleeContext = (BKScriptContext) value;
                 calleeContext.addOperation(new Runnable() {
                     @Override
                     public void run() {
                         final String name = scriptName;
                         final Object callee = calleeContext.getObjectForKeyedSubscript(name);
                         if (callee != null) {
                             // The arguments are copied so that appending the reply function does
                             // not change the caller's list.
                             ArrayList<Object> arguments = new ArrayList<Object>(args);
                             if (callback != null) {
                                 final BKScriptContext callerContext = context;
                                 JSFunction function = new JSFunction(calleeContext, "function") {
                                     // The callee's reply is handed back to the caller's context
                                     // and queued there, so the callback runs among that context's
                                     // operations.
                                     public void function(final Object value) {
                                         Runnable reply = new Runnable() {
                                             @Override
                                             public void run() {
                                                 callerContext.callWithArguments(callback, NSArray.getArrayWithObjects(new Object[]{value}));
                                             }
                                         };
                                         callerContext.addOperation(reply);
                                     }
                                 };
                                 arguments.add(function);
                             }
                             // The callee is released after the call. A missing function is
                             // skipped, and the callback then never fires.
                             calleeContext.callWithArguments(callee, arguments);
                             calleeContext.releaseValue(callee);
                         }
                     }
                 });
             }
        }, false);
    }
}
