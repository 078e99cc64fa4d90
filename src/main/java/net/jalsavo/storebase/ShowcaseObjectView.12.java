package net.jalsavo.storebase;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKSystemSound;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIScrollView;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Showcase view that serves as data source and delegate for both tile and grid layouts. It turns
 * taps and long presses on cells into actions, scripts and analytics events, looked up first in
 * the cell's display unit data and then in this view's properties.
 */
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {
    protected ShowcaseObjectViewImpl mImpl;
    private StoreCatalog mCatalog;
    protected MainAnalytics mMainAnalytics;
    private boolean mHistoryEnabled;
    protected HistoryList mHistoryList;
    private boolean mSelectable;
    private boolean mEditing;
    protected ArrayList<Boolean> mSelectedArray;
    protected int mFocusedIndex;
    protected boolean mLockBackgroundLoading;
    public interface DataSource {
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit);
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit);
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit, int index);
    }

    public interface Delegate extends UIScrollView.Delegate {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseObjectView, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseObjectView, int index);
    }

    /**
     * Returns null when params have no "category". Otherwise it tries the main catalog, then the
     * named subcatalog. If neither has the category, it makes a placeholder unit marked
     * "has-own-sbml", so a non-null category always yields a unit.
     */
    protected DisplayUnit getCategoryForParams(PapyrusActionParams params) {
        String category = params.valueForProperty("category");
        if (category != null) {
            DisplayUnit result = mCatalog.getCategoryForIdentifier(category);
            String subcatalog = params.valueForProperty("subcatalog");
            String catalogIdentifier = mCatalog.getIdentifier();

            if (result == null && subcatalog != null) {
                result = mCatalog.getCategoryForIdentifierInSubcatalog(category, subcatalog);
                // A placeholder built after a failed subcatalog lookup is attributed to the
                // subcatalog instead of the main catalog.
                catalogIdentifier = subcatalog;
            }

            if (result == null) {
                class MapBuilder extends HashMap<String, Object> {
                    public MapBuilder build() {
                        put("id", category);
                        put("has-own-sbml", "yes");
                        return this;
                    }
                }
                result = new DisplayUnit(category, "category", catalogIdentifier, new MapBuilder().build());
            }
            return result;
        }
        return null;
    }

    /**
     * A missing "sortorder" means NOORDER. Any value present goes through sortOrderForValue.
     */
    protected StoreCatalog.ShowcaseSortOrder getSortOrderForParams(PapyrusActionParams params) {
        String sortorder = params.valueForProperty("sortorder");
        if (sortorder != null) {
            return sortOrderForValue(sortorder);
        }
        return StoreCatalog.ShowcaseSortOrder.NOORDER;
    }

    protected void didSelectCellAtIndex(int index) {
        final ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
        Boolean reloadsTarget = null;
        if (mSelectable && cell.getDisplayUnit() != null && cell.getDisplayUnit().selectable()) {
            reloadsTarget = boolValueForProperty("reloads-cell-when-focus", true);
            if (! mEditing) {
                cacheDisplayUnit(cell.getDisplayUnit());
                // Action and script run 50 ms later. Caching, analytics, history, slave-cell
                // updates and the focus change below all happen before them.
                BaseKit.performBlockAfterDelay(50, new Runnable() {
                    @Override
                    public void run() {
                        performActionWhenSelectedForCell(cell);
                        performScriptWhenSelectedForCell(cell);
                    }
                });
                sendAnalyticsEventWhenSelectedForCell(cell);

                // record history
                if (mHistoryEnabled && mHistoryList != null) {
                    // History is saved with synchronize after every single record, not in batches.
                    mHistoryList.recordItem(cell.getDisplayUnit().getIdentifier());
                    mHistoryList.synchronize();
                }

                // Slave cells are updated only while the view is not destroyed. mFocusedIndex
                // still moves to this index either way.
                if (! destroyed())
                    updateSlaveCellsWithDisplayUnitAtIndex(index);

                // set master
                mFocusedIndex = index;
            } else {
                // In editing mode a tap toggles selection instead of firing actions.
                // mSelectedArray holds true or null, never false, and index must be within its
                // size.
                cell.setSelected(! cell.isSelected());
                if (cell.isSelected())
                    mSelectedArray.set(index, true);
                else
                    mSelectedArray.set(index, null);
                // The editing-specific property falls back to the non-editing value read above,
                // whose own default is true.
                reloadsTarget = boolValueForProperty("reloads-cell-when-focus@editing", reloadsTarget);
            }
        }

        // reloadsTarget stays null when the cell is not selectable, so only a selectable cell can
        // trigger a status refresh. Background loading is locked only for the length of this
        // updateStatus call.
        if (reloadsTarget != null && reloadsTarget) {
            mLockBackgroundLoading = true;
            updateStatus();
            mLockBackgroundLoading = false;
        }

        // The owner is told about every tap, including taps on unselectable cells and taps in
        // editing mode.
        if (getOwner() instanceof ShowcaseObjectView.Delegate) {
            ((ShowcaseObjectView.Delegate) getOwner()).showcaseViewDidSelectCellAtIndex(this, index);
        }
    }

    /**
     * Same flow as a tap, but with a 10 ms delay. There is no editing branch, no history and no
     * focus change. Vibration is opt-in, with a default of false.
     */
    protected void didLongPressCellAtIndex(int index) {
        final ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
        if (mSelectable && cell.getDisplayUnit() != null && cell.getDisplayUnit().selectable()) {
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    performActionWhenLongPressedForCell(cell);
                    performScriptWhenLongPressedForCell(cell);
                }
            });
            sendAnalyticsEventWhenLongPressedForCell(cell);
            if (boolValueForProperty("vibrate-when-long-pressed", false)) {
                BKSystemSound.getSharedInstance().vibrate();
            }
        }
        if (getOwner() instanceof ShowcaseObjectView.Delegate) {
            ((ShowcaseObjectView.Delegate) getOwner()).showcaseViewDidLongPressCellAtIndex(this, index);
        }
    }

    /**
     * Params targeted at the owner are performed by this view. All others are passed up through
     * didFireAction.
     */
    protected void performActionForCell(String action, ShowcaseViewCell cell, PapyrusActionParams params) {
        if (isOwnerTargetedForParams(params)) {
            performAction(action, params);
        } else {
            didFireAction(action, params);
        }
    }

    /**
     * The post-action's params come from "post-params" merged with the cell's display unit data.
     * They are not taken from the original params.
     */
    protected void performPostActionForCell(ShowcaseViewCell cell, PapyrusActionParams params) {
        String postAction = params.valueForProperty("post-action");
        if (postAction != null) {
            HashMap<String, Object> backupParams = params.paramsForProperty("post-params");
            HashMap<String, Object> dataDict = getDataDictForActionParams(backupParams, cell.getDisplayUnit());
            PapyrusDataActionParams postParams = new PapyrusDataActionParams(dataDict);
            postParams.setDisplayUnit(cell.getDisplayUnit());
            if (isOwnerTargetedForParams(postParams)) {
                performActionForCell(postAction, cell, postParams);
            } else {
                // This marks the original params, not postParams, before the post-action is fired.
                params.setValueForProperty("ignore-post-action", "yes");
                didFireAction(postAction, postParams);
            }
        }
    }

    /**
     * A post-script is dropped when a post-form is named and that form fails validation. Without a
     * post-form the script runs with null form data.
     */
    protected void performPostScriptForCell(ShowcaseViewCell cell, PapyrusActionParams params) {
        String postScript = params.valueForProperty("post-script");
        if (postScript != null) {
            String postForm = params.valueForProperty("post-form");
            if (postForm != null && validateFormDataForIdentifier(postForm) == false)
                postScript = null;
            if (postScript != null) {
                HashMap<String, Object> formData = null;
                if (postForm != null)
                    formData = getFormDataForIdentifier(postForm);
                performScriptForDisplayUnit(postScript, cell.getDisplayUnit(), formData);
            }
        }
    }

    /**
     * An empty action skips everything, including post-action and post-script, even if those are
     * configured.
     */
    protected  void performActionWhenSelectedForCell(ShowcaseViewCell cell) {
        String action = getActionWhenSelectedForDisplayUnit(cell.getDisplayUnit());
        if (action.length() > 0) {
            HashMap<String, Object> backupParams = getParamsWhenSelectedForDisplayUnit(cell.getDisplayUnit());
            HashMap<String, Object> dataDict = getDataDictForActionParams(backupParams, cell.getDisplayUnit());
            PapyrusActionParams params = new PapyrusDataActionParams(dataDict);
            params.setDisplayUnit(cell.getDisplayUnit());
            if (isOwnerTargetedForParams(params)) {
                performActionForCell(action, cell, params);
            } else {
                // Fired params carry ignore-post-action=yes. In both branches the post-action and
                // post-script below still run from here.
                params.setValueForProperty("ignore-post-action", "yes");
                didFireAction(action, params);
            }
            performPostActionForCell(cell, params);
            performPostScriptForCell(cell, params);
        }
    }

    /**
     * Lookup order is: unit "action-when-selected", then unit "action", then view property
     * "action-when-selected@<template>", then view "action-when-selected". For example, template
     * "grid" gives the key "action-when-selected@grid". The first non-empty value wins.
     */
    protected String getActionWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        String action = NSDictionary.getStringForKey(displayUnit.getDataDict(), "action-when-selected", "");
        if (action.length() == 0)
            action = NSDictionary.getStringForKey(displayUnit.getDataDict(), "action", "");
        if (action.length() == 0) {
            String indent = getTemplateForDisplayUnit(displayUnit);
            if (indent.length() > 0)
                action = valueForProperty(String.format("action-when-selected@%s", indent));
            if (action.length() == 0)
                action = valueForProperty("action-when-selected");
        }
        return action;
    }

    /**
     * Same four-step fallback as the action lookup, tested with an empty map instead of an empty
     * string.
     */
    protected HashMap<String, Object> getParamsWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> params = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "params-when-selected");
        if (params.size() == 0)
            params = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "params");
        if (params.size() == 0) {
            String indent = getTemplateForDisplayUnit(displayUnit);
            if (indent.length() > 0)
                params = paramsForProperty(String.format("params-when-selected@%s", indent));
            if (params.size() == 0)
                params = paramsForProperty("params-when-selected");
        }
        return params;
    }

    /**
     * Form validation happens only when a form is named. If validation fails, the script is
     * skipped entirely. getFormDataForIdentifier is still called with an empty form identifier.
     */
    protected void performScriptWhenSelectedForCell(ShowcaseViewCell cell) {
        String script = getScriptWhenSelectedForDisplayUnit(cell.getDisplayUnit());
        if (script.length() > 0) {
            String form = getFormWhenSelectedForDisplayUnit(cell.getDisplayUnit());
            if (form.length() > 0) {
                if (! validateFormDataForIdentifier(form))
                    return;
            }
            HashMap<String, Object> formData = getFormDataForIdentifier(form);
            performScriptForDisplayUnit(script, cell.getDisplayUnit(), formData);
        }
    }

    protected String getScriptWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        String script = NSDictionary.getStringForKey(displayUnit.getDataDict(), "script-when-selected", "");
        if (script.length() == 0)
            script = NSDictionary.getStringForKey(displayUnit.getDataDict(), "script", "");
        if (script.length() == 0) {
            String indent = getTemplateForDisplayUnit(displayUnit);
            if (indent.length() > 0)
                script = valueForProperty(String.format("script-when-selected@%s", indent));
            if (script.length() == 0)
                script = valueForProperty("script-when-selected");
        }
        return script;
    }

    protected String getFormWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        String form = NSDictionary.getStringForKey(displayUnit.getDataDict(), "form-when-selected", "");
        if (form.length() == 0)
            form = NSDictionary.getStringForKey(displayUnit.getDataDict(), "form", "");
        if (form.length() == 0) {
            String indent = getTemplateForDisplayUnit(displayUnit);
            if (indent.length() > 0)
                form = valueForProperty(String.format("form-when-selected@%s", indent));
            if (form.length() == 0)
                form = valueForProperty("form-when-selected");
        }
        return form;
    }

    protected void sendAnalyticsEventWhenSelectedForCell(ShowcaseViewCell cell) {
        HashMap<String, Object> event = getAnalyticsEventWhenSelectedForDisplayUnit(cell.getDisplayUnit());
        if (event != null && event.size() > 0) {
            mMainAnalytics.sendEventForCategory(
                    NSDictionary.getStringForKey(event, "category"),
                    NSDictionary.getStringForKey(event, "action"),
                    NSDictionary.getStringForKey(event, "label"),
                    NSDictionary.getNumberForKey(event, "value")
            );
        }
    }

    /**
     * The fallback goes from unit "analytics-event-when-selected" to unit "analytics-event" and
     * then to the view properties. The map's "category", "action", "label" and "value" entries
     * become the event fields.
     */
    protected HashMap<String, Object> getAnalyticsEventWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> event = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "analytics-event-when-selected");
        if (event.size() == 0)
            event = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "analytics-event");
        if (event.size() == 0) {
            String indent = getTemplateForDisplayUnit(displayUnit);
            if (indent.length() > 0)
                event = paramsForProperty(String.format("analytics-event-when-selected@%s", indent));
            if (event.size() == 0)
                event = paramsForProperty("analytics-event-when-selected");
        }
        return event;
    }

    protected void performActionWhenLongPressedForCell(ShowcaseViewCell cell) {
        String action = getActionWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
        if (action.length() > 0) {
            HashMap<String, Object> backupParams = getParamsWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
            HashMap<String, Object> dataDict = getDataDictForActionParams(backupParams, cell.getDisplayUnit());
            PapyrusActionParams params = new PapyrusDataActionParams(dataDict);
            params.setDisplayUnit(cell.getDisplayUnit());
            if (isOwnerTargetedForParams(params)) {
                performActionForCell(action, cell, params);
            } else {
                params.setValueForProperty("ignore-post-action", "yes");
                didFireAction(action, params);
            }
            performPostActionForCell(cell, params);
            performPostScriptForCell(cell, params);
        }
    }

    /**
     * Unlike the selection lookup, there is no generic unit key ("action") here. The order is unit
     * "action-when-long-pressed", then the template-specific property, then the plain property.
     */
    protected  String getActionWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        String action = NSDictionary.getStringForKey(displayUnit.getDataDict(), "action-when-long-pressed", "");
        if (action.length() == 0) {
            String indent = getTemplateForDisplayUnit(displayUnit);
            if (indent.length() > 0)
                action = valueForProperty(String.format("action-when-long-pressed@%s", indent));
            if (action.length() == 0)
                action = valueForProperty("action-when-long-pressed");
        }
        return action;
    }

    protected HashMap<String, Object> getParamsWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> params = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "params-when-long-pressed");
        if (params.size() == 0) {
            String indent = getTemplateForDisplayUnit(displayUnit);
            if (indent.length() > 0)
                params = paramsForProperty(String.format("params-when-long-pressed@%s", indent));
            if (params.size() == 0)
                params = paramsForProperty("params-when-long-pressed");
        }
        return params;
    }

    protected void performScriptWhenLongPressedForCell(ShowcaseViewCell cell) {
        String script = getScriptWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
        if (script.length() > 0) {
            String form = getFormWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
            if (form.length() > 0) {
                if (! validateFormDataForIdentifier(form))
                    return;
            }
            HashMap<String, Object> formData = getFormDataForIdentifier(form);
            performScriptForDisplayUnit(script, cell.getDisplayUnit(), formData);
        }
    }

    protected String getScriptWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        String script = NSDictionary.getStringForKey(displayUnit.getDataDict(), "script-when-long-pressed", "");
        if (script.length() == 0) {
            String indent = getTemplateForDisplayUnit(displayUnit);
            if (indent.length() > 0)
                script = valueForProperty(String.format("script-when-long-pressed@%s", indent));
            if (script.length() == 0)
                script = valueForProperty("script-when-long-pressed");
        }
        return script;
    }

    protected String getFormWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        String form = NSDictionary.getStringForKey(displayUnit.getDataDict(), "form-when-long-pressed", "");
        if (form.length() == 0) {
            String indent = getTemplateForDisplayUnit(displayUnit);
            if (indent.length() > 0)
                form = valueForProperty(String.format("form-when-long-pressed@%s", indent));
            if (form.length() == 0)
                form = valueForProperty("form-when-long-pressed");
        }
        return form;
    }

    protected void sendAnalyticsEventWhenLongPressedForCell(ShowcaseViewCell cell) {
        HashMap<String, Object> event = getAnalyticsEventWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
        if (event != null && event.size() > 0) {
            mMainAnalytics.sendEventForCategory(
                    NSDictionary.getStringForKey(event, "category"),
                    NSDictionary.getStringForKey(event, "action"),
                    NSDictionary.getStringForKey(event, "label"),
                    NSDictionary.getNumberForKey(event, "value")
            );
        }
    }

    protected HashMap<String, Object> getAnalyticsEventWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> event = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "analytics-event-when-long-pressed");
        if (event.size() == 0) {
            String indent = getTemplateForDisplayUnit(displayUnit);
            // This is the only lookup here that also checks the template name for null.
            if (indent != null && indent.length() > 0)
                event = paramsForProperty(String.format("analytics-event-when-long-pressed@%s", indent));
            if (event.size() == 0)
                event = paramsForProperty("analytics-event-when-long-pressed");
        }
        return event;
    }

    /**
     * Does nothing when "action-when-reloading" is unset. The page is sent 1-based, so current
     * page 0 is reported as "1". The action always goes to the delegate and is never performed
     * locally.
     */
    public void performActionWhenReloading() {
        String action = valueForProperty("action-when-reloading", null);
        if (action != null) {
            HashMap<String, Object> params = paramsForProperty("params-when-reloading");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            actionParams.setValueForProperty("page", NSString.getStringWithInteger(mImpl.getCurrentPage() + 1));
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

}
