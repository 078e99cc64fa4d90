/*
 * Mark record for audio playback. On top of the location and length from the base mark, it holds a
 * title, an episode name, a note, and a playback time and duration. The no-argument constructor
 * tags it with the "audio" mark type. getComparator orders marks by location, then length, then
 * time, and marks equal on all three compare as 0.
 */
package net.jalsavo.papyrus;

import java.util.Comparator;

public class PapyrusAudioMark extends PapyrusMark
{
    private String mTitle;
	private String mEpisode;
    private String mNoteText;
    private long mTime;
    private long mDuration;

    //----------------------------------------------------------------------------------------------
    //region init methods

    public PapyrusAudioMark() {
        // Uses the shared static type string, so every mark built this way reports "audio".
        super(getMarkType());
    }

    public PapyrusAudioMark(String markType) {
        super(markType);
    }

    //endregion

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

	public void setEpisode(String episode) {
		mEpisode = episode;
	}

	public String getEpisode() {
		return mEpisode;
	}

    public void setNoteText(String noteText) {
        mNoteText = noteText;
    }

    public String getNoteText() {
        return mNoteText;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public long getTime() {
        return mTime;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public long getDuration() {
        return mDuration;
    }

    //----------------------------------------------------------------------------------------------
    //region Static Methods

    public static String getMarkType() {
        return "audio";
    }

    /**
     * Casts both arguments to PapyrusAudioMark, so it suits only lists of audio marks; any other
     * mark type throws ClassCastException. Example: two marks at location 100 with length 0 and
     * times 5000 and 3000 sort the 3000 one first.
     */
    public static Comparator<PapyrusMark> getComparator() {
        return new Comparator<PapyrusMark>() {
            @Override
            public int compare(PapyrusMark lhs, PapyrusMark rhs) {
                PapyrusAudioMark lhsMark = (PapyrusAudioMark)lhs;
                PapyrusAudioMark rhsMark = (PapyrusAudioMark)rhs;

                long lhsLocation = lhsMark.getLocation();
                long rhsLocation = rhsMark.getLocation();
                // Uses < and > rather than subtraction, so large long values cannot overflow the
                // result.
                if (lhsLocation < rhsLocation)
                    return -1;
                else if (lhsLocation > rhsLocation)
                    return 1;

                long lhsLength = lhsMark.getLength();
                long rhsLength = rhsMark.getLength();
                if (lhsLength < rhsLength)
                    return -1;
                else if (lhsLength > rhsLength)
                    return 1;

                long lhsTime = lhsMark.getTime();
                long rhsTime = rhsMark.getTime();
                if (lhsTime < rhsTime)
                    return -1;
                else if (lhsTime > rhsTime)
                    return 1;

                return 0;
            }
        };
    }

    //endregion
}
