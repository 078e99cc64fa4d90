/*
 * Base for list requests: the constructor turns the identifiers into a comma-joined id parameter
 * and the subclass's getPart into the part parameter, and setters add pageToken and maxResults.
 * After a response is parsed, getNextPagingToken reads nextPageToken from the parsed map, so a
 * caller can pass it to setPagingToken on the next request.
 */
package net.jalsavo.papyrus.vendors.youtube;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;

public class YouTubeListRequest extends YouTubeDataRequest {
	private ArrayList<String> mIdentifiers;
	private RunBlock mHandler;
	private String mPagingToken;
	private int mLimit;
	
	public YouTubeListRequest(ArrayList<String> aIdentifiers,RunBlock aHandler) {
		super();
		mIdentifiers=aIdentifiers;
		mHandler=aHandler;
		
		if(aIdentifiers!=null) {
			setValueForKey("id",NSString.joinValues(aIdentifiers, ","));
		}
		
		// Dispatches to the subclass override even during construction; for example,
		// VideosListRequest yields part=id,snippet,status,contentDetails,statistics.
		ArrayList<String> part=getPart();
		if(part!=null) {
			setValueForKey("part", NSString.joinValues(part, ","));
		}
	}
	
	public ArrayList<String> getIdentifiers() {
		return mIdentifiers;
	}
	
	public RunBlock getHandler() {
		return mHandler;
	}
	
	public void setPagingToken(String aPagingToken) {
		mPagingToken=aPagingToken;
		if(mPagingToken!=null) setValueForKey("pageToken",mPagingToken);
	}
	
	public String getPagingToken() {
		return mPagingToken;
	}
	
	public void setLimit(int aLimit) {
		mLimit=aLimit;
		// A zero or negative limit is stored but adds no maxResults parameter.
		if(aLimit>0) setValueForKey("maxResults", aLimit);
	}
	
	public int getLimit() {
		return mLimit;
	}
	
	public ArrayList<String> getPart() {
		return NSArray.getArrayWithObjects(new String[]{"id"});
	}
	
	public String getNextPagingToken() {
		return NSDictionary.getStringForKey(getDataDict(), "nextPageToken");
	}
}
