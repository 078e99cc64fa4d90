/*
 * Extends an RSS jukebox view so that podcast feeds produce richer display units and playable
 * tracks. The channel and item builders each start from the unit the parent builds. They read the
 * first element of selected "itunes:"-prefixed entries and append any strings they find under
 * dotted keys such as "itunes.duration". getNamespaces registers the prefix those lookups rely on.
 * getAudioTrackAtIndex later turns an item's unit, including its duration entry, into a track, and
 * loadMoreCells uses it to pick the first loaded item as the default track.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAudioTrack;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class PodcastJukeboxView extends RssJukeboxView {

    public PodcastJukeboxView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void loadMoreCells() {
        // The parent's loading runs before any default track is chosen, so the checks below see
        // the item list as the parent left it.
        super.loadMoreCells();

        if (this.isPrepareWhenLoaded()) {
            // The size guard keeps getAudioTrackAtIndex(0) from being asked for an item that does
            // not exist. With an empty list, both the default track and the controls stay as they
            // were.
            if (mItems.size() > 0) {
                mDefaultTrack = this.getAudioTrackAtIndex(0);
                // The controls are refreshed only after mDefaultTrack has changed, so they show
                // the newly chosen track.
                this.updateControls();
            }
        }
    }

    @Override
    protected DisplayUnit getDisplayUnitForChannel(HashMap<String, Object> channelDict) {
        // Starts from the unit the parent builds for the channel, then gathers the optional extras
        // in a separate map that is appended at the end.
        DisplayUnit displayUnit = super.getDisplayUnitForChannel(channelDict);
        HashMap<String, Object> additionalDataDict = new HashMap<String, Object>();
        String stringValue;

        if (NSDictionary.getArrayForKey(channelDict, "itunes:subtitle") != null) {
            // Only the first element of the array is read, and its "__text__" entry supplies the
            // value. A missing array or null text leaves "itunes.subtitle" out of the extras
            // rather than storing null.
            stringValue = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(channelDict, "itunes:subtitle").get(0), "__text__");
            if (stringValue != null) {
                additionalDataDict.put("itunes.subtitle", stringValue);
            }
        }
        if (NSDictionary.getArrayForKey(channelDict, "itunes:summary") != null) {
            stringValue = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(channelDict, "itunes:summary").get(0), "__text__");
            if (stringValue != null) {
                additionalDataDict.put("itunes.summary", stringValue);
            }
        }
        if (NSDictionary.getArrayForKey(channelDict, "itunes:category") != null) {
            stringValue = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(channelDict, "itunes:category").get(0), "__text__");
            if (stringValue != null) {
                additionalDataDict.put("itunes.category", stringValue);
            }
        }
        if (NSDictionary.getArrayForKey(channelDict, "itunes:author") != null) {
            stringValue = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(channelDict, "itunes:author").get(0), "__text__");
            if (stringValue != null) {
                additionalDataDict.put("itunes.author", stringValue);
            }
        }
        if (NSDictionary.getArrayForKey(channelDict, "itunes:owner") != null) {
            // The owner is a nested element. Its name and email are looked up inside the first
            // owner entry and stored as "itunes.owner.name" and "itunes.owner.email", each only
            // when present.
            HashMap<String, Object> owner = (HashMap<String, Object>) NSDictionary.getArrayForKey(channelDict, "itunes:owner").get(0);
            if (NSDictionary.getArrayForKey(owner, "itunes:name") != null) {
                stringValue = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(owner, "itunes:name").get(0), "__text__");
                if (stringValue != null) {
                    additionalDataDict.put("itunes.owner.name", stringValue);
                }
            }
            if (NSDictionary.getArrayForKey(owner, "itunes:email") != null) {
                stringValue = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(owner, "itunes:email").get(0), "__text__");
                if (stringValue != null) {
                    additionalDataDict.put("itunes.owner.email", stringValue);
                }
            }
        }
        if (NSDictionary.getArrayForKey(channelDict, "itunes:image") != null) {
            HashMap<String, Object> itunesImg = (HashMap<String, Object>) NSDictionary.getArrayForKey(channelDict, "itunes:image").get(0);
            // Unlike the text entries, the image value comes from the "href" entry of the
            // element's "__attrs__" map, read as a URL and stored as its string form. If there is
            // no attrs map or no URL, no "itunes.image" key is added.
            HashMap<String, Object> attrsDict = NSDictionary.getDictionaryForKey(itunesImg, "__attrs__");
            Uri uri = (attrsDict != null ? NSDictionary.getURLForKey(attrsDict, "href") : null);
            if (uri != null) {
                additionalDataDict.put("itunes.image", uri.toString());
            }
        }

        // The extras are appended once, after all lookups. A channel with no itunes entries
        // therefore appends an empty map.
        displayUnit.appendDataDict(additionalDataDict);
        return displayUnit;
    }

    @Override
    protected DisplayUnit getDisplayUnitForItem(HashMap<String, Object> itemDict) {
        // Items get a smaller set of extras: subtitle, summary and duration. Each is read the same
        // first-element way as for the channel.
        DisplayUnit displayUnit = super.getDisplayUnitForItem(itemDict);
        HashMap<String, Object> additionalDataDict = new HashMap<String, Object>();
        String stringValue;

        if (NSDictionary.getArrayForKey(itemDict, "itunes:subtitle") != null) {
            stringValue = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(itemDict, "itunes:subtitle").get(0), "__text__");
            if (stringValue != null) {
                additionalDataDict.put("itunes.subtitle", stringValue);
            }
        }
        if (NSDictionary.getArrayForKey(itemDict, "itunes:summary") != null) {
            stringValue = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(itemDict, "itunes:summary").get(0), "__text__");
            if (stringValue != null) {
                additionalDataDict.put("itunes.summary", stringValue);
            }
        }
        if (NSDictionary.getArrayForKey(itemDict, "itunes:duration") != null) {
            stringValue = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(itemDict, "itunes:duration").get(0), "__text__");
            if (stringValue != null) {
                // The duration is kept as raw text. getAudioTrackAtIndex later reads this key
                // through getTimeIntervalForDisplayUnit to set the track's end time.
                additionalDataDict.put("itunes.duration", stringValue);
            }
        }

        displayUnit.appendDataDict(additionalDataDict);
        return displayUnit;
    }

    @Override
    protected HashMap<String, String> getNamespaces() {
        // The parent's map is reused when there is one, and a fresh map is created when it is
        // null, so the itunes entry is added either way.
        HashMap<String, String> namespaces = super.getNamespaces();
        if (namespaces == null) {
            namespaces = new HashMap<String, String>();
        }
        // Maps the podcast namespace URI to the "itunes" prefix that every "itunes:..." key lookup
        // in this class uses.
        namespaces.put("http://www.itunes.com/dtds/podcast-1.0.dtd", "itunes");
        return namespaces;
    }

    /**
     * Builds a new track for the item at index. The title comes from that item's display unit,
     * while artist, album title and album image come from this view's own getters, so every track
     * shares those values.
     */
    @Override
    protected BKAudioTrack getAudioTrackAtIndex(int index) {
        DisplayUnit displayUnit = this.getDisplayUnitAtIndex(index);
        BKAudioTrack audioTrack = new BKAudioTrack();
        audioTrack.setTitle(NSDictionary.getStringForKey(displayUnit.getDataDict(), "title"));
        audioTrack.setArtist(this.getArtist());
        audioTrack.setAlbumTitle(this.getTitle());
        audioTrack.setAlbumImage(this.getImage());
        audioTrack.setURL(this.getURLForDisplayUnit(displayUnit));
        // Playback starts at zero and ends at the interval derived from the item's
        // "itunes.duration" entry. That entry exists only when the item carried a duration with
        // text.
        audioTrack.setBeginTime(0L);
        audioTrack.setEndTime(this.getTimeIntervalForDisplayUnit(displayUnit, "itunes.duration"));
        return audioTrack;
    }
}
