/*
 * Treats each display unit of a showcase as an episode of a reading series. A unit's data
 * dictionary ("title", "author", "item", "episode", "preview") becomes a ReadingTrack when asked
 * for. Before opening or previewing, the view takes over the shared ReadingSeries by giving it its
 * own identifier, data source and delegate, then sets the current index and fires the action. The
 * series calls back to count and fetch tracks, to ask whether to prompt, and to get the action and
 * params for an opened track. Opened tracks are recorded in a history list keyed by the same
 * identifier, and units in that history count as focused cells.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.ReadingTrack;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class EpisodeObjectView extends ShowcaseObjectView
    implements ReadingSeries.DataSource, ReadingSeries.Delegate {

    public EpisodeObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * The history list is keyed by the reading-series identifier, which is built from getName()
     * and getCategory(). It is loaded after the superclass has taken the new object.
     */
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);

        String id = getIdentifierForReadingSeries();
        mHistoryList = getCatalog().getHistory().getShowcaseHistoryForIdentifier(id);
    }

    public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit) {
        // A unit in the recent history is focused whatever the superclass would decide, so the
        // last opened episode can count as the focused cell.
        if (mHistoryList.isRecentItem(displayUnit.getIdentifier())) {
            return true;
        }
        return super.isFocusedCellForDisplayUnit(cell, displayUnit);
    }

    /**
     * Acts on the whole view rather than a tapped cell. It takes the focused unit, or the first
     * unit when none is focused. It returns without firing when there are no units or no track can
     * be built.
     */
    public void performAction(String action, PapyrusActionParams params) {
        if (action.equals("open")) {
            int index = getIndexOfNextReadingTrack();
            if (index == BaseKit.NotFound)
                return;

            ReadingTrack track = getReadingTrackAtIndex(index);
            if (track == null) return;

            // The series is shared. It is reconfigured when its identifier names another view or
            // when another object is its delegate.
            if (!isOwnerForReadingSeries() || getReadingSeries().getDelegate() != this)
                configureReadingSeries();

            // The fired params carry the stored item's identifier and the episode name. A missing
            // episode is sent as an empty string, so the key is always set.
            params.setValueForProperty("item", track.getItem().getIdentifier());
            params.setValueForProperty("episode", track.getEpisode() != null ? track.getEpisode() : "");

            // The current index is set before firing, so the series points at the same track that
            // the params name when the action goes out.
            getReadingSeries().setCurrentIndex(index);
            didFireAction(action, params);
        }
        else if (action.equals("preview")) {
            int index = getIndexOfNextReadingTrack();
            if (index == BaseKit.NotFound)
                return;

            ReadingTrack track = getReadingTrackAtIndex(index);
            if (track == null) return;

            if (!isOwnerForReadingSeries() || getReadingSeries().getDelegate() != this)
                configureReadingSeries();

            // A track not flagged as preview is opened in full. For example, "preview" on a unit
            // whose data has no "preview" key (default false) fires "open".
            if (!track.isPreview())
                action = "open";

            params.setValueForProperty("item", track.getItem().getIdentifier());
            params.setValueForProperty("episode", track.getEpisode() != null ? track.getEpisode() : "");

            getReadingSeries().setCurrentIndex(index);
            didFireAction(action, params);
        }
        else {
            super.performAction(action, params);
        }
    }

    /**
     * Works like performAction but uses the tapped cell's index directly. Params are passed on as
     * given, without "item" or "episode" added.
     */
    public void performActionForCell(String action, ShowcaseViewCell cell, PapyrusActionParams params) {
        if (action.equals("open")) {
            if (!isOwnerForReadingSeries() || getReadingSeries().getDelegate() != this)
                configureReadingSeries();

            getReadingSeries().setCurrentIndex(cell.getIndex());
            didFireAction(action, params);
        }
        else if (action.equals("preview")) {
            ReadingTrack track = getReadingTrackAtIndex(cell.getIndex());

            if (!isOwnerForReadingSeries() || getReadingSeries().getDelegate() != this)
                configureReadingSeries();

            if (!track.isPreview())
                action = "open";

            getReadingSeries().setCurrentIndex(cell.getIndex());
            didFireAction(action, params);
        }
        else {
            super.performActionForCell(action, cell, params);
        }
    }

    // Reading Series

    public void configureReadingSeries() {
        // The data source is cleared first only when the series has a current index. After that,
        // the identifier, data source and delegate all point at this view, which makes
        // isOwnerForReadingSeries return true.
        if (getReadingSeries().getCurrentIndex() != BaseKit.NotFound)
            getReadingSeries().setDataSource(null);

        getReadingSeries().setIdentifier(getIdentifierForReadingSeries());
        getReadingSeries().setDataSource(this);
        getReadingSeries().setDelegate(this);
    }

    public boolean isOwnerForReadingSeries() {
        // Ownership is decided by identifier alone. A null series identifier means no view owns
        // it.
        String id = getIdentifierForReadingSeries();
        return (getReadingSeries().getIdentifier() != null &&
                getReadingSeries().getIdentifier().equals(id));
    }

    public String getIdentifierForReadingSeries() {
        // Builds "name:categoryIdentifier". For example, name "weekly" with category identifier
        // "12" gives "weekly:12". With no category the result is "weekly", and with no name it is
        // empty whatever the category.
        StringBuilder sb = new StringBuilder();
        if (getName() != null) {
            sb.append(getName());
            if (getCategory() != null) {
                sb.append(":");
                sb.append(getCategory().getIdentifier());
            }
        }
        return sb.toString();
    }

    public int getIndexOfNextReadingTrack() {
        // Prefers the focused cell, then index 0 when any unit exists, and otherwise returns
        // BaseKit.NotFound.
        int index = getIndexOfFocusedCell();
        if (index != BaseKit.NotFound)
            return index;
        else if (getNumberOfDisplayUnits() > 0)
            return 0;
        else
            return BaseKit.NotFound;
    }

    public ReadingTrack getReadingTrackAtIndex(int index) {
        // A new track is built on every call. The "item" string is resolved through
        // getBooksStorage(), and "preview" defaults to false when absent.
        DisplayUnit du = getDisplayUnitAtIndex(index);
        ReadingTrack track = new ReadingTrack();
        track.setTitle(NSDictionary.getStringForKey(du.getDataDict(), "title"));
        track.setAuthor(NSDictionary.getStringForKey(du.getDataDict(), "author"));
        track.setItem(getBooksStorage().getItemForIdentifier(NSDictionary.getStringForKey(du.getDataDict(), "item")));
        track.setEpisode(NSDictionary.getStringForKey(du.getDataDict(), "episode"));
        track.setPreview(NSDictionary.getBoolForKey(du.getDataDict(), "preview", false));
        return track;
    }

    protected String getActionWhenOpenForDisplayUnit(DisplayUnit displayUnit) {
        // Resolution order: the unit's own "action", then "action-when-open@<template>" when the
        // unit has a template, then "action-when-open". For example, template "comic" with no unit
        // action reads "action-when-open@comic" first. An empty value at each stage moves on to
        // the next.
        String action = NSDictionary.getStringForKey(displayUnit.getDataDict(), "action", "");

        if (action.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template.length() > 0) {
                action = valueForProperty(String.format("action-when-open@%s", template));
            }
            if (action.length() == 0) {
                action = valueForProperty("action-when-open");
            }
        }

        return action;
    }

    protected HashMap<String, Object> getParamsWhenOpenForDisplayUnit(DisplayUnit displayUnit) {
        // Uses the same fallback order as the action: the unit's "params" string parsed by
        // NSString.params, then "params-when-open@<template>", then "params-when-open". A null or
        // empty map at a stage moves on, so the final result can still be null or empty.
        String str = NSDictionary.getStringForKey(displayUnit.getDataDict(), "params", "");

        HashMap<String, Object> params = null;

        if (str.length() > 0)
            params = NSString.params(str);

        if (params == null || params.size() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template.length() > 0) {
                params = paramsForProperty(String.format("params-when-open@%s", template));
            }
            if (params == null || params.size() == 0) {
                params = paramsForProperty("params-when-open");
            }
        }

        return params;
    }

    /* Data source and delegate of ReadingSeries */

    public int getNumberOfTracksInReadingSeries(ReadingSeries readingSeries) {
        // The series has one track per display unit with the same indexes, so a series index and a
        // cell index name the same unit.
        return getNumberOfDisplayUnits();
    }

    @Override
    public ReadingTrack readingSeriesGetTrackAtIndex(ReadingSeries readingSeries, int index) {
        return getReadingTrackAtIndex(index);
    }

    public void readingSeriesDidOpenTrackAtIndex(ReadingSeries readingSeries, int index) {
        // The series calls this after a track opens. The unit's identifier is recorded and saved
        // with synchronize, then updateStatus refreshes the view.
        DisplayUnit displayUnit = getDisplayUnitAtIndex(index);

        // 履歴に保存
        mHistoryList.recordItem(displayUnit.getIdentifier());
        mHistoryList.synchronize();

        updateStatus();
    }

    public boolean readingSeriesShouldPromptOpenTrackAtIndex(ReadingSeries readingSeries, int index) {
        // Returns the "prompts-when-open" property, which is true when unset.
        if (!boolValueForProperty("prompts-when-open", true))
            return false;
        return true;
    }

    public HashMap<String, Object> readingSeriesGetDataDictForActionWhenOpenTrackAtIndex(ReadingSeries readingSeries, int index) {
        DisplayUnit displayUnit = getDisplayUnitAtIndex(index);

        String action = getActionWhenOpenForDisplayUnit(displayUnit);
        HashMap<String, Object> params = getParamsWhenOpenForDisplayUnit(displayUnit);

        // The action is put into a new map built from the params. It overrides any "action" key in
        // them and is left out when empty.
        HashMap<String, Object> dict = new HashMap<>(params);

        if (action.length() > 0)
            dict.put("action", action);

        return dict;
    }
}
