/*
 * Keeps the library record for one book, identified by a string, in a set of XML files under a
 * base directory. The constructor runs loadData to read the main record, and synchronize writes it
 * back through the shared async writer. Title, author and the other store metadata fall back to
 * the MainStore's StoreItem while their local fields are null. Reading figures such as page count,
 * current page, volume and mark counts are copied from a lazily built PapyrusBook when
 * updateStatus or loadBook runs. Sync marks and sync steps each live in their own versioned file;
 * they are loaded on first use, rewritten on every set, and deleted together with the main record
 * by discard.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookmark;
import net.jalsavo.papyrus.PapyrusClipMark;
import net.jalsavo.papyrus.PapyrusGroupMark;
import net.jalsavo.papyrus.PapyrusHighlight;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObjectMark;
import net.jalsavo.papyrus.PapyrusQuestionMark;
import net.jalsavo.papyrus.PapyrusReadingMark;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.PapyrusSectionMark;
import net.jalsavo.papyrus.basekit.BKAsyncWriter;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreItem;

/**
 * Two items are equal when they share both identifier and type, while hashCode uses only the
 * identifier, so equal items always hash alike.
 */
public class MyBooksItem
{
	//--------
    public enum MyBooksSortOrder
	{
		ASCENDING,
		DESCENDING,
		NOORDER
	}
	//--------
	public enum MyBooksSortType
	{
		BOOKCASE,
		IDENTIFIER,
		DATE,
		TITLE,
		AUTHOR,
		READING,
		EXPIRED,
		DOWNLOAD
	}
	//--------
	private String mIdentifier;
	/**
	 * Directory that holds this item's main record file and its sync-marks and sync-steps files.
	 */
	private String mBasePath;
	/**
	 * When non-null, getBook opens the book from a resource folder named by the identifier under
	 * this path; when null, the book is looked up by identifier alone.
	 */
	private String mBooksPath;
	/**
	 * Stays "invalid" when the record file has no type; it is matched against the book's type in
	 * hasValidBook and takes part in equals.
	 */
	private String mType;
	private String mSeedKey;
	private String mProduct;
	//--------
	// Store Item
	//--------
	private String mTitle;
	private String mShortTitle;
	private String mAuthor;
	private String mPublisher;
	private ArrayList<String> mSeries;
	private Date mPublicationDate;
	//--------
    private Date mDownloadDate;
	/**
	 * Compared against the current time by expired and getAvailableTime; null means the item never
	 * expires.
	 */
	private Date mExpiredDate;
	//--------
	// Book
	//--------
	private PapyrusBook mBook;
	/**
	 * Length of the book in location units; locations run from 0 to mVolume - 1, which
	 * updateStatus and getReadingProgress rely on.
	 */
	private long mVolume;
	private int mNumberOfPages;
	private int mCurrentPage;
	//--------
	private int mNumberOfBookmarks;
    private int mNumberOfHighlights;
    private int mNumberOfMemos;
    private int mNumberOfClipMarks;
	private int mNumberOfQuestionMarks;
	//--------
	private Date mLastReadingDate;
	/**
	 * Set by updateStatus when the reader reaches the last location, or by forceReadingDone; no
	 * code in this class sets it back to false.
	 */
	private boolean mReadingDone;
	/**
	 * Starts true and becomes false only when setRecentLocationForEpisode records a position;
	 * discardBook sets it to true again.
	 */
	private boolean mNotReading;
	//--------
	// Sync
	//--------
	private int mVersionOfSyncMarks;
	private int mVersionOfSyncSteps;
	//--------
    private int mNumberOfReadingTracks;
    private int mNumberOfAudioTracks;
	//--------
	private long mStorageSize;
	//--------
	private long mFileSize;
	/**
	 * Together with mFileSize this drives getFileProgress during a download.
	 */
	private long mReceivedSize;
    private boolean mUnzippingFile;
	//--------
	protected MainStore mMainStore;
	//--------
	//--------
	//--------
	protected ArrayList<PapyrusMark> mSyncMarks;
	protected HashMap<String, PapyrusReadingStep> mSyncSteps;
	//--------
	//--------
    public MyBooksItem(String identifier, String basePath, String booksPath, MainStore mainStore)
	{
        mIdentifier = identifier;
		mBasePath = basePath;
		mBooksPath = booksPath;
        mMainStore = mainStore;
		mType = "invalid";
		mNotReading = true;
		//--------
		loadData();
	}
	//--------
	//--------
	//--------
	public String getIdentifier()
	{
		return mIdentifier;
	}
	//--------
	public String getBasePath()
	{
		return mBasePath;
	}
	//--------
	//--------
	//--------
	public PapyrusBook getBook()
	{
		// The book is created once and cached; every mark, review and step accessor below goes
		// through this method.
		if (mBook == null)
		{
			if (mBooksPath != null)
			{
				String basePath = NSString.getStringByAppendingPathComponent(mBooksPath, mIdentifier);
				mBook = PapyrusBook.getBookForResourcePath(basePath, true);
				// The valid device list from the store is attached only to books opened from a
				// resource path.
				mBook.setDeviceList(mMainStore.getValidDeviceList());
			}
			else
			{
				mBook = PapyrusBook.getBookForIdentifier(mIdentifier);
			}
		}
		return mBook;
	}
	//--------
	//--------
	//--------
	public void setType(String type)
	{
		mType = type;
	}
	//--------
	public String getType()
	{
		return mType;
	}
	//--------
	//--------
	//--------
	public void setSeedKey(String seedKey)
	{
		mSeedKey = seedKey;
	}
	//--------
	public String getSeedKey()
	{
		return mSeedKey;
	}
	//--------
	//--------
	//--------
	public void setProduct(String product)
	{
		mProduct = product;
	}
	//--------
	public String getProduct()
	{
		return mProduct;
	}
	//--------
	//--------
	//--------
	public void setTitle(String title)
	{
		mTitle = title;
	}
	//--------
	public String getTitle()
	{
		// The store's title is returned but not cached, so mTitle stays null and each call asks
		// the store again; saveData therefore writes the store value into the record.
		if (mTitle == null)
		{
			StoreItem storeItem = mMainStore.getItemForIdentifier(mIdentifier);
			if (storeItem != null)
			{
				return storeItem.getTitle();
			}
		}
		return mTitle;
	}
	//--------
	//--------
	//--------
	public void setShortTitle(String shortTitle)
	{
		mShortTitle = shortTitle;
	}
	//--------
	public String getShortTitle()
	{
		// Same fallback as getTitle: local value first, store item second, null when neither
		// exists.
		if (mShortTitle == null)
		{
			StoreItem storeItem = mMainStore.getItemForIdentifier(mIdentifier);
			if (storeItem != null)
			{
				return storeItem.getShortTitle();
			}
		}
		return mShortTitle;
	}
	//--------
	//--------
	//--------
	public void setAuthor(String author)
	{
		mAuthor = author;
	}
	//--------
	public String getAuthor()
	{
		// Same fallback as getTitle, without caching the store value.
		if (mAuthor == null)
		{
			StoreItem storeItem = mMainStore.getItemForIdentifier(mIdentifier);
			if (storeItem != null)
			{
				return storeItem.getAuthor();
			}
		}
		return mAuthor;
	}
	//--------
	//--------
	//--------
	public void setPublisher(String publisher)
	{
		mPublisher = publisher;
	}
	//--------
	public String getPublisher()
	{
		// Same fallback as getTitle, without caching the store value.
		if (mPublisher == null)
		{
			StoreItem storeItem = mMainStore.getItemForIdentifier(mIdentifier);
			if (storeItem != null)
			{
				return storeItem.getPublisher();
			}
		}
		return mPublisher;
	}
	//--------
	//--------
	//--------
	public void setPublicationDate(Date date)
	{
		mPublicationDate = date;
	}
	//--------
	public Date getPublicationDate()
	{
		// Same fallback as getTitle, without caching the store value.
		if (mPublicationDate == null)
		{
			StoreItem storeItem = mMainStore.getItemForIdentifier(mIdentifier);
			if (storeItem != null)
			{
				return storeItem.getPublicationDate();
			}
		}
		return mPublicationDate;
	}
	//--------
	//--------
	//--------
	public void setExpiredDate(Date date)
	{
		mExpiredDate = date;
	}
	//--------
	public Date getExpiredDate()
	{
		return mExpiredDate;
	}
	//--------
	//--------
	//--------
	public void setDownloadDate(Date date)
	{
		mDownloadDate = date;
	}
	//--------
	public Date getDownloadDate()
	{
		return mDownloadDate;
	}
	//--------
	//--------
	//--------
	public void setSeries(ArrayList<String> series)
	{
		mSeries = series;
	}
	//--------
	public ArrayList<String> getSeries()
	{
		// Same fallback as getTitle; hasSeries relies on this to treat a store-provided series as
		// present.
		if (mSeries == null)
		{
			StoreItem storeItem = mMainStore.getItemForIdentifier(mIdentifier);
			if (storeItem != null)
			{
				return storeItem.getSeries();
			}
		}
		return mSeries;
	}
	//--------
	//--------
	//--------
	public String getFormat()
	{
		// The null check covers a book that getBook could not produce, and the method then returns
		// null.
		PapyrusBook book = getBook();
		return (book != null) ? book.getFormat() : null;
	}
	//--------
	public String getVersion()
	{
		PapyrusBook book = getBook();
		return (book != null) ? book.getVersion() : null;
	}
	//--------
	//--------
	//--------
	public boolean isEmbedded()
	{
		return (getBook().isEmbedded());
	}
	//--------
	public boolean isManaged()
	{
		return (getBook().isManaged());
	}
	//--------
	//--------
	//--------
	public long getVolume()
	{
		return mVolume;
	}
	//--------
	//--------
	//--------
	public void setNumberOfPages(int numberOfPages)
	{
		mNumberOfPages = numberOfPages;
	}
	//--------
	public int getNumberOfPages()
	{
		return mNumberOfPages;
	}
	//--------
	//--------
	//--------
	public void setCurrentPage(int currentPage)
	{
		mCurrentPage = currentPage;
	}
	//--------
	public int getCurrentPage()
	{
		return mCurrentPage;
	}
	//--------
	//--------
	//--------
	public int getNumberOfBookmarks()
	{
		return mNumberOfBookmarks;
	}
	//--------
	//--------
	//--------
	public int getNumberOfHighlights()
	{
		return mNumberOfHighlights;
	}
	//--------
	//--------
	//--------
    public int getNumberOfMemos()
    {
        return mNumberOfMemos;
    }
    //--------
    //--------
    //--------
    public int getNumberOfClipMarks()
    {
        return mNumberOfClipMarks;
    }
    //--------
	//--------
	//--------
	public int getNumberOfQuestionMarks()
	{
		return mNumberOfQuestionMarks;
	}
	//--------
	//--------
	//--------
	public int getNumberOfReadingTracks()
	{
		return mNumberOfReadingTracks;
	}
	//--------
	//--------
	//--------
	public int getNumberOfAudioTracks()
	{
		return mNumberOfAudioTracks;
	}
	//--------
	//--------
	//--------
	public Date getLastReadingDate()
	{
		return mLastReadingDate;
	}
	//--------
	//--------
	//--------
	public boolean isReadingDone()
	{
		return mReadingDone;
	}
	//--------
	//--------
	//--------
	public boolean isNotReading()
	{
		return mNotReading;
	}
	//--------
	//--------
	//--------
	public int getVersionOfSyncMarks()
	{
		return mVersionOfSyncMarks;
	}
	//--------
	//--------
	//--------
	public int getVersionOfSyncSteps()
	{
		return mVersionOfSyncSteps;
	}
	//--------
	//--------
	//--------
	public long getStorageSize()
	{
		return mStorageSize;
	}
	//--------
	//--------
	//--------
	public void setFileSize(long bytes)
	{
		mFileSize = bytes;
	}
	//--------
	public long getFileSize()
	{
		return mFileSize;
	}
	//--------
	//--------
	//--------
	public void setReceivedSize(long bytes)
	{
		mReceivedSize = bytes;
	}
	//--------
	public long getReceivedSize()
	{
		return mReceivedSize;
	}
	//--------
	//--------
	//--------
	public void setUnzippingFile(boolean value)
	{
		mUnzippingFile = value;
	}
	//--------
	public boolean isUnzippingFile()
	{
		return mUnzippingFile;
	}
	//--------
	//--------
	//--------
	//--------
	//--------
	//--------
	public void synchronize()
	{
		// Reads the field directly instead of calling getBook, so synchronizing never opens a book
		// just to save it.
		PapyrusBook book = mBook;	
		if (book != null)
		{
			book.synchronize();
		}
		// The main record is saved even when no book was ever opened.
		saveData();
	}
	//--------
	//--------
	//--------
	public void discard()
	{
		// The main record is deleted and reloaded with defaults first, then both sync files are
		// removed and their versions set to 0.
		discardData();
		discardSyncMarks();
		discardSyncSteps();
	}
	//--------
	//--------
	//--------
	public void updateStatus()
	{
		// Figures are refreshed only from a loaded book; if the book is not loaded the cached
		// values stay as they are.
		PapyrusBook book = getBook();
		if (book.isLoaded())
		{
			// A null episode is passed to get the book's most recent reading location.
			long location = book.getRecentLocationForEpisode(null);
			mNumberOfPages = book.getNumberOfPages();
			mCurrentPage = book.getPageIndexForLocation(location);
			mVolume = book.getVolume();
			mNumberOfReadingTracks = book.getNumberOfReadingTracks();
			mNumberOfAudioTracks = book.getNumberOfAudioTracks();
			mLastReadingDate = new Date();
			//--------
			if (location == mVolume - 1)				// location starts '0'
			{
                mReadingDone = true;
			}
			//--------
			updateNumberOfMarks();
		}
	}
	//--------
	//--------
	//--------
	public void updateMarks()
	{
		// For a book that is not loaded, ensureMarksValid runs first so updateNumberOfMarks counts
		// real marks.
		PapyrusBook book = getBook();
		if (!book.isLoaded())
		{
			book.ensureMarksValid();
		}
		updateNumberOfMarks();
	}
	//--------
	//--------
	//--------
	public void updateStorageSize()
	{
		PapyrusBook book = getBook();
		// The size is taken from the book and cached for listing; discardBook sets it back to 0.
		mStorageSize = book.getStorageSize();
	}
	//--------
	//--------
	//--------
	public void forceReadingDone()
	{
		mReadingDone = true;
	}
	//--------
	//--------
	//--------
	public boolean hasValidBook()
	{
		PapyrusBook book = getBook();
		// False when the book reports no type or a type other than the one stored for this item.
		return book.getType() != null && book.getType().equals(mType);
	}
	//--------
	//--------
	//--------
	public void discardBook()
	{
		PapyrusBook book = getBook();
		// The book discards its own content first; clearing mBook afterwards forces getBook to
		// build a new instance next time.
		book.discard();
		mBook = null;
		mNotReading = true;
		mStorageSize = 0;
	}
	//--------
	//--------
	//--------
	public boolean loadBook()
	{
		PapyrusBook book = getBook();
		// The seed key must be handed over before reload so the book can use it while reloading.
		book.setSeedKey(mSeedKey);
		if (book.reload())
		{
			// On a successful reload the same figures as in updateStatus are cached, but
			// mReadingDone is left unchanged.
			long location = book.getRecentLocationForEpisode(null);
            //--------
			mNumberOfPages = book.getNumberOfPages();
			mCurrentPage = book.getPageIndexForLocation(location);
			mVolume = book.getVolume();
			mNumberOfReadingTracks = book.getNumberOfReadingTracks();
			mNumberOfAudioTracks = book.getNumberOfAudioTracks();
			mLastReadingDate = new Date();
            //--------
            updateNumberOfMarks();
            //--------
			return true;
		}
		// On failure none of the cached fields are touched.
		return false;
	}
	//--------
	//--------
	//--------
	public void unloadBook()
	{
		getBook().unload();
	}
	//--------
	//--------
	//--------
	public boolean isBookLoaded()
	{
		return getBook().isLoaded();
	}
	//--------
	//--------
	//--------
	public boolean isUnread()
	{
		// An item counts as unread until some reading date is recorded, by loadBook, updateStatus,
		// setRecentLocationForEpisode or the saved record.
		return (mLastReadingDate == null);
	}
	//--------
	//--------
	//--------
	public void refreshPaths()
	{
		// Uses the field so that no book is created just to refresh its paths.
		PapyrusBook book = mBook;
		if (book != null)
		{
			book.refreshPaths();
		}
	}
	//--------
	//--------
	//--------
	public long getAvailableTime()
	{
		Date now = new Date();
		if (mExpiredDate != null)
		{
			// Result in milliseconds and negative once the date has passed; for example, an expiry
			// one hour ahead gives 3600000. Without an expiry date the result is 0.
			long availableTime = (mExpiredDate.getTime() - now.getTime());
			return availableTime;
		}
		return 0;
	}
	//--------
	//--------
	//--------
	public boolean expired()
	{
		Date now = new Date();
		// Only a date strictly before now counts as expired, and a missing date never does.
		return (mExpiredDate != null && mExpiredDate.before(now));
	}
	//--------
	//--------
	//--------
	public boolean hasSeries()
	{
		ArrayList<String> series = getSeries();
		return (series != null && series.size() > 0);
	}
	//--------
	//--------
	//--------
	public boolean hasReadingMarks()
	{
		// Only bookmarks, plain highlights and memos count as reading marks; clip and question
		// marks have their own checks.
		if (mNumberOfBookmarks > 0)
		{
			return true;
		}
		if (mNumberOfHighlights > 0)
		{
			return true;
		}
        if (mNumberOfMemos > 0)
        {
            return true;
        }
		return false;
	}
	//--------
	//--------
	//--------
	public boolean hasClipMarks()
	{
		return (mNumberOfClipMarks > 0);
	}
	//--------
	//--------
	//--------
	public boolean hasQuestionMarks()
	{
		return (mNumberOfQuestionMarks > 0);
	}
	//--------
	//--------
	//--------
	public boolean hasReadingTracks()
	{
		return (mNumberOfReadingTracks > 0);
	}
	//--------
	//--------
	//--------
	public boolean hasAudioTracks()
	{
		return (mNumberOfAudioTracks > 0);
	}
	//--------
	//--------
	//--------
	public void setRecentLocationForEpisode(long location, long volume, String episode, Date date)
	{
		PapyrusBook book = getBook();
		// The location goes to the book, while the volume is stored as given by the caller without
		// comparing it to the book.
		book.setRecentLocationForEpisode(location, episode);
		//--------
		mVolume = volume;
		//--------
		mLastReadingDate = date;
		// Recording a position is what moves the item out of the not-reading state.
		mNotReading = false;
	}
	//--------
	//--------
	//--------
	public long getRecentLocationForEpisode(String episode)
	{
		PapyrusBook book = getBook();
		return (book.getRecentLocationForEpisode(episode));
	}
	//--------
	//--------
	//--------
	public long getDefaultLocationForEpisode(String episode)
	{
		PapyrusBook book = getBook();
		return (book.getDefaultLocationForEpisode(episode));
	}
	//--------
	//--------
	//--------
	public void setMarks(ArrayList<PapyrusMark> marks)
	{
		PapyrusBook book = getBook();
		book.setMarks(marks);
	}
	//--------
	public ArrayList<PapyrusMark> getMarks()
	{
		PapyrusBook book = getBook();
		// Marks are made valid on demand for an unloaded book; mBook then refers to the same
		// object that getBook returned.
		if (!book.isLoaded())
		{
			book.ensureMarksValid();
		}
		return mBook.getMarks();
	}
	//--------
	//--------
	//--------
	public int getNumberOfMarks()
	{
		PapyrusBook book = getBook();
		if (!book.isLoaded())
		{
			book.ensureMarksValid();
		}
		// Same ensure-then-read order as getMarks, so the count matches what getMarks would
		// return.
		return mBook.getMarks().size();
	}
	//--------
	//--------
	//--------
	public PapyrusMark getMarkAtIndex(int index)
	{
		PapyrusBook book = getBook();
		if (!book.isLoaded())
		{
			book.ensureMarksValid();
		}
		// An index outside the list makes the ArrayList throw IndexOutOfBoundsException.
		return book.getMarks().get(index);
	}
	//--------
	//--------
	//--------
	public void addMark(PapyrusMark mark)
	{
		PapyrusBook book = getBook();
		if (!book.isLoaded())
		{
			book.ensureMarksValid();
		}
		// The mark list is made valid before adding, so the new mark joins the existing marks.
		book.addMark(mark);
	}
	//--------
	//--------
	//--------
	public void removeMark(PapyrusMark mark)
	{
		PapyrusBook book = getBook();
		if (!book.isLoaded())
		{
			book.ensureMarksValid();
		}
		// The list is loaded first so the mark can be found and removed.
		book.removeMark(mark);
	}
	//--------
	//--------
	//--------
	public void removeAllMarks()
	{
		PapyrusBook book = getBook();
		if (!book.isLoaded())
		{
			book.ensureMarksValid();
		}
		// Loading first means the stored marks are the ones cleared, not an empty unloaded list.
		book.removeAllMarks();
	}
	//--------
	//--------
	//--------
	public void setMarksAltered()
	{
		PapyrusBook book = getBook();
		book.setMarksAltered();
	}
	//--------
	//--------
	//--------
	public void setSyncMarks(ArrayList<PapyrusMark> marks, int version)
	{
        // The caller's list is copied, so later changes to it do not reach the stored sync marks;
        // the copy and the version are then written to disk at once.
        mSyncMarks = new ArrayList<PapyrusMark>(marks);
		mVersionOfSyncMarks = version;
        //--------
		saveSyncMarks();
	}
	//--------
	public ArrayList<PapyrusMark> getSyncMarks()
	{
		if (mSyncMarks == null)
		{
			loadSyncMarks();
		}
        // A copy is returned, so callers cannot change the cached sync marks without going through
        // setSyncMarks.
        return new ArrayList<PapyrusMark>(mSyncMarks);
	}
	//--------
	//--------
	//--------
	public void ensureSyncMarksValid()
	{
		// Loads the sync marks from disk if they are not yet in memory, without returning them.
		if (mSyncMarks == null)
		{
			loadSyncMarks();
		}
	}
    //--------
    //--------
    //--------
    public void setReview(PapyrusReview review)
    {
		PapyrusBook book = getBook();
        book.setReview(review);
    }
    //--------
    public PapyrusReview getReview()
    {
		PapyrusBook book = getBook();
		if (!book.isLoaded())
		{
			// An unloaded book is asked to make its review valid before the review is read.
			book.ensureReviewValid();
		}
        return book.getReview();
    }
    //--------
    //--------
    //--------
	public void setReadingSteps(HashMap<String, PapyrusReadingStep> readingSteps)
	{
		PapyrusBook book = getBook();
		book.setReadingSteps(readingSteps);
	}
	//--------
	public HashMap<String, PapyrusReadingStep> getReadingSteps()
	{
		PapyrusBook book = getBook();
		return book.getReadingSteps();
	}
	//--------
	//--------
	//--------
    public float getProgressForReadingSteps()
    {
        // Progress is the summed progress of all steps over their summed length, not an average of
        // per-step ratios.
        HashMap<String, PapyrusReadingStep> dictionary = getBook().getReadingSteps();
        //--------
        float totalLength = 0;
        float currentLength = 0;
        //--------
        for (PapyrusReadingStep readingStep : dictionary.values())
        {
            totalLength += readingStep.getLength();
            currentLength += readingStep.getProgress();
        }
        //--------
        if (totalLength > 0)
        {
            // The ratio is capped at 1 in case progress values add up to more than the lengths.
            return Math.min(currentLength / totalLength, (float)1);
        }
        return 0;
    }
    //--------
    //--------
    //--------
    public void setSyncStepsWithVersion(HashMap<String, PapyrusReadingStep> dictionary, int version)
    {
		// The map is copied before storing, and the new content is written to the sync-steps file
		// along with the version.
		mSyncSteps = new HashMap<String, PapyrusReadingStep>(dictionary);
        mVersionOfSyncSteps = version;
        //--------
        saveSyncSteps();
    }
    //--------
    public HashMap<String, PapyrusReadingStep> getSyncSteps()
    {
		if (mSyncSteps == null)
		{
			loadSyncSteps();
		}
		// A copy is returned so the cached map can only change through setSyncStepsWithVersion.
		return new HashMap<String, PapyrusReadingStep>(mSyncSteps);
    }
    //--------
	//--------
	//--------
	public void ensureSyncStepsValid()
	{
		if (mSyncSteps == null)
		{
			loadSyncSteps();
		}
	}
	//--------
	//--------
	//--------
	public float getFileProgress()
	{
		float progress = 0;
		//--------
		if (mFileSize > 0)
		{
			// Dividing as doubles keeps precision for large byte counts; for example, 512 of 2048
			// bytes gives 0.25. The result is not capped at 1.
			progress = (float)((double)mReceivedSize / (double)mFileSize);
		}
		//--------
		return progress;
	}
	//--------
	//--------
	//--------
	public float getReadingProgress()
	{
		long location = getBook().getRecentLocationForEpisode(null);
		long volume = getVolume();
		// A volume of 0 or 1 leaves no range to divide by, so progress is 0.
		if (volume <= 1)
		{
			return 0;
		}
		// Example: volume 101 and location 50 give 50 / 100 = 0.5, and the last location 100 gives
		// 1.0.
		return (float)location / (float)(volume - 1);		// location starts '0'
	}
	//--------
	//--------
	//--------
    public boolean containsKeywords(ArrayList<String> keywords)
    {
		// Every keyword must occur, case-sensitively, as a substring of at least one String value
		// in the store item's data dictionary; an empty keyword list returns true.
		StoreItem storeItem = mMainStore.getItemForIdentifier(mIdentifier);
		//--------
        for (String keyword : keywords)
        {
            boolean isFound = false;
            //--------
            if (storeItem == null)
            {
                return false;
            }
            for (Object valueObject : storeItem.getDataDict().values())
            {
                // Non-string values such as numbers and dates are ignored in the search.
                if (valueObject instanceof String)
                {
                    String valueString = valueObject.toString();
                    if (valueString.contains(keyword))
                    {
                        isFound = true;
                    }
                }
            }
            //--------
            if (!isFound)
            {
                return false;
            }
        }
        //--------
        return true;
    }
	//--------
	//--------
	//--------
    private void updateNumberOfMarks()
	{
		// All counts are reset first so that a mark removed since the last count is not still
		// counted.
		PapyrusBook book = getBook();
		//--------
		mNumberOfBookmarks = 0;
		mNumberOfHighlights = 0;
        mNumberOfMemos = 0;
        mNumberOfClipMarks = 0;
		mNumberOfQuestionMarks = 0;
		//--------
		for (PapyrusMark mark : book.getMarks())
		{
			// Highlights are split by their note: a highlight whose note text is not empty counts
			// as a memo, otherwise as a plain highlight.
			if (mark instanceof PapyrusHighlight)
			{
                PapyrusHighlight highlight = (PapyrusHighlight)mark;
                //--------
                String text = highlight.getNoteText();
                // The note text is read without a null check, so a highlight's note text is
                // expected to be non-null here.
                if (text.length() > 0)
                {
                    mNumberOfMemos++;
                }
                else
                {
                    mNumberOfHighlights++;
                }
			}
			else if (mark instanceof PapyrusBookmark)
			{
				mNumberOfBookmarks++;
			}
			else if (mark instanceof PapyrusClipMark)
			{
				mNumberOfClipMarks++;
			}
			else if (mark instanceof PapyrusQuestionMark)
			{
				mNumberOfQuestionMarks++;
			}
		}
	}
	//--------
	//--------
	//--------
	private void loadData()
	{
		String path = getPathForDataFile();
		// If the file cannot be read the dictionary is null, and each field below takes its
		// default: null, 0, false, or true for notReading.
		HashMap<String, Object> data = NSDictionary.getDictionaryWithContentsOfFile(path);
		//--------
		mType = ( data != null) ? NSDictionary.getStringForKey(data, "type" ) : null;
		if (mType == null)
		{
			// The same default as in the constructor, so an item without a stored type is never
			// treated as valid.
			mType = "invalid";
		}
		//--------
		mProduct = ( data != null ) ? NSDictionary.getStringForKey( data, "product" ) : null;
		mSeedKey = ( data != null ) ? NSDictionary.getStringForKey( data, "seedKey" ) : null;
		//--------
		mTitle = ( data != null ) ? NSDictionary.getStringForKey( data, "title" ) : null;
		mShortTitle = ( data != null ) ? NSDictionary.getStringForKey( data, "shortTitle" ) : null;
		mAuthor = ( data != null ) ? NSDictionary.getStringForKey( data, "author" ) : null;
		mPublisher = ( data != null ) ? NSDictionary.getStringForKey( data, "publisher" ) : null;
		mPublicationDate = ( data != null ) ? NSDictionary.getDateForKey( data, "publicationDate" ) : null;
		mSeries = ( data != null ) ? NSDictionary.getArrayForKey( data, "series" ) : null;
		//--------
		mVolume = ( data != null ) ? NSDictionary.getNumberForKey( data, "volume", 0 ).longValue() : 0;
		mNumberOfPages = ( data != null ) ? NSDictionary.getNumberForKey( data, "numberOfPages", 0 ).intValue() : 0;
		mCurrentPage = ( data != null ) ? NSDictionary.getNumberForKey( data, "currentPage", 0 ).intValue() : 0;
		//--------
		mNumberOfBookmarks = ( data != null ) ? NSDictionary.getNumberForKey( data, "numberOfBookmarks", 0 ).intValue() : 0;
        mNumberOfHighlights = ( data != null ) ? NSDictionary.getNumberForKey( data, "numberOfHighlights", 0 ).intValue() : 0;
        mNumberOfMemos = ( data != null ) ? NSDictionary.getNumberForKey( data, "numberOfMemos", 0 ).intValue() : 0;
        mNumberOfClipMarks = ( data != null ) ? NSDictionary.getNumberForKey( data, "numberOfClipMarks", 0 ).intValue() : 0;
		mNumberOfQuestionMarks = ( data != null ) ? NSDictionary.getNumberForKey( data, "numberOfQuestionMarks", 0 ).intValue() : 0;
		//--------
		mNumberOfReadingTracks = ( data != null ) ? NSDictionary.getNumberForKey( data, "numberOfReadingTracks", 0 ).intValue() : 0;
		mNumberOfAudioTracks = ( data != null ) ? NSDictionary.getNumberForKey( data, "numberOfAudioTracks", 0 ).intValue() : 0;
		//--------
		mReadingDone = ( data != null ) ? NSDictionary.getBoolForKey( data, "readingDone" ) : false;
		// Missing from the file counts as not reading, matching the constructor's default.
		mNotReading = ( data != null ) ? NSDictionary.getBoolForKey( data, "notReading", true ) : true;
		mStorageSize = ( data != null ) ? NSDictionary.getNumberForKey( data, "storageSize", 0 ).longValue() : 0;
		//--------
		mLastReadingDate = ( data != null ) ? NSDictionary.getDateForKey( data, "lastReadingDate" ) : null;
        mExpiredDate = ( data != null ) ? NSDictionary.getDateForKey(data, "expiredDate") : null;
        mDownloadDate = ( data != null ) ? NSDictionary.getDateForKey(data, "downloadDate") : null;
	}
	//--------
	//--------
	//--------
	private void saveData()
	{
		// Null strings and dates are left out of the dictionary instead of being written, so
		// loadData reads them back as null.
		HashMap<String, Object> data = new HashMap<String, Object>();
		//--------
		if (mType != null)
		{
			data.put("type", mType);
		}
		//--------
		if (mProduct != null)
		{
			data.put("product", mProduct);
		}
		if (mSeedKey != null)
		{
			data.put("seedKey", mSeedKey);
		}
		//--------
		if (getTitle() != null)
		{
			data.put("title", getTitle());
		}
		if (getShortTitle() != null)
		{
			data.put("shortTitle", getShortTitle());
		}
		if (getAuthor() != null)
		{
			data.put("author", getAuthor());
		}
		if (getPublisher() != null)
		{
			data.put("publisher", getPublisher());
		}
		if (getPublicationDate() != null)
		{
			data.put("publicationDate", getPublicationDate());
		}
		if (getSeries() != null)
		{
			data.put("series", getSeries());
		}
		//--------
		data.put("volume", mVolume);
		data.put("numberOfPages", mNumberOfPages);
		data.put("currentPage", mCurrentPage);
		//--------
		data.put("numberOfBookmarks", mNumberOfBookmarks);
		data.put("numberOfHighlights", mNumberOfHighlights);
		data.put("numberOfMemos", mNumberOfMemos);
		data.put("numberOfClipMarks", mNumberOfClipMarks);
		data.put("numberOfQuestionMarks", mNumberOfQuestionMarks);
		//--------
		data.put("numberOfReadingTracks", mNumberOfReadingTracks);
		data.put("numberOfAudioTracks", mNumberOfAudioTracks);
		//--------
		data.put("readingDone", mReadingDone);
		data.put("notReading", mNotReading);
		data.put("storageSize", mStorageSize);
		//--------
		if (mLastReadingDate != null)
		{
			data.put("lastReadingDate", mLastReadingDate);
		}
		//--------
		if (mExpiredDate != null)
		{
			data.put("expiredDate", mExpiredDate);
		}
		//--------
        if (mDownloadDate != null)
        {
            data.put("downloadDate", mDownloadDate);
        }
        //--------
		BKAsyncWriter.getSharedWriter().writeToFileWithObject(getPathForDataFile(), data);
	}
	//--------
	//--------
	//--------
	private void discardData()
	{
		String path = getPathForDataFile();
		// After the file is removed, loadData finds nothing and resets every persisted field to
		// its default.
		BKFileManager.removeItemAtPath(path);
		//--------
		loadData();
	}
	//--------
	//--------
	//--------
	private String getPathForDataFile()
	{
		// The main record file is "<identifier>.xml" inside the base path.
		String pathComponent = String.format("%s.xml", mIdentifier);
		return NSString.getStringByAppendingPathComponent(mBasePath, pathComponent);
	}
	//--------
	//--------
	//--------
	private void loadSyncMarks() {
		//--------
		HashMap<String, Object> data = NSDictionary.getDictionaryWithContentsOfFile(getPathForSyncMarks());
		// Both the marks array and the version come from the sync-marks file; an item that has
		// never been synced starts with version 0.
		ArrayList<HashMap<String, Object>> marksData = NSDictionary.getSafeArrayForKey(data, "marks");
		mSyncMarks = new ArrayList<PapyrusMark>(marksData.size());
		mVersionOfSyncMarks = NSDictionary.getNumberForKey(data, "version", 0).intValue();
		//--------
		for (HashMap<String, Object> markData : marksData)
		{
			//--------
			String type = NSDictionary.getStringForKey(markData, "type");
			//--------
			PapyrusMark mark = PapyrusBook.createMarkForType(type);
			mark.setLocation(NSDictionary.getNumberForKey(markData, "location", 0).longValue());
			mark.setLength(NSDictionary.getNumberForKey(markData, "length", 0).longValue());
			mark.setVolume(NSDictionary.getNumberForKey(markData, "volume", 0).longValue());
			mark.setMarkedTime(NSDictionary.getDateForKey(markData, "markedTime"));
            mark.setPreviewText(NSDictionary.getStringForKey(markData, "previewText"));
			mark.setSource(NSDictionary.getStringForKey(markData, "source"));
			//--------
			if (mark instanceof PapyrusReadingMark)
			{
				if (mark instanceof PapyrusHighlight)
				{
					PapyrusHighlight highlight = (PapyrusHighlight)mark;
					//--------
					highlight.setColorIndex(NSDictionary.getNumberForKey(markData, "color", 0).intValue());
					highlight.setNoteText(NSDictionary.getStringForKey(markData, "noteText"));
				}
			}
			//--------
			if (mark instanceof PapyrusInputMark)
			{
				PapyrusInputMark inputMark = (PapyrusInputMark)mark;
				//--------
				inputMark.setStatesDict(NSDictionary.getDictionaryForKey(markData, "statesDict"));
				inputMark.setQuestion(NSDictionary.getStringForKey(markData, "question"));
				inputMark.setRightAnswer(NSDictionary.getBoolForKey(markData, "rightAnswer"));
				//--------
				if (mark instanceof PapyrusObjectMark)
				{
					PapyrusObjectMark objectMark = (PapyrusObjectMark)mark;
					objectMark.setIdentifier(NSDictionary.getStringForKey(markData, "id"));
				}
				//--------
				if (mark instanceof PapyrusGroupMark)
				{
					PapyrusGroupMark groupMark = (PapyrusGroupMark)mark;
					groupMark.setGroup(NSDictionary.getStringForKey(markData, "group"));
				}
			}
			//--------
			if (mark instanceof PapyrusSectionMark)
			{
				PapyrusSectionMark sectionMark = (PapyrusSectionMark)mark;
				sectionMark.setIdentifier(NSDictionary.getStringForKey(markData, "id"));
			}
			//--------
			mSyncMarks.add(mark);
		}
	}
	//--------
	//--------
	//--------
	private void saveSyncMarks()
	{
		// Writes the whole mSyncMarks list; it is called right after setSyncMarks assigns the
		// list, so the list is non-null here.
		HashMap<String, Object> data = new HashMap<String, Object>();
		//--------
		ArrayList<HashMap<String, Object>> marksData = new ArrayList<HashMap<String, Object>>(mSyncMarks.size());
		//--------
		for (PapyrusMark mark : mSyncMarks)
		{
			HashMap<String, Object> markData = new HashMap<String, Object>();
			//--------
			markData.put("type", mark.getType());
			markData.put("location", mark.getLocation());
			markData.put("length", mark.getLength());
			markData.put("volume", mark.getVolume());
			markData.put("markedTime", mark.getMarkedTime());
            markData.put("previewText", mark.getPreviewText());
			markData.put("source", mark.getSource());
			//--------
			if (mark instanceof PapyrusReadingMark)
			{
				if (mark instanceof PapyrusHighlight)
				{
					PapyrusHighlight highlight = (PapyrusHighlight)mark;
					//--------
					markData.put("color", highlight.getColorIndex());
					markData.put("noteText", highlight.getNoteText());
				}
			}
			//--------
			if (mark instanceof PapyrusInputMark)
			{
				PapyrusInputMark inputMark = (PapyrusInputMark)mark;
				//--------
				markData.put("statesDict", inputMark.getStatesDict());
				markData.put("question", inputMark.getQuestion());
				markData.put("rightAnswer", inputMark.isRightAnswer());
				//--------
				if (mark instanceof PapyrusObjectMark)
				{
					PapyrusObjectMark objectMark = (PapyrusObjectMark)mark;
					markData.put("id", objectMark.getIdentifier());
				}
				//--------
				if (mark instanceof PapyrusGroupMark)
				{
					PapyrusGroupMark groupMark = (PapyrusGroupMark)mark;
					markData.put("group", groupMark.getGroup());
				}
			}
			//--------
			if (mark instanceof PapyrusSectionMark)
			{
				PapyrusSectionMark sectionMark = (PapyrusSectionMark)mark;
				markData.put("id", sectionMark.getIdentifier());
			}
			//--------
			marksData.add(markData);
		}
		//--------
		data.put("marks", marksData);
		data.put("version", mVersionOfSyncMarks);
		//--------
		NSDictionary.writeToFile(data, getPathForSyncMarks(), true);
	}
	//--------
	//--------
	//--------
	private void discardSyncMarks()
	{
		// The file is deleted and the cached list cleared rather than set to null, so the item
		// keeps an empty list and version 0 until new marks are set.
		String path = getPathForSyncMarks();
		BKFileManager.removeItemAtPath(path);
		//--------
		if (mSyncMarks != null)
		{
			mSyncMarks.clear();
		}
        //--------
		mVersionOfSyncMarks = 0;
	}
	//--------
	//--------
	//--------
	private String getPathForSyncMarks()
	{
		// The sync-marks file is "<identifier>_syncmarks.xml", joined to the base path with a
		// plain slash.
		String pathComponent = String.format("%s_syncmarks.xml", mIdentifier);
		return String.format("%s/%s", mBasePath, pathComponent);
	}
	//--------
	//--------
	//--------
	private void loadSyncSteps() {
        //--------
		HashMap<String, Object> data = NSDictionary.getDictionaryWithContentsOfFile(getPathForSyncSteps());
		// Steps are stored as a dictionary keyed by step identifier, and each key becomes the
		// identifier of the rebuilt PapyrusReadingStep.
		HashMap<String, Object> stepsData = NSDictionary.getSafeDictionaryForKey(data, "steps");
		mSyncSteps = new HashMap<String, PapyrusReadingStep>(stepsData.size());
		mVersionOfSyncSteps = NSDictionary.getNumberForKey(data, "version", 0).intValue();
        //--------
		for (String identifier : stepsData.keySet())
		{
			// Each value is assumed to be a dictionary; the cast is unchecked, so a value of
			// another kind only fails when it is used.
			HashMap<String, Object> stepData = (HashMap<String, Object>)stepsData.get(identifier);
			//--------
			PapyrusReadingStep readingStep = new PapyrusReadingStep(identifier);
			readingStep.setLocation(NSDictionary.getNumberForKey(stepData, "location", 0).longValue());
			readingStep.setLength(NSDictionary.getNumberForKey(stepData, "length", 0).longValue());
			readingStep.setPosition(NSDictionary.getNumberForKey(stepData, "position", 0).longValue());
			readingStep.setSource(NSDictionary.getStringForKey(stepData, "source"));
			//--------
			mSyncSteps.put(identifier, readingStep);
		}
	}
	//--------
	//--------
	//--------
	private void saveSyncSteps()
	{
		// Writes the whole step map; like saveSyncMarks, it runs only after the map has been
		// assigned.
		HashMap<String, Object> data = new HashMap<String, Object>();
		//--------
		HashMap<String, Object> stepsData = new HashMap<String, Object>(mSyncSteps.size());
		//--------
		for (PapyrusReadingStep readingStep : mSyncSteps.values())
		{
			HashMap<String, Object> stepData = new HashMap<String, Object>();
			//--------
			stepData.put("location", readingStep.getLocation());
			stepData.put("length", readingStep.getLength());
			stepData.put("position", readingStep.getPosition());
			stepData.put("source", readingStep.getSource());
			//--------
			stepsData.put(readingStep.getIdentifier(), stepData);
		}
		//--------
		data.put("steps", stepsData);
		data.put("version", mVersionOfSyncSteps);
        //--------
		NSDictionary.writeToFile(data, getPathForSyncSteps(), true);
	}
	//--------
	//--------
	//--------
	private void discardSyncSteps()
	{
		// Same pattern as discardSyncMarks: the file is deleted, the map is cleared but kept, and
		// the version drops to 0.
		String path = getPathForSyncSteps();
		BKFileManager.removeItemAtPath(path);
		//--------
		if (mSyncSteps != null)
		{
			mSyncSteps.clear();
		}
        //--------
		mVersionOfSyncSteps = 0;
	}
	//--------
	//--------
	//--------
	private String getPathForSyncSteps()
	{
		// The sync-steps file is "<identifier>_syncsteps.xml" in the same base directory.
		String pathComponent = String.format( "%s_syncsteps.xml", mIdentifier );
		return String.format("%s/%s", mBasePath, pathComponent);
	}
	//--------
	//--------
	//--------
	@Override
	public boolean equals(Object other)
	{
		//--------
		if (other instanceof MyBooksItem)
		{
			MyBooksItem otherItem = (MyBooksItem)other;
			//--------
			//--------
			if (otherItem == this)
			{
				return true;
			}
			//--------
			//--------
			if (otherItem.getIdentifier().equals(mIdentifier) && otherItem.getType().equals(mType))
			{
				return true;
			}
		}
		// Anything else, including other types, falls back to Object.equals, which here compares
		// identity.
		return super.equals(other);
	}
	//--------
	@Override
	public int hashCode()
	{
		// Only the identifier is hashed, so items that equals treats as the same always land in
		// the same hash bucket.
		return (mIdentifier != null) ? mIdentifier.hashCode() : 0;
	}
}//class
