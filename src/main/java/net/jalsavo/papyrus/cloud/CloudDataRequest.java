/*
 * Base class for cloud requests whose reply is JSON. Callers pass the raw response to appendData
 * in chunks and call buildData once the body is complete. After that, getDataDict or getDataArray
 * holds the parsed result, depending on whether the top level was an object or an array.
 */
package net.jalsavo.papyrus.cloud;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DataUtils;
import net.jalsavo.papyrus.basekit.NSString;

public class CloudDataRequest extends CloudRequest {
    /**
     * Response bytes build up here across appendData calls and are never cleared.
     */
    protected ArrayList<Byte> mData;
    private HashMap<String,Object> mDataDict;
    private ArrayList<Object> mDataArray;

    public CloudDataRequest() {
        super();
        mData = new ArrayList<>();
    }

    // public

    public HashMap<String,Object> getDataDict() { return mDataDict; }
    public ArrayList<Object> getDataArray() { return mDataArray; }

    /**
     * Returns true only when the top level is an object, stored as a map, or an array. Any other
     * parse result leaves both fields unchanged and returns false. Calling this before all chunks
     * arrive parses a partial body.
     */
    public boolean buildData() {
        boolean result = false;
        String json = NSString.getStringWithData(DataUtils.getDataWithArray(mData));

        if (BaseKit.isDebuggable())
            Log.d("CloudRequest", json);

        Object object = BKJsonParser.parseText(json);
        if (object instanceof HashMap) {
            mDataDict = (HashMap<String, Object>) object;
            result = true;
        }
        else if (object instanceof ArrayList) {
            mDataArray = (ArrayList<Object>) object;
            result = true;
        }

        return result;
    }

    /**
     * Only the first count bytes are copied, so a reused read buffer can be passed with a stale
     * tail. count must not exceed bytes.length.
     */
    public void appendData(byte[] bytes, int count) {
        for (int i = 0; i < count; i++)
            mData.add(bytes[i]);
    }
}
