/*
 * Moves a cursor back and forth over reading tracks supplied by a DataSource and reports each move
 * to a Delegate. The cursor is an index plus the track fetched for it. prev, next and
 * setCurrentIndex ask the data source for the track and then call the delegate. Until an index is
 * accepted, the index holds the no-track marker, so prev and next return null and hasPrevTrack and
 * hasNextTrack return false. A delegate must be set before any move succeeds, since it is called
 * without a null check.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.HashMap;

public class ReadingSeries {

    private String mIdentifier;
    private Delegate mDelegate;
    private DataSource mDataSource;
    /**
     * When true, stepping past either end wraps around to the other end instead of giving the
     * no-track marker.
     */
    private boolean mLoop;

    // Integer.MAX_VALUE - 1 marks "no track"
    private int mCurrentIndex = Integer.MAX_VALUE - 1;
    private ReadingTrack mCurrentTrack;
    
    public interface Delegate {
        public void readingSeriesDidOpenTrackAtIndex(ReadingSeries series, int index);
        public boolean readingSeriesShouldPromptOpenTrackAtIndex(ReadingSeries series, int index);
        public HashMap<String, Object> readingSeriesGetDataDictForActionWhenOpenTrackAtIndex(ReadingSeries series, int index);
    }

    public interface DataSource {
        public int getNumberOfTracksInReadingSeries(ReadingSeries series);
        public ReadingTrack readingSeriesGetTrackAtIndex(ReadingSeries series, int index);
    }

    public ReadingSeries() {
    }
    
    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }
    
    public String getIdentifier() {
        return mIdentifier;
    }
    
    /**
     * Indexes at or beyond the track count are ignored with no callback. With no data source the
     * count is zero, so no non-negative index is accepted.
     */
    public void setCurrentIndex(int index) {
        if (index < getNumberOfTracks()) {
            mCurrentIndex = index;
            mCurrentTrack = getTrackAtIndex(mCurrentIndex);
            mDelegate.readingSeriesDidOpenTrackAtIndex(this, mCurrentIndex);
        }
    }
    
    public int getCurrentIndex() {
        return mCurrentIndex;
    }
    
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }
    
    public Delegate getDelegate() {
        return mDelegate;
    }
    
    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }
    
    public DataSource getDataSource() {
        return mDataSource;
    }
    
    /**
     * When there is no previous index, the track becomes null but the index stays where it was, so
     * getDataDictForActionWhenOpen still refers to the last opened track.
     */
    public ReadingTrack prev() {
        int prevIndex = getPrevIndex();
        
        if (prevIndex != Integer.MAX_VALUE - 1) {
            mCurrentIndex = prevIndex;
            mCurrentTrack = getTrackAtIndex(mCurrentIndex);
            mDelegate.readingSeriesDidOpenTrackAtIndex(this, mCurrentIndex);
        } else {
            mCurrentTrack = null;
        }
        
        return mCurrentTrack;
    }
    
    /**
     * Example: with three tracks, index 2 and no looping, the next index is the marker, so this
     * returns null and leaves the index at 2.
     */
    public ReadingTrack next() {
        int nextIndex = getNextIndex();

        if (nextIndex != Integer.MAX_VALUE - 1) {
            mCurrentIndex = nextIndex;
            mCurrentTrack = getTrackAtIndex(mCurrentIndex);
            mDelegate.readingSeriesDidOpenTrackAtIndex(this, mCurrentIndex);
        } else {
            mCurrentTrack = null;
        }
        
        return mCurrentTrack;
    }
    
    public boolean hasPrevTrack() {
        return getPrevIndex() != Integer.MAX_VALUE - 1;
    }
    
    /**
     * When there is no previous track, this returns true without asking the delegate.
     */
    public boolean shouldPromptPrevTrack() {
        int prevIndex = getPrevIndex();

        if (prevIndex != Integer.MAX_VALUE - 1) {
            return getDelegate().readingSeriesShouldPromptOpenTrackAtIndex(this, prevIndex);
        }

        return true;
    }
    
    public boolean hasNextTrack() {
        return getNextIndex() != Integer.MAX_VALUE - 1;
    }
    
    public boolean shouldPromptNextTrack() {
        int nextIndex = getNextIndex();

        if (nextIndex != Integer.MAX_VALUE - 1) {
            return getDelegate().readingSeriesShouldPromptOpenTrackAtIndex(this, nextIndex);
        }

        return true;
    }
    
    /**
     * Returns null without asking the delegate when no index has ever been set; otherwise the
     * delegate supplies the data for the current index.
     */
    public HashMap<String, Object> getDataDictForActionWhenOpen() {
        if (mCurrentIndex != Integer.MAX_VALUE - 1) {
            return getDelegate().readingSeriesGetDataDictForActionWhenOpenTrackAtIndex(this, mCurrentIndex);
        }

        return null;
    }
    
    protected int getNumberOfTracks() {
        if (mDataSource != null) {
            return mDataSource.getNumberOfTracksInReadingSeries(this);    
        }

        return 0;
    }
    
    protected ReadingTrack getTrackAtIndex(int index) {
        if (mDataSource != null) {
            return mDataSource.readingSeriesGetTrackAtIndex(this, index);    
        }

        return null;
    }
    
    /**
     * From index 0, this wraps to the last index when looping and gives the marker otherwise; a
     * marker index stays the marker.
     */
    protected int getPrevIndex() {
        if (mCurrentIndex == 0) {
            return mLoop ? getNumberOfTracks() - 1 : Integer.MAX_VALUE - 1;
        } else if (mCurrentIndex != Integer.MAX_VALUE - 1) {
            return mCurrentIndex - 1;
        }
        
        return Integer.MAX_VALUE - 1;
    }
    
    /**
     * The last-index check comes first, so the end of the list wraps or stops before any
     * increment. Example: with count 3, index 1 gives 2, and index 2 gives the marker, or 0 when
     * looping.
     */
    protected int getNextIndex() {
        if (mCurrentIndex == getLastIndex()) {
            return mLoop ? 0 : Integer.MAX_VALUE - 1;
        } else if (mCurrentIndex != Integer.MAX_VALUE - 1) {
            return mCurrentIndex + 1;
        }
        
        return Integer.MAX_VALUE - 1;
    }
    
    /**
     * An empty series reports 0, so index 0 still counts as the last one.
     */
    protected int getLastIndex() {
        int count = getNumberOfTracks();

        if (count == 0) {
            return 0;
        }
        
        return (count - 1);
    }
    
}
