/*
 * Moves a cursor through an ordered list of media sync blocks. Every move or set call stores its
 * result in mCurrentBlock, which may be null, and copies only non-null results into
 * mPreviousBlock. moveToNextBlock steps from mPreviousBlock, so a failed lookup leaves the
 * position in place instead of losing it.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;

public class PapyrusMediaSyncer
{
    protected ArrayList<PapyrusMediaSyncBlock> mBlocks;

    /**
     * Last block actually reached; the constructor seeds it with the first block, so calling
     * moveToNextBlock before any other move returns block 1, not block 0.
     */
    private PapyrusMediaSyncBlock mPreviousBlock;
    /**
     * Result of the latest move or set, null when that lookup found nothing.
     */
    private PapyrusMediaSyncBlock mCurrentBlock;

    public PapyrusMediaSyncer(ArrayList<PapyrusMediaSyncBlock> blocks)
    {
        mBlocks = NSArray.safeArray(blocks);
        if (mBlocks.size() > 0)
            mPreviousBlock = mBlocks.get(0);
    }

    public ArrayList<PapyrusMediaSyncBlock> getBlocks()
    {
        return mBlocks;
    }

    public PapyrusMediaSyncBlock getCurrentBlock()
    {
        return mCurrentBlock;
    }

    public PapyrusMediaSyncBlock getPreviousBlock()
    {
        return mPreviousBlock;
    }

    public void setTimeForMediaName(long time, String mediaName)
    {
        // mediaName must be non-null because equals is called on it; a miss clears the current
        // block but keeps the previous one.
        PapyrusMediaSyncBlock mediaBlock = queryBlockForTime(time, mediaName);
        if (mediaBlock != null)
            mPreviousBlock = mediaBlock;
        mCurrentBlock = mediaBlock;
    }

    public PapyrusMediaSyncBlock getFirstBlock()
    {
        return NSArray.getFirstObject(mBlocks);
    }

    public PapyrusMediaSyncBlock getLastBlock()
    {
        return NSArray.getLastObject(mBlocks);
    }

    public boolean hasBlockForIdentifier(String identifier)
    {
        return queryBlockForIdentifier(identifier) != null;
    }

    public boolean hasBlocks()
    {
        return mBlocks.size() > 0;
    }

    /**
     * Use this to start at block 0; on an empty list it returns null and leaves mPreviousBlock
     * untouched.
     */
    public PapyrusMediaSyncBlock moveToFirstBlock()
    {
        PapyrusMediaSyncBlock mediaBlock = null;
        if (mBlocks.size() > 0)
            mediaBlock = mBlocks.get(0);
        if (mediaBlock != null)
            mPreviousBlock = mediaBlock;
        mCurrentBlock = mediaBlock;

        return mediaBlock;
    }

    public PapyrusMediaSyncBlock moveToNextBlock()
    {
        // Locates the anchor block by looking it up in the list, then takes the next index: with
        // three blocks and the anchor at index 2, index 3 is not below size 3, so the result is
        // null and the anchor stays at index 2.
        final PapyrusMediaSyncBlock previousBlock = mPreviousBlock;
        int previousBlockIndex = BaseKit.NotFound;
        if (previousBlock != null) {
            previousBlockIndex = NSArray.getIndexOfObject(mBlocks, previousBlock);
        }

        int nextBlockIndex = BaseKit.NotFound;
        if (previousBlockIndex != BaseKit.NotFound) {
            nextBlockIndex = previousBlockIndex + 1;
        }

        PapyrusMediaSyncBlock mediaBlock = null;
        if (mBlocks.size() > nextBlockIndex)
            mediaBlock = mBlocks.get(nextBlockIndex);

        if (mediaBlock != null)
            mPreviousBlock = mediaBlock;
        mCurrentBlock = mediaBlock;

        return mediaBlock;
    }

    public PapyrusMediaSyncBlock moveToNextBlockForTime(long time)
    {
        // Ignores media names and relies on list order, so it returns the block holding the time
        // or else the first block that starts after it.
        PapyrusMediaSyncBlock mediaBlock = queryNearestBlockForTime(time);
        if (mediaBlock != null)
            mPreviousBlock = mediaBlock;
        mCurrentBlock = mediaBlock;

        return mediaBlock;
    }

    public PapyrusMediaSyncBlock moveToBlockForIdentifier(String identifier)
    {
        PapyrusMediaSyncBlock mediaBlock = queryBlockForIdentifier(identifier);
        if (mediaBlock != null)
            mPreviousBlock = mediaBlock;
        mCurrentBlock = mediaBlock;

        return mediaBlock;
    }

    private PapyrusMediaSyncBlock queryBlockForTime(long time, String mediaName)
    {
        // Returns the first block in list order whose media name matches and whose span contains
        // the time.
        for (PapyrusMediaSyncBlock mediaBlock : mBlocks) {
            if (mediaName.equals(mediaBlock.getMediaName())) {
                if (mediaBlock.containsTime(time))
                    return mediaBlock;
            }
        }
        return null;
    }

    private PapyrusMediaSyncBlock queryNearestBlockForTime(long time)
    {
        PapyrusMediaSyncBlock blockA = null;

        for (PapyrusMediaSyncBlock mediaBlock : mBlocks) {
            // With blocks [0,1000) and [2000,3000), time 500 gives the first, 1500 gives the
            // second (next to start), and 3500 gives null.
            if (mediaBlock.containsTime(time) || time < mediaBlock.getBeginTime()) {
                blockA = mediaBlock;
                break;
            }
        }

        return blockA;
    }


    private PapyrusMediaSyncBlock queryBlockForIdentifier(String identifier)
    {
        for (PapyrusMediaSyncBlock mediaBlock : mBlocks) {
            if (identifier.equals(mediaBlock.getIdentifier()))
                return mediaBlock;
        }
        return null;
    }
}
