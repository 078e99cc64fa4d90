/*
 * Shows an RSS feed as a jukebox of display units. updateDisplayUnitsForRange has the shared RSS
 * loader fetch and parse the feed at getDataURL(). It takes the first channel of the parsed "rss"
 * dictionary, uses it to refresh the subviews, and stores that channel's item list in mItems. The
 * count, index and range methods then read mItems and turn each item dictionary into a DisplayUnit
 * through getDisplayUnitForItem. Units are keyed by an MD5 identifier and cached, so converting
 * the same item again returns the cached unit. In the parsed tree each child element is a list of
 * dictionaries, with text under "__text__" and attributes under "__attrs__".
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BKRssLoader;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDate;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

@SuppressWarnings("unchecked")
public class RssJukeboxView extends JukeboxObjectView {

	public RssJukeboxView(Context context, Rect frame) {
		super(context, frame);
	}

	@Override
	public void initAttributes() {
		super.initAttributes();
		// mItems starts empty, so getNumberOfDisplayUnits returns 0 until a feed with items has
		// loaded.
		mItems = new ArrayList<>();
	}

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
    }
    
	@Override
	protected void updateDisplayUnitsForRange(NSRange range, final RunBlock handler) {
        // The range is not used: the whole feed is requested on every call, and mReloadingData and
        // the namespaces from getNamespaces are passed to the loader unchanged.
        BKRssLoader.getSharedLoader().loadRssAtURL(getDataURL(), getNamespaces(), mReloadingData, new RunBlock() {
			@Override
			public void run(Object results) {
				// Parse the results of downloading the RSS data.
				HashMap<String, Object> response = (HashMap<String, Object>) results;
				if(response != null) {
					HashMap<String, Object> rss = NSDictionary.getDictionaryForKey(response, "rss");
					// A response without an "rss" dictionary or without a "channel" array leaves
					// both channels and items null, so neither mItems nor the subviews change.
					ArrayList<Object> channels = (rss != null) ? NSDictionary.getArrayForKey(rss, "channel") : null;
					ArrayList<Object> items = null;
					if(channels != null && channels.size() > 0) {
						// Only the first channel is used; any further channels in the feed are
						// ignored.
						final HashMap<String, Object> channel = NSArray.getDictionaryAtIndex(channels, 0);
						items = (channel != null) ? NSDictionary.getArrayForKey(channel, "item") : null;
						BaseKit.performBlockOnMainThread(new Runnable() {
							public void run() {
								// Update the sub-views with a channel dictionary.
								if(channel != null && !destroyed()) {
									updateSubviewsWithChannel(channel);
								}
							}
						});
					}
					// A missing or empty item list keeps the previous contents of mItems, so an
					// empty response does not clear what is already shown.
					if(items != null && items.size() > 0) {
						final ArrayList<Object> newItems = items;
						BaseKit.performBlockOnMainThread(new Runnable() {
							public void run() {
								// mItems is changed only inside this main-thread block, the thread
								// on which the count and index methods read it.
								NSArray.setArray(mItems, newItems);
							}
						});
					}
				}

				// This runs even when response is null, so the caller is notified on a failed load
				// as well as on a successful one.
				BaseKit.performBlockOnMainThread(new Runnable() {
					public void run() {
                        // Notify the caller on the main thread.
						handler.run(null);
					}
				});

				// All items of the feed are loaded at once, so there is no
				// further page to request.
				mNoMoreCell = true;
			}
		});
	}

	@Override
	protected int getNumberOfDisplayUnits() {
		return mItems.size();
	}

	@Override
	protected DisplayUnit getDisplayUnitAtIndex(int index) {
		// Get the item dictionary.
		HashMap<String, Object> item = NSArray.getDictionaryAtIndex(mItems, index);
		// Convert the item dictionary to a display unit.
		return getDisplayUnitForItem(item);
	}

	/**
	 * Each index in the range is converted in order, so the returned list lines up with the range:
	 * index range.location maps to element 0.
	 */
	@Override
	protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
		// Get the corresponding indexes.
		IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
		// Setup.
		final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
		// Enumerate the dictionaries at the corresponding indexes.
		indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
			@Override
			public void run(int index, BooleanPtr stop) {
				// Get the item dictionary.
				HashMap<String, Object> item = NSArray.getDictionaryAtIndex(mItems, index);
				// Convert the item dictionary to a display unit.
				displayUnits.add(getDisplayUnitForItem(item));
			}
		});
		return displayUnits;
	}

	@Override
	protected void updateSubviewWithDisplayUnit(ShowcaseBaseView subview, DisplayUnit displayUnit) {
		// When the subview already shows a unit, the new unit's data dictionary is prepended into
		// that existing unit instead of replacing it, so the subview keeps one merged unit.
		DisplayUnit mergedUnit = subview.getDisplayUnit();
		if(mergedUnit != null) {
			// Merge the given display unit with the previous.
			mergedUnit.prependDataDict(displayUnit.getDataDict());
		}
		else {
			// Use only the given display unit.
			mergedUnit = displayUnit;
		}
		// Prepare the subview for reuse.
		subview.didDisappear();
		// Set the display unit on the subview.
		subview.setDisplayUnit(mergedUnit, subview.getCatalog());
		// Mark the subview as appearing.
		subview.didAppear();
	}

	/**
	 * Converts the channel to a unit and hands it to updateSubviewsWithDisplayUnit, which applies
	 * it to the subviews.
	 */
	protected void updateSubviewsWithChannel(HashMap<String, Object> channel) {
		// Convert the channel dictionary to a display unit.
		DisplayUnit displayUnit = getDisplayUnitForChannel(channel);
		// If we got a display unit.
		if(displayUnit != null) {
			// Update all our subviews with the display unit.
			updateSubviewsWithDisplayUnit(displayUnit);
		}

		// Runs even when no channel unit was produced, so the controls are configured after every
		// channel update.
		configureControls();
	}

	protected DisplayUnit getDisplayUnitForChannel(HashMap<String, Object> channel) {
		HashMap<String, Object> vars = new HashMap<String, Object>();

		// First check the cache for a display unit for the channel.
		String identifier = getIdentifierForChannel(channel);
		DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
		if(displayUnit != null) {
			// Return.
			return displayUnit;
		}

		// The identifier is stored in vars as well, so templates can read it as "id".
		vars.put("id", identifier);

        ArrayList<Object> items;
        HashMap<String, Object> item;
        String value;

		// Extract fields from the channel dictionary.
		items = NSDictionary.getArrayForKey(channel, "title");
		if(items != null) {
			// Only the first element is read, so a channel with several title elements shows the
			// first one.
			item = (HashMap<String, Object>) items.get(0);
			value = NSDictionary.getStringForKey(item, "__text__");
			if(value != null) {
				vars.put("title", value);
			}
		}
		items = NSDictionary.getArrayForKey(channel, "link");
		if(items != null) {
			item = (HashMap<String, Object>) items.get(0);
			value = NSDictionary.getStringForKey(item, "__text__");
			if(value != null) {
				vars.put("link", value);
			}
		}
		items = NSDictionary.getArrayForKey(channel, "description");
		if(items != null) {
			item = (HashMap<String, Object>) items.get(0);
			value = NSDictionary.getStringForKey(item, "__text__");
			if(value != null) {
				vars.put("description", value);
			}
		}
		items = NSDictionary.getArrayForKey(channel, "copyright");
		if(items != null) {
			item = (HashMap<String, Object>) items.get(0);
			value = NSDictionary.getStringForKey(item, "__text__");
			if(value != null) {
				vars.put("copyright", value);
			}
		}
		items = NSDictionary.getArrayForKey(channel, "pubDate");
		if(items != null) {
			item = (HashMap<String, Object>) items.get(0);
			value = NSDictionary.getStringForKey(item, "__text__");
			if(value != null) {
				vars.put("published-at", value);
			}
		}

		items = NSDictionary.getArrayForKey(channel, "image");
		if(items != null)  {
			// items is reused for the image's children from here on, while item holds the image
			// dictionary. For example, <image><url>x</url></image> yields "image.url" = x.
			item = (HashMap<String, Object>) items.get(0);

			items = NSDictionary.getArrayForKey(item, "url");
			if(items != null) {
				value = NSDictionary.getStringForKey((HashMap<String, Object>) items.get(0), "__text__");
				if(value != null) {
					vars.put("image.url", value);
				}
			}
			items = NSDictionary.getArrayForKey(item, "title");
			if(items != null) {
				value = NSDictionary.getStringForKey((HashMap<String, Object>) items.get(0), "__text__");
				if(value != null) {
					vars.put("image.title", value);
				}
			}
			items = NSDictionary.getArrayForKey(item, "link");
			if(items != null) {
				value = NSDictionary.getStringForKey((HashMap<String, Object>) items.get(0), "__text__");
				if(value != null) {
					vars.put("image.link", value);
				}
			}
		}

		// Construct the display unit from the extracted fields.
		displayUnit = new DisplayUnit(identifier, "showcase", "rss", vars);

		// Cache the display unit.
		cacheDisplayUnit(displayUnit);

		// Return the display unit.
		return displayUnit;
	}

	/**
	 * Builds item fields the same way as the channel. If the item is already cached under its
	 * identifier, that unit is returned and nothing is parsed.
	 */
	protected DisplayUnit getDisplayUnitForItem(HashMap<String, Object> item){
		HashMap<String, Object> vars = new HashMap<String, Object>();
        ArrayList<Object> array;
        HashMap<String, Object> dict;
        String string;
        HashMap<String, Object> map;
        String url;
        Uri uri;
        ArrayList<String> values;
        String identifier;
        DisplayUnit displayUnit;

		// First check the cache for a display unit for the item.
		identifier = getIdentifierForItem(item);
		displayUnit = getCachedDisplayUnitForIdentifier(identifier);
		if(displayUnit != null) {
			// Return.
			return displayUnit;
		}

		// Extract fields from the item dictionary.
		vars.put("id", identifier);

		array = NSDictionary.getArrayForKey(item, "title");
		if(array != null) {
			dict = (HashMap<String, Object>) array.get(0);
			string = NSDictionary.getStringForKey(dict, "__text__");
			if(string != null) {
				vars.put("title", string);
			}
		}
		array = NSDictionary.getArrayForKey(item, "description");
		if(array != null) {
			dict = (HashMap<String, Object>) array.get(0);
			string = NSDictionary.getStringForKey(dict, "__text__");
			if(string != null) {
				vars.put("description", string);
			}
		}
		array = NSDictionary.getArrayForKey(item, "author");
		if(array != null) {
			dict = (HashMap<String, Object>) array.get(0);
			string = NSDictionary.getStringForKey(dict, "__text__");
			if(string != null) {
				vars.put("author", string);
			}
		}
		array = NSDictionary.getArrayForKey(item, "category");
		if(array != null) {
			dict = (HashMap<String, Object>) array.get(0);
			string = NSDictionary.getStringForKey(dict, "__text__");
			if(string != null) {
				vars.put("category", string);
			}
		}
		array = NSDictionary.getArrayForKey(item, "link");
		if(array != null) {
			dict = (HashMap<String, Object>) array.get(0);
			string = NSDictionary.getStringForKey(dict, "__text__");
			if(string != null) {
				vars.put("link", string);
			}
		}
		array = NSDictionary.getArrayForKey(item, "comments");
		if(array != null) {
			dict = (HashMap<String, Object>) array.get(0);
			string = NSDictionary.getStringForKey(dict, "__text__");
			if(string != null) {
				vars.put("comments", string);
			}
		}
		array = NSDictionary.getArrayForKey(item, "enclosure");
		if(array != null) {
			dict = (HashMap<String, Object>) array.get(0);
			map = NSDictionary.getDictionaryForKey(dict, "__attrs__");
			if(map != null) {
				// The MIME type is split on "/": "audio/mpeg" gives ["audio","mpeg"], which sets
				// template and media.type to "audio" and media.subtype to "mpeg". A type that does
				// not split into exactly two parts sets none of the three.
				values = NSString.getComponentsSeparatedByString(NSDictionary.getStringForKey(map, "type"), "/");
				if(values.size() == 2) {
					vars.put("template", values.get(0));
					vars.put("media.type", values.get(0));
					vars.put("media.subtype", values.get(1));
				}
				// The enclosure's url attribute provides both the absolute "url" value and a
				// derived "filename".
				uri = NSDictionary.getURLForKey(map, "url");
				if(uri != null) {
					vars.put("url", NSURL.getAbsoluteString(uri));
					vars.put("filename", getFilenameForURL(uri));
				}
				// Merge enclosure attributes.
				NSDictionary.addEntriesFromDictionary(vars, map, "enclosure.");
			}
		}
		array = NSDictionary.getArrayForKey(item, "guid");
		if(array != null) {
			dict = (HashMap<String, Object>) array.get(0);
			string = NSDictionary.getStringForKey(dict, "__text__");
			if(string != null) {
				vars.put("guid", string);
			}
		}
		array = NSDictionary.getArrayForKey(item, "pubDate");
		if(array != null) {
			dict = (HashMap<String, Object>) array.get(0);
			string = NSDictionary.getStringForKey(dict, "__text__");
			if(string != null) {
				vars.put("published-at", string);
			}
		}
		array = NSDictionary.getArrayForKey(item, "content:encoded");
		if(array != null) {
			dict = (HashMap<String, Object>) array.get(0);
			string = NSDictionary.getStringForKey(dict, "__text__");
			if(string != null) {
				// Finds the first img tag in the HTML body, then captures its src. For '<p><img
				// src="a.jpg"></p>' the first search gives '<img src="a.jpg">' and the second
				// gives a.jpg as "content.image".
				url = NSString.searchStringWithPattern(string, "<img [^>]+>", 0);
				if(url != null) {
					url = NSString.searchStringWithPattern(url, "src=['\"]?([^'\"]+)['\"]?", 1);
					if(url != null) {
						vars.put("content.image", url);
					}
				}
				// The raw HTML is stored whether or not an image was found.
				vars.put("content.encoded", string);
			}
		}

		// Construct the display unit from the extracted fields.
		displayUnit = new DisplayUnit(identifier, "showcase", "rss", vars);

		// Cache the display unit.
		cacheDisplayUnit(displayUnit);

		// Return the display unit.
		return displayUnit;
	}

	/**
	 * Hashes the text of the channel's first link element with MD5, so a channel keeps the same
	 * identifier and cache entry across reloads.
	 */
	protected String getIdentifierForChannel(HashMap<String, Object> channel) {
		String identifier = null;

		ArrayList<Object> items;
		HashMap<String, Object> item;

		items = NSDictionary.getArrayForKey(channel, "link");
		if(items != null) {
			item = (HashMap<String, Object>) items.get(0);
			identifier = NSDictionary.getStringForKey(item, "__text__");
		}

		if(identifier != null) {
			identifier = NSString.md5String(identifier);
		}

		// If we don't have an identifier, generate one from the current date.
		if(identifier == null) {
			Date date = new Date();
			String guidString = NSDate.getStringValue(date);
			identifier = NSString.md5String(guidString);
		}

		// Return the identifier.
		return identifier;
	}

	/**
	 * Prefers the guid text and falls back to the first link text, then hashes whichever is found
	 * with MD5.
	 */
	protected String getIdentifierForItem(HashMap<String, Object> item) {
		String identifier = null;

		ArrayList<Object> items;
		HashMap<String, Object> dict;

		items = NSDictionary.getArrayForKey(item, "guid");
		if(items != null) {
			dict = (HashMap<String, Object>) items.get(0);
			identifier = NSDictionary.getStringForKey(dict, "__text__");
		}
		if(identifier == null) {
			items = NSDictionary.getArrayForKey(item, "link");
			if(items != null) {
				dict = (HashMap<String, Object>) items.get(0);
				identifier = NSDictionary.getStringForKey(dict, "__text__");
			}
		}

		if(identifier != null) {
			identifier = NSString.md5String(identifier);
		}

		// If we don't have an identifier, generate one from the current date and a random UUID.
		if(identifier == null) {
			Date date = new Date();
			String guidString = NSDate.getStringValue(date) + UUID.randomUUID().toString();
			identifier = NSString.md5String(guidString);
		}

		// Return the identifier.
		return identifier;
	}

	/**
	 * Converts the "namespaces" property parameters into a string map that is passed to the loader
	 * with each request.
	 */
	protected HashMap<String, String> getNamespaces() {
		return NSDictionary.toVariables(paramsForProperty("namespaces"));
	}

	/**
	 * Raw item dictionaries in feed order: element i is the source of display unit i.
	 */
	protected ArrayList<Object> mItems;
}
