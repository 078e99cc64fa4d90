/*
 * Uploads an item's full mark list with a PUT to "<user id>/marks/<item id>". The constructor
 * flattens each PapyrusMark into a map of plain values, adding fields according to the mark's
 * runtime type. It sends the list under "marks" together with mark_list_version.
 * CloudMarkListRequest reads from the same path.
 */
package net.jalsavo.papyrus.cloud;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusGroupMark;
import net.jalsavo.papyrus.PapyrusHighlight;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObjectMark;
import net.jalsavo.papyrus.PapyrusReadingMark;

public class CloudMarkListRegisterRequest extends CloudDataRequest {
    private CloudItem mItem;
    private ArrayList<PapyrusMark> mMarks;

    /**
     * The marks list must not be null, and each mark needs a non-null marked time.
     */
    public CloudMarkListRegisterRequest(CloudItem item, ArrayList<PapyrusMark> marks, int markListVersion) {
        super();

        mItem = item;
        mMarks = marks;

        // One map is built per mark, in the order of the given list.
        ArrayList<Object> array = new ArrayList<Object>();

        for (PapyrusMark mark : mMarks) {
            HashMap<String, Object> dict = new HashMap<String, Object>();

            dict.put("type", mark.getType());
            dict.put("location", mark.getLocation());
            dict.put("length", mark.getLength());
            dict.put("volume", mark.getVolume());
            // Whole seconds since the epoch: integer division drops the milliseconds, so 1500 ms
            // becomes 1.
            dict.put("marked_time", mark.getMarkedTime().getTime() / 1000);
            dict.put("preview_text", mark.getPreviewText());

            // Only highlights add color and note_text.
            if (mark instanceof PapyrusReadingMark) {
                if (mark instanceof PapyrusHighlight) {
                    PapyrusHighlight highlight = (PapyrusHighlight)mark;
                    dict.put("color", highlight.getColorIndex());
                    dict.put("note_text", highlight.getNoteText());
                }
            }

            // Only input marks add states_dict, question and right_answer, and only then are the
            // object and group checks made. A mark of either of those types that is not an input
            // mark therefore gets no id or group. The two inner checks are separate, not
            // exclusive.
            if (mark instanceof PapyrusInputMark) {
                PapyrusInputMark inputMark = (PapyrusInputMark)mark;
                dict.put("states_dict", inputMark.getStatesDict());
                dict.put("question", inputMark.getQuestion());
                dict.put("right_answer", inputMark.isRightAnswer());

                if (mark instanceof PapyrusObjectMark) {
                    PapyrusObjectMark objectMark = (PapyrusObjectMark)mark;
                    dict.put("id", objectMark.getIdentifier());
                }

                if (mark instanceof PapyrusGroupMark) {
                    PapyrusGroupMark groupMark = (PapyrusGroupMark)mark;
                    dict.put("group", groupMark.getGroup());
                }
            }

            array.add(dict);
        }

        // The version is sent next to the marks, as the read request sends it.
        setValueForKey("marks", array);
        setValueForKey("mark_list_version", markListVersion);
    }

    // public

    public CloudItem getItem() { return mItem; }
    public ArrayList<PapyrusMark> getMarks() {
        return mMarks;
    }

    // override

    @Override
    public boolean isRelatedToItem(CloudItem item) {
        if (mItem.getIdentifier().equals(item.getIdentifier()))
            return true;
        return false;
    }

    @Override
    public String getPathForURL() {
        return String.format("%s/marks/%s", getUserID(), mItem.getIdentifier());
    }

    @Override
    public String getHttpMethod() {
        return "PUT";
    }
}
