/*
 * Extends an RSS media view so that channel and item display units also carry podcast metadata.
 * Each builder takes the unit its parent produces, checks a fixed set of "itunes:"-prefixed
 * entries in the parsed dictionary, and copies any non-null values into one extras map under
 * dotted keys. getNamespaces adds the "itunes" prefix that those key lookups depend on.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class PodcastMediaView extends RssMediaView {

    public PodcastMediaView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected DisplayUnit getDisplayUnitForChannel(HashMap<String, Object> channelDict) {
        // The parent builds the base channel unit first. Everything found below is added on top of
        // it through a single appendDataDict call.
        DisplayUnit displayUnit = super.getDisplayUnitForChannel(channelDict);
        HashMap<String, Object> additionalDataDict = new HashMap<String, Object>();
        String stringValue;

        if (NSDictionary.getArrayForKey(channelDict, "itunes:subtitle") != null) {
            // Reads the "__text__" entry of only the first element in the array. When the array is
            // absent or the text is null, the "itunes.subtitle" key is simply not added.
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
            // Category follows the same rule. For a channel whose first category element has no
            // text, "itunes.category" is missing from the extras.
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
            // The owner element holds its own nested arrays. Name and email are checked separately
            // inside it, so a feed that has an owner name but no email stores only
            // "itunes.owner.name".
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
            // The image address is an attribute rather than text. It is taken from "href" inside
            // "__attrs__", parsed as a URL, and stored as a string; if either step yields null,
            // nothing is stored.
            HashMap<String, Object> attrsDict = NSDictionary.getDictionaryForKey(itunesImg, "__attrs__");
            Uri uri = (attrsDict != null ? NSDictionary.getURLForKey(attrsDict, "href") : null);
            if (uri != null) {
                additionalDataDict.put("itunes.image", uri.toString());
            }
        }

        // One append per channel. With no itunes entries found, the map passed is empty.
        displayUnit.appendDataDict(additionalDataDict);
        return displayUnit;
    }

    @Override
    protected DisplayUnit getDisplayUnitForItem(HashMap<String, Object> itemDict) {
        // Item units receive subtitle, summary and duration, read the same way as the channel
        // fields. Category, author, owner and image are not looked up for items.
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
                // The duration is stored exactly as its text appears, with no conversion to a
                // number here.
                additionalDataDict.put("itunes.duration", stringValue);
            }
        }

        displayUnit.appendDataDict(additionalDataDict);
        return displayUnit;
    }

    @Override
    protected HashMap<String, String> getNamespaces() {
        // If the parent returns no map, a new one is created so that the itunes mapping can still
        // be added.
        HashMap<String, String> namespaces = super.getNamespaces();
        if (namespaces == null) {
            namespaces = new HashMap<String, String>();
        }
        // Registers the "itunes" prefix for the podcast namespace URI, matching the "itunes:..."
        // keys read in both builders above.
        namespaces.put("http://www.itunes.com/dtds/podcast-1.0.dtd", "itunes");
        return namespaces;
    }

}
