/*
 * Holds the data for one track of a reading series (the book item, title, author, episode and a
 * preview flag), each set and read through plain accessors.
 */
package net.jalsavo.papyrus.mybooks;

public class ReadingTrack {
    /**
     * Set separately from the text fields; nothing here keeps the title, author or episode in step
     * with the item.
     */
    private MyBooksItem mItem;
    private String mTitle;
    private String mAuthor;
    private String mEpisode;
    private boolean mPreview;
    
    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
    
    public void setAuthor(String author) {
        mAuthor = author;
    }
    
    public String getAuthor() {
        return mAuthor;
    }
    
    public void setItem(MyBooksItem item) {
        mItem = item;
    }

    public MyBooksItem getItem() {
        return mItem;
    }

    public void setEpisode(String episode) {
        mEpisode = episode;
    }
    
    public String getEpisode() {
        return mEpisode;
    }

    public void setPreview(boolean preview) {
        mPreview = preview;
    }
    
    public boolean isPreview() {
        return mPreview;
    }
    
}
