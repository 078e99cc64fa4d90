/*
 * Shows a YouTube thumbnail for the video, channel or playlist named by the bound object's
 * properties. setObject picks one kind, and each load method first looks in an image cache under a
 * name built from the identifier and quality. On a miss it asks the main YouTube store about that
 * one item, walks the result's snippet, thumbnails and quality entries down to a URL, and
 * downloads that image. Both the cache and download paths end in didLoadImage, and the
 * asynchronous callbacks check destroyed() before touching the view. The store is only obtained in
 * setOwner, so that call must come before setObject triggers a lookup.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.vendors.youtube.YouTubeStore;

public class YouTubeImageView extends StoreImageView {
	
	/**
	 * Null until setOwner runs; only the cache-miss paths of the three load methods use it.
	 */
	private YouTubeStore mYouTubeStore;
	
	public YouTubeImageView(Context context, Rect bounds) {
		super(context, bounds);
	}

	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);
        
        // The first of video-id, channel or playlist that is set picks the thumbnail
        String videoIds = valueForProperty("video-id", null);
        if (videoIds != null) {
        	// Quality doubles as the key into the thumbnails map, so it must match a key present
        	// there; it falls back to "default".
        	String quality = valueForProperty("quality", "default");
        	loadImageForVideoID(videoIds, quality);
        } else {
        	videoIds = valueForProperty("channel", null);
        	if (videoIds != null) {
        		String quality = valueForProperty("quality", "default");
        		loadImageForChannel(videoIds, quality);
        	} else {
        		videoIds = valueForProperty("playlist", null);
        		if (videoIds != null) {
        			String quality = valueForProperty("quality", "default");
        			loadImageForPlaylist(videoIds, quality);
        		}
        	}
        }
	}

	@Override
	public void setOwner(UIView owner) {
		super.setOwner(owner);
		
		// Every call replaces the field with the shared main store, whatever owner is passed.
		mYouTubeStore = YouTubeStore.getMainStore();
	}
	
	protected void loadImageForVideoID(String videoID, final String quality) {
		// For videoID "abc" and quality "default" this gives "youtube-thumbnail-abc@default", the
		// key used both to read the cache and to hand to loadImageAtURL.
		final String imageName = String.format("youtube-thumbnail-%s@%s", videoID, quality);
        UIImage image = getCachedImageNamed(imageName);
        if (image == null) {
        	// A one-element identifier list and a range from 0 of length 1 ask the store for just
        	// this item.
        	ArrayList<String> videoIds = NSArray.getArrayWithObjects(videoID);
        	NSRange range = new NSRange(0, 1);
        	
        	mYouTubeStore.queryVideosForIdentifiers(videoIds, range, new RunBlock() {

				@Override
				public void run(Object params) {
					// Each level stays null when the one above is missing, so an empty result
					// list, a missing snippet or thumbnails entry, an unknown quality or an absent
					// URL ends the chain quietly, without a download and without calling
					// didLoadImage.
					HashMap videoInfo = null;

					ArrayList<HashMap> results = (ArrayList<HashMap>)params;
					if (results.size() > 0) {
						videoInfo = NSArray.getDictionaryAtIndex(results, 0);
					}

					HashMap snippetInfo = null;
					if (videoInfo != null) {
						snippetInfo = NSDictionary.getDictionaryForKey(videoInfo, "snippet");
					}

					HashMap thumbnailsInfo = null;
					if (snippetInfo != null) {
						thumbnailsInfo = NSDictionary.getDictionaryForKey(snippetInfo, "thumbnails");
					}

					HashMap imageInfo = null;
					if (thumbnailsInfo != null) {
						imageInfo = NSDictionary.getDictionaryForKey(thumbnailsInfo, quality);
					}

					Uri imageURL = null;
					if (imageInfo != null) {
						imageURL = NSDictionary.getURLForKey(imageInfo, "url");
					}

					// Skipping the download for a destroyed view avoids fetching an image nobody
					// will show.
					if (imageURL != null && !destroyed()) {
						loadImageAtURL(imageURL, imageName, new RunBlock() {
							@Override
							public void run(Object params) {
								// Checked again because the view can be destroyed while the
								// download is in flight.
								if (!destroyed()) {
									UIImage image = (UIImage)params;
									didLoadImage(image, imageName);
								}
							}
						});
					}
				}
        		
        	});
        } else {
        	// A cache hit is delivered at once, on the calling thread, with no store query.
        	didLoadImage(image, imageName);
        }
	}
	
	/**
	 * Same steps as loadImageForVideoID, but the metadata comes from the channel query.
	 */
	protected void loadImageForChannel(String channelID, final String quality) {
		final String imageName = String.format("youtube-thumbnail-%s@%s", channelID, quality);
        UIImage image = getCachedImageNamed(imageName);
        if (image == null) {
        	ArrayList<String> channelIds = NSArray.getArrayWithObjects(channelID);
        	NSRange range = new NSRange(0, 1);
        	
        	// The callback walks the first result through snippet, thumbnails and quality to a
        	// URL, stopping at the first missing level.
        	mYouTubeStore.queryChannelsForIdentifiers(channelIds, range, new RunBlock() {

				@Override
				public void run(Object params) {
					HashMap channelInfo = null;

					ArrayList<HashMap> results = (ArrayList<HashMap>)params;
					if (results.size() > 0) {
						channelInfo = NSArray.getDictionaryAtIndex(results, 0);
					}

					HashMap snippetInfo = null;
					if (channelInfo != null) {
						snippetInfo = NSDictionary.getDictionaryForKey(channelInfo, "snippet");
					}

					HashMap thumbnailsInfo = null;
					if (snippetInfo != null) {
						thumbnailsInfo = NSDictionary.getDictionaryForKey(snippetInfo, "thumbnails");
					}

					HashMap imageInfo = null;
					if (thumbnailsInfo != null) {
						imageInfo = NSDictionary.getDictionaryForKey(thumbnailsInfo, quality);
					}

					Uri imageURL = null;
					if (imageInfo != null) {
						imageURL = NSDictionary.getURLForKey(imageInfo, "url");
					}

					if (imageURL != null && !destroyed()) {
						loadImageAtURL(imageURL, imageName, new RunBlock() {
							@Override
							public void run(Object params) {
								if (!destroyed()) {
									UIImage image = (UIImage)params;
									didLoadImage(image, imageName);
								}
							}
						});
					}
				}
        		
        	});
        } else {
        	didLoadImage(image, imageName);
        }
	}
	
	/**
	 * Same steps as loadImageForVideoID, but the metadata comes from the playlist query.
	 */
	protected void loadImageForPlaylist(String playlistID, final String quality) {
		final String imageName = String.format("youtube-thumbnail-%s@%s", playlistID, quality);
        UIImage image = getCachedImageNamed(imageName);
        if (image == null) {
        	ArrayList<String> playlistIds = NSArray.getArrayWithObjects(playlistID);
        	NSRange range = new NSRange(0, 1);
        	
        	// As with videos and channels, only the first result's URL is used, and nothing
        	// happens if any level is missing.
        	mYouTubeStore.queryPlaylistsForIdentifiers(playlistIds, range, new RunBlock() {

				@Override
				public void run(Object params) {
					HashMap playlistInfo = null;

					ArrayList<HashMap> results = (ArrayList<HashMap>)params;
					if (results.size() > 0) {
						playlistInfo = NSArray.getDictionaryAtIndex(results, 0);
					}

					HashMap snippetInfo = null;
					if (playlistInfo != null) {
						snippetInfo = NSDictionary.getDictionaryForKey(playlistInfo, "snippet");
					}

					HashMap thumbnailsInfo = null;
					if (snippetInfo != null) {
						thumbnailsInfo = NSDictionary.getDictionaryForKey(snippetInfo, "thumbnails");
					}

					HashMap imageInfo = null;
					if (thumbnailsInfo != null) {
						imageInfo = NSDictionary.getDictionaryForKey(thumbnailsInfo, quality);
					}

					Uri imageURL = null;
					if (imageInfo != null) {
						imageURL = NSDictionary.getURLForKey(imageInfo, "url");
					}

					if (imageURL != null && !destroyed()) {
						loadImageAtURL(imageURL, imageName, new RunBlock() {
							@Override
							public void run(Object params) {
								if (!destroyed()) {
									UIImage image = (UIImage)params;
									didLoadImage(image, imageName);
								}
							}
						});
					}
				}
        		
        	});
        } else {
        	// The cached image reaches didLoadImage directly, just as a downloaded one does in the
        	// callback.
        	didLoadImage(image, imageName);
        }
	}

	@Override
	public void release() {
		super.release();
	}
	
}
