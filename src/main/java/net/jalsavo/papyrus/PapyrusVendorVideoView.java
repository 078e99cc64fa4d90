/*
 * Presents a video object whose media is named by a "video-id" string instead of a URL. The
 * property map, action params and media-name calls all feed that string into setVideoID, which
 * does nothing in this class, so nothing loads and getVideoID stays null unless those methods are
 * overridden. Child labels are sorted by their "type" property into title and author lists, and
 * updateInfoLabels writes getTitleForVideo and getAuthorForVideo into them; both return null here,
 * which leaves every label unchanged.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class PapyrusVendorVideoView extends PapyrusVideoObjectView {
    /**
     * Labels whose "type" property is "title"; configureControlsForObjectViews fills this list and
     * resetControls empties it, alongside mAuthorLabels.
     */
    protected ArrayList<PapyrusLabel> mTitleLabels;
    protected ArrayList<PapyrusLabel> mAuthorLabels;

    public PapyrusVendorVideoView(Context context, Rect frame) {
        super(context, frame);
    }

    public void initAttributes() {
        super.initAttributes();
        // Both lists are created here, so configureControlsForObjectViews, resetControls and
        // updateInfoLabels need initAttributes to have run first.
        mTitleLabels = new ArrayList<PapyrusLabel>();
        mAuthorLabels = new ArrayList<PapyrusLabel>();
    }

    /**
     * Ignores both arguments; setMediaName, setProperties and loadVideoWithParams all end up here.
     */
    public void setVideoID(String videoID, BKMediaTime time) {
        // Do nothing.
    }

    public String getVideoID() {
        return null;
    }

    public void setMediaName(String mediaName, BKMediaTime time) {
        setVideoID(mediaName, time);
    }

    public String getMediaName() {
        return getVideoID();
    }

    /**
     * Reads the id from the display unit's own data rather than this view's state, using the same
     * "video-id" key that setProperties and loadVideoWithParams read.
     */
    public String getMediaNameForDisplayUnit(DisplayUnit displayUnit) {
        return NSDictionary.getStringForKey(displayUnit.getDataDict(), "video-id");
    }

    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);
        // Every key is read as a string but only "video-id" has an effect, and it always uses the
        // full media time.
        for (String key : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, key);
            if (key.equals("video-id")) {
                this.setVideoID(value, BKMediaTime.getFullTime());
            }
        }
    }

    protected void loadVideoWithParams(PapyrusActionParams params) {
        // The null default makes a missing "video-id" a no-op, so begin and end times alone load
        // nothing.
        String videoID = params.valueForProperty("video-id", null);
        if (videoID != null) {
            BKMediaTime time = new BKMediaTime();
            time.setBeginTime(params.timeIntervalForProperty("begin-time"));
            time.setEndTime(params.timeIntervalForProperty("end-time"));
            this.setVideoID(videoID, time);
        }
    }

    protected String getTitleForVideo() {
        return null;
    }

    protected String getAuthorForVideo() {
        return null;
    }

    @Override
    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusLabel) {
                PapyrusLabel textView = (PapyrusLabel)objectView;
                // The "" default lets a label with no type fall through both checks; labels of any
                // other type join neither list.
                String type = textView.valueForProperty("type", "");
                if (type.equals("title"))
                    mTitleLabels.add(textView);
                else if (type.equals("author"))
                    mAuthorLabels.add(textView);
            }
        }
        // The labels are collected before the superclass handles the same views.
        super.configureControlsForObjectViews(objectViews);
    }

    @Override
    protected void resetControls() {
        super.resetControls();
        // Clearing after the superclass reset drops labels from the previous set, so a later
        // configure pass does not add them a second time.
        mTitleLabels.clear();
        mAuthorLabels.clear();
    }

    protected void updateInfoLabels() {
        String titleForVideo = this.getTitleForVideo();
        // A null or empty title leaves the labels holding whatever text they had before.
        if (titleForVideo != null && titleForVideo.length() > 0) {
            Iterator<PapyrusLabel> it = mTitleLabels.iterator();
            while (it.hasNext()) {
                PapyrusLabel textView = it.next();
                // Destroyed labels are skipped but stay in the list until resetControls clears it.
                if (!textView.destroyed())
                    textView.setText(titleForVideo);
            }
        }
        String authorForVideo = this.getAuthorForVideo();
        if (authorForVideo != null && authorForVideo.length() > 0) {
            Iterator<PapyrusLabel> it = mAuthorLabels.iterator();
            while (it.hasNext()) {
                PapyrusLabel textView = it.next();
                if (!textView.destroyed())
                    textView.setText(authorForVideo);
            }
        }
    }

    public void release() {
        super.release();
    }
}
