/*
 * Serves as the base for requests whose reply is JSON. Reply bytes accumulate through appendData,
 * then buildData turns them into text, parses it and keeps the result as either a dictionary or an
 * array.
 */
package net.jalsavo.papyrus.store;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DataUtils;
import net.jalsavo.papyrus.basekit.NSString;

public class StoreDataRequest extends StoreRequest {

    /**
     * Each byte is stored boxed, in arrival order across every appendData call.
     */
    protected ArrayList<Byte> mData = new ArrayList<Byte>();

    private HashMap<String, Object> mDataDict;
    private ArrayList<Object> mDataArray;


    public HashMap<String, Object> getDataDict() {
        return mDataDict;
    }


    public ArrayList<Object> getDataArray() {
        return mDataArray;
    }


    //
    // StoreRequest overrides
    //


    public boolean buildData() {

        // The whole buffer is converted at once, so every chunk must have been appended before
        // this runs.
        String text = NSString.getStringWithData(DataUtils.getDataWithArray(mData));
        if (BaseKit.isDebuggable()) {
            Log.d("StoreRequest", text);
        }

        Object obj = BKJsonParser.parseText(text);
        // Only one of the two fields is set per call. A top-level value that is neither a map nor
        // a list makes buildData return false and leaves both fields as they were.
        if (obj instanceof HashMap) {
            mDataDict = (HashMap<String, Object>)obj;
            return true;
        } else if (obj instanceof ArrayList) {
            mDataArray = (ArrayList<Object>)obj;
            return true;
        } else {
            return false;
        }

    }


    public void appendData(byte[] data, int length) {
        // Copies only the first length bytes, so a reused read buffer can be passed with its
        // filled count. A length above data.length throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < length; i++) {
            mData.add(data[i]);
        }
    }

}
