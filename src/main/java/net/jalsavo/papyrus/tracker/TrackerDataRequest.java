/*
 * Collects a tracker request's response body and parses it as JSON once loading ends. TrackerAgent
 * feeds bytes in through appendData and then calls buildData. A JSON object root is then readable
 * through getDataDict and an array root through getDataArray.
 */
package net.jalsavo.papyrus.tracker;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DataUtils;
import net.jalsavo.papyrus.basekit.NSString;

public class TrackerDataRequest extends TrackerRequest {
    /**
     * Holds one boxed Byte per received byte, in arrival order across every appendData call.
     */
    protected ArrayList<Byte> mData = new ArrayList<>();
    private HashMap<String,Object> mDataDict;
    private ArrayList<Object> mDataArray;

    public HashMap<String,Object> getDataDict() { return mDataDict; }
    public ArrayList<Object> getDataArray() { return mDataArray; }

    /**
     * Joins the bytes, decodes them to text and parses it. Returns false for any root that is
     * neither a map nor a list, such as a bare string or number, and leaves both results unset.
     */
    public boolean buildData() {
        String string = NSString.getStringWithData(DataUtils.getDataWithArray(mData));
        if (BaseKit.isDebuggable())
            Log.d("TrackerRequest", string);
        Object rootObject = BKJsonParser.parseText(string);
        if (rootObject instanceof HashMap) {
            mDataDict = (HashMap<String,Object>) rootObject;
        } else if (rootObject instanceof ArrayList) {
            mDataArray = (ArrayList<Object>) rootObject;
        } else {
            return false;
        }
        return true;
    }

    public void appendData(byte[] bytes, int nBytesRead) {
        for (int i = 0; i < nBytesRead; i++) {
            mData.add(bytes[i]);
        }
    }
}
