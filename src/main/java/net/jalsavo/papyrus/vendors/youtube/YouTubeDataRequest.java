/*
 * Collects response bytes through appendData; buildData then decodes them as text, parses the JSON
 * and keeps the result as either a map or a list. The list and search subclasses read the map for
 * the next page token.
 */
package net.jalsavo.papyrus.vendors.youtube;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DataUtils;
import net.jalsavo.papyrus.basekit.NSString;

public class YouTubeDataRequest extends YouTubeRequest {
	protected ArrayList<Byte> mData;
	private HashMap<String,Object> mDataDict;
	private ArrayList<Object> mDataArray;
	
	public YouTubeDataRequest() {
		mData=new ArrayList<Byte>();
	}
	
	public HashMap<String,Object> getDataDict() {
		return mDataDict;
	}
	
	public ArrayList<Object> getDataArray() {
		return mDataArray;
	}
	
	public boolean buildData() {
		String jsonText=NSString.getStringWithData(DataUtils.getDataWithArray(mData));
        
		if(BaseKit.isDebuggable()) {
			Log.d("YouTubeRequest",jsonText);
		}
		
		Object responseObj=BKJsonParser.parseText(jsonText);
		// Each call sets at most one of the two fields. A result that is neither a map nor a list
		// leaves both unchanged and returns false.
		if(responseObj instanceof HashMap) {
			mDataDict=(HashMap<String,Object>)responseObj;
			return true;
		} else if(responseObj instanceof ArrayList) {
			mDataArray=(ArrayList<Object>)responseObj;
			return true;
		}

		return false;
	}
	
	public void appendData(byte[] aBytes,int aLength) {
		// Copies the first aLength bytes one by one; a length greater than aBytes.length throws
		// ArrayIndexOutOfBoundsException.
		for(int i=0;i<aLength;i++) mData.add(aBytes[i]);
	}
}
