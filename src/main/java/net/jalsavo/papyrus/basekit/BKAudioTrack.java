/*
 * Holds the display metadata, source URL and clip bounds of one audio track, and getTime converts
 * the bounds into a BKMediaTime of the kind BKAudioPlayer takes.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

public class BKAudioTrack {

	private String  mTitle;
	private String  mArtist;
	private String  mAlbumTitle;
	private UIImage mAlbumImage;
	private Uri     mURL;
	/**
	 * Begin and end are copied as-is into the BKMediaTime built by getTime.
	 */
	private long mBeginTime;
	private long mEndTime;
	private long mDuration;

	public BKAudioTrack() {
	}

	public void setTitle(String title) {
		mTitle = title;
	}
	public String getTitle() {
		return mTitle;
	}

	public void setArtist(String artist) {
		mArtist = artist;
	}
	public String getArtist() {
		return mArtist;
	}

	public void setAlbumTitle(String albumTitle) {
		mAlbumTitle = albumTitle;
	}
	public String getAlbumTitle() {
		return mAlbumTitle;
	}

	public void setAlbumImage(UIImage image) {
		mAlbumImage = image;
	}
	public UIImage getAlbumImage() {
		return mAlbumImage;
	}

	public void setURL(Uri url) {
		mURL = url;
	}
	public Uri getURL() {
		return mURL;
	}

	public void setBeginTime(long beginTime) {
		mBeginTime = beginTime;
	}
	public long getBeginTime() {
		return mBeginTime;
	}

	public void setEndTime(long endTime) {
		mEndTime = endTime;
	}
	public long getEndTime() {
		return mEndTime;
	}

	public BKMediaTime getTime() {
		// A new object is built on each call, so changing it leaves the track's own bounds
		// untouched.
		BKMediaTime time = new BKMediaTime();
		time.setBeginTime(mBeginTime);
		time.setEndTime(mEndTime);
		return time;
	}

	public long getDuration() {
		// Computed straight from the two fields, so an end of 0 with a begin of 5000 yields -5000,
		// whereas BKAudioPlayer treats an end of 0 as open-ended.
		return mEndTime - mBeginTime;
	}
}
