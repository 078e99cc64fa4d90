/*
 * A plain holder for a review: its text, when it was last updated and a source string, each set
 * and read through its own accessor with no checks.
 */
package net.jalsavo.papyrus;

import java.util.Date;

public class PapyrusReview {
    //====================================================================================================
    // Properties
    //====================================================================================================

    private String mText;
    public void setText(String text) {
        mText = text;
    }
    public String getText() {
        return mText;
    }

    private Date mUpdatedTime;
    /**
     * The Date is stored as given, not copied, so changing that object later also changes this
     * review's date.
     */
    public void setUpdatedDate(Date updatedTime) {
        mUpdatedTime = updatedTime;
    }
    public Date getUpdatedDate() {
        return mUpdatedTime;
    }

    private String mSource;
    public void setSource(String source) {
        mSource = source;
    }
    public String getSource() {
        return mSource;
    }
}
