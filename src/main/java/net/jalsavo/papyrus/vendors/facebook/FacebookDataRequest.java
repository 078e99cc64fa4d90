/*
 * Collects response bytes and parses them as JSON. An object result is kept in mDataDict and an
 * array result in mDataArray. FacebookAgent calls appendData for each chunk and buildData once
 * loading has finished.
 */
package net.jalsavo.papyrus.vendors.facebook;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DataUtils;
import net.jalsavo.papyrus.basekit.NSString;

public class FacebookDataRequest extends FacebookRequest {

    private HashMap<String,Object> mDataDict;
    private ArrayList<Object> mDataArray;

    /**
     * Raw response bytes, one boxed element per byte, in arrival order.
     */
    protected ArrayList<Byte> mData = new ArrayList<Byte>();

    public HashMap<String,Object> getDataDict() {
        return mDataDict;
    }

    public ArrayList<Object> getDataArray() {
        return mDataArray;
    }

    /**
     * Decodes the bytes to text and parses it, setting only the field that matches the result
     * type. Returns false when the result is neither a map nor a list, and in that case neither
     * field changes.
     */
    public boolean buildData() {
        String text = NSString.getStringWithData(DataUtils.getDataWithArray(mData));

        if (BaseKit.isDebuggable()) {
            Log.d("FacebookRequest", text);
        }

        Object object = BKJsonParser.parseText(text);
        if (object instanceof HashMap) {
            mDataDict = (HashMap<String,Object>)object;
            return true;
        } else if (object instanceof ArrayList) {
            mDataArray = (ArrayList<Object>)object;
            return true;
        }
        return false;
    }

    public void appendData(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            mData.add(data[i]);
        }
    }
}
