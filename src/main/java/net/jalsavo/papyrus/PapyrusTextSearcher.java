/*
 * Searches a book's text for every occurrence of a string on a background thread and reports each
 * match, then completion, to a delegate on the main thread. Only one search runs at a time:
 * searchText sets the searching flag, and the final main-thread block clears it. Cancelling sets a
 * flag that stops the loop and suppresses match reports already queued but not yet run.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.ThreadUtils;

public class PapyrusTextSearcher {

    public interface Delegate {
        void textSearcherDidStartSearching(PapyrusTextSearcher searcher);
        void textSearcherDidFinishSearching(PapyrusTextSearcher searcher, boolean canceled);
        void textSearcherDidFindTextAtRange(PapyrusTextSearcher searcher, NSRange range);
    }

    protected PapyrusBook mBook;
    protected boolean mSearching;
    protected boolean mCanceling;

    private Delegate mDelegate;

    public PapyrusTextSearcher(PapyrusBook book) {
        mBook = book;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public boolean searchText(String text) {
        if (isSearching()) {
            // A second search is refused while one is running; the caller gets false and no
            // delegate calls.
            return false;
        }

        mSearching = true;
        mCanceling = false;
        if (mDelegate != null) {
            mDelegate.textSearcherDidStartSearching(this);
        }

        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                searchTextInBackground(text);
            }
        });

        return true;
    }

    public void cancelSearching() {
        if (isSearching()) mCanceling = true;
    }

    public boolean isSearching() { return mSearching; }

    private void searchTextInBackground(String text) {
        long location = 0;

        // Empty text skips the loop and completion is reported at once. Each search resumes just
        // past the previous match, so matches never overlap: "aa" in "aaaa" reports positions 0
        // and 2, not 1.
        while (!text.isEmpty() && location < mBook.getVolume() && !mCanceling) {
            long index = mBook.searchText(text, location);
            if (index == BaseKit.NotFound) break;

            location = index + text.length();

            NSRange range = new NSRange(index, text.length());
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread, because cancellation may come after this
                    // block was queued.
                    if (!mCanceling && mDelegate != null) {
                        mDelegate.textSearcherDidFindTextAtRange(PapyrusTextSearcher.this, range);
                    }
                }
            });

            // Pauses between matches so the main thread can process the queued reports.
            ThreadUtils.sleep(50);
        }

        // 검색이 종료되었다.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Cleared on the main thread just before the delegate is told, so a new search can
                // start from inside the finish callback; canceled reports whether cancelSearching
                // was called.
                mSearching = false;
                if (mDelegate != null) {
                    mDelegate.textSearcherDidFinishSearching(PapyrusTextSearcher.this, mCanceling);
                }
            }
        });
    }
}
