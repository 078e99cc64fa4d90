/*
 * Collects response bytes and parses them as JSON into a dictionary or an array for the request
 * subclasses. appendData is called with each chunk received. buildData then joins the bytes,
 * decodes them as text and keeps the parsed result in mDataDict or mDataArray.
 */
package net.jalsavo.papyrus.payment;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DataUtils;
import net.jalsavo.papyrus.basekit.NSString;

public class JalsavoPaymentDataRequest extends JalsavoPaymentRequest {

    /**
     * Bytes received so far, in arrival order, boxed one per element.
     */
    protected ArrayList<Byte> mData;
    private HashMap<String,Object> mDataDict;
    private ArrayList<Object> mDataArray;

    public JalsavoPaymentDataRequest()
    {
        super();

        mData = new ArrayList<Byte>();
    }

    public void setDataDict(HashMap<String,Object> dict)
    {
        mDataDict = dict;
    }

    public HashMap<String,Object> getDataDict()
    {
        return mDataDict;
    }

    public void setDataArray(ArrayList<Object> array)
    {
        mDataArray = array;
    }

    public ArrayList<Object> getDataArray()
    {
        return mDataArray;
    }

    /**
     * Returns true when the text parses to a JSON object or array, and false otherwise. The
     * matching field is replaced and the other is left unchanged.
     */
    public boolean buildData()
    {
        byte[] buffer = DataUtils.getDataWithArray(mData);
        String text = NSString.getStringWithData(buffer);

        if (BaseKit.isDebuggable()) Log.d("JalsavoPaymentRequest", text);

        Object obj = BKJsonParser.parseText(text);
        if (obj instanceof HashMap<?,?>) {
            mDataDict = (HashMap<String,Object>)obj;
            return true;
        }
        if (obj instanceof ArrayList<?>) {
            mDataArray = (ArrayList<Object>)obj;
            return true;
        }
        return false;
    }

    /**
     * Copies the first len bytes of buffer, so len must not exceed buffer.length.
     */
    public void appendData(byte[] buffer, int len)
    {
        for (int i = 0; i < len; i++) {
            mData.add(Byte.valueOf(buffer[i]));
        }
    }
}
