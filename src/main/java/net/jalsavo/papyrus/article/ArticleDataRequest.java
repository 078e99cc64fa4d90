/*
 * Collects a reply's bytes and, once the reply is complete, parses them as JSON into either an
 * object map or a list, which the agent then passes to its delegate.
 */
package net.jalsavo.papyrus.article;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DataUtils;
import net.jalsavo.papyrus.basekit.NSString;

public class ArticleDataRequest extends ArticleRequest {

    private HashMap<String,Object> mDataDict;
    private ArrayList<Object> mDataArray;

    protected ArrayList<Byte> mData;

    public ArticleDataRequest(String article) {
        super(article);

        mData = new ArrayList<>();
    }

    public HashMap<String,Object> getDataDict() {
        return mDataDict;
    }

    public ArrayList<Object> getDataArray() {
        return mDataArray;
    }

    /**
     * Decodes all collected bytes to a string and parses it. A JSON object fills the dict and a
     * JSON array fills the array; anything else, including a null result, returns false and leaves
     * both unset.
     */
    public boolean buildData() {
        String dataString = NSString.getStringWithData(DataUtils.getDataWithArray(mData));
        if (BaseKit.isDebuggable()) {
            Log.d("ArticleRequest",dataString);
        }

        Object obj = BKJsonParser.parseText(dataString);
        if (obj instanceof HashMap) {
            mDataDict = (HashMap<String,Object>)obj;
            return true;
        }
        else  if (obj instanceof ArrayList) {
            mDataArray = (ArrayList<Object>)obj;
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
