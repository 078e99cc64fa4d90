/*
 * Runs a text search over a PapyrusBook on a background thread and reports progress to a Delegate
 * on the main thread. searchText marks the searcher busy, sends the start callback and hands the
 * scan to searchTextInBackground. That method walks the book match by match and posts each found
 * range and then a single finish callback back to the main thread. cancelSeaching only raises a
 * flag that both the scan loop and the posted blocks check. The delegate must be set before
 * searchText, whose start callback is not null-checked.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSRange;

public class PapyrusContentsSearcher
{
    private PapyrusBook mBook;
    private Delegate mDelegate;
    private boolean mSearching;
    /**
     * Volatile because cancelSeaching writes it on the caller's thread while the background loop
     * reads it.
     */
    private volatile boolean mCanceling;

    public PapyrusContentsSearcher(PapyrusBook book)
    {
        mBook = book;
    }

    public boolean searchText(final String text)
    {
        // Only one search runs at a time; a second call returns false and changes nothing.
        if (isSearching())
            return false;

        mSearching = true;
        mCanceling = false;
        mDelegate.contentsSearcherDidStartSearching(PapyrusContentsSearcher.this);

        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                searchTextInBackground(text);
            }
        });

        return true;
    }

    public void cancelSeaching()
    {
        if (isSearching()) {
            mCanceling = true;
        }
    }

    public boolean isSearching()
    {
        return mSearching;
    }

    protected void searchTextInBackground(final String fText)
    {
        long offset = 0;

        // The scan ends at the end of the volume, on cancel, or when no later match exists.
        while (offset < mBook.getVolume() && !mCanceling) {

            final long fLocation = mBook.searchText(fText, offset);

            // A result of -1 means no match at or after offset.
            if (fLocation == -1) {
                break;
            }

            final PapyrusContentsSearcher fThis = PapyrusContentsSearcher.this;
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again here because this block may run after cancel was requested.
                    if (mCanceling == false) {
                        NSRange range = new NSRange(fLocation, fText.length());
                        mDelegate.contentsSearcherDidFindTextAtRange(fThis, range);
                    }
                }
            });

            // Resumes just past the match, so matches never overlap: a match of "abc" at 10 moves
            // offset to 13.
            offset = fLocation + fText.length();
        }

        final PapyrusContentsSearcher fThis = this;
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Cleared only in this final main-thread block, so isSearching stays true until
                // the finish callback, and the delegate learns whether the search was canceled.
                mSearching = false;
                if (mDelegate != null) {
                    mDelegate.contentsSearcherDidFinishSearching(fThis, mCanceling);
                }
            }
        });
    }

    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }

    public Delegate getDelegate()
    {
        return mDelegate;
    }

    public interface Delegate
    {
        void contentsSearcherDidStartSearching(PapyrusContentsSearcher searcher);
        void contentsSearcherDidFinishSearching(PapyrusContentsSearcher searcher, boolean canceled);
        void contentsSearcherDidFindTextAtRange(PapyrusContentsSearcher searcher, NSRange range);
    }
}
