/*
 * Extends an RSS object view so that its channel and item display units pick up podcast metadata.
 * Both builders call the parent first, then search the parsed dictionary for fixed "itunes:"
 * entries. They keep only the non-null values, under dotted keys, in an extras map appended to the
 * unit. getNamespaces supplies the "itunes" prefix mapping the lookups use.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class PodcastObjectView extends RssObjectView {

    public PodcastObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected DisplayUnit getDisplayUnitForChannel(HashMap<String, Object> channelDict) {
        // The base channel unit comes from the parent. The extras map collects the additions and
        // is appended once at the end.
        DisplayUnit displayUnit = super.getDisplayUnitForChannel(channelDict);
        HashMap<String, Object> additionalDataDict = new HashMap<String, Object>();
        String stringValue;

        if (NSDictionary.getArrayForKey(channelDict, "itunes:subtitle") != null) {
            // Only the first element of the array counts, and its "__text__" entry is the value.
            // An absent array or null text skips "itunes.subtitle" instead of storing null.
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
            // Author uses the same first-element text rule. A channel without it ends up with no
            // "itunes.author" key.
            stringValue = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(channelDict, "itunes:author").get(0), "__text__");
            if (stringValue != null) {
                additionalDataDict.put("itunes.author", stringValue);
            }
        }
        if (NSDictionary.getArrayForKey(channelDict, "itunes:owner") != null) {
            // The owner entry is itself a map with nested arrays. Name and email are each stored
            // only when their own array and text are present, so either may appear without the
            // other.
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
            // The image value comes from the "href" attribute under "__attrs__", read as a URL and
            // kept as a string. A missing attrs map or a null URL leaves "itunes.image" unset.
            HashMap<String, Object> attrsDict = NSDictionary.getDictionaryForKey(itunesImg, "__attrs__");
            Uri uri = (attrsDict != null ? NSDictionary.getURLForKey(attrsDict, "href") : null);
            if (uri != null) {
                additionalDataDict.put("itunes.image", uri.toString());
            }
        }

        // The extras are appended after every lookup has run. A channel with none of these entries
        // appends an empty map.
        displayUnit.appendDataDict(additionalDataDict);
        return displayUnit;
    }

    @Override
    protected DisplayUnit getDisplayUnitForItem(HashMap<String, Object> itemDict) {
        // Items carry only subtitle, summary and duration, each read from the first element's
        // "__text__" entry.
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
                // The duration is copied as raw text, and any parsing is left to whatever reads
                // "itunes.duration" from the unit.
                additionalDataDict.put("itunes.duration", stringValue);
            }
        }

        displayUnit.appendDataDict(additionalDataDict);
        return displayUnit;
    }

    @Override
    protected HashMap<String, String> getNamespaces() {
        // Falls back to a new map when the parent returns null, so the prefix entry below is
        // always added.
        HashMap<String, String> namespaces = super.getNamespaces();
        if (namespaces == null) {
            namespaces = new HashMap<String, String>();
        }
        // Associates the podcast namespace URI with the "itunes" prefix used in every "itunes:..."
        // key lookup of this class.
        namespaces.put("http://www.itunes.com/dtds/podcast-1.0.dtd", "itunes");
        return namespaces;
    }

}
