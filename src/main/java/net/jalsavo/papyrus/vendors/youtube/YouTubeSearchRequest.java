/*
 * Base for search requests sent as a GET to the search path. The constructor stores the keyword
 * and order as q and order when they are non-null, and sets part from getPart, which defaults to
 * id and snippet. Subclasses add a type filter. Paging works as in list requests: nextPageToken is
 * read from the parsed map and passed back through setPagingToken.
 */
package net.jalsavo.papyrus.vendors.youtube;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;

public class YouTubeSearchRequest extends YouTubeDataRequest {
	private String mKeyword;
	private String mOrder;
	private RunBlock mHandler;

	private String mPagingToken;
	private int mLimit;
	
	public YouTubeSearchRequest(String aKeyword,String anOrder,RunBlock aHandler) {
		super();
		mKeyword=aKeyword;
		mOrder=anOrder;
		mHandler=aHandler;
		
		if(mKeyword!=null) {
			setValueForKey("q", aKeyword);
		}
		
		if(mOrder!=null) {
			setValueForKey("order", anOrder);
		}
		
		// Dispatches to any subclass override of getPart during construction, so that override
		// must not depend on the subclass's own fields.
		setValueForKey("part", NSString.joinValues(getPart(),","));
	}
	
	public String getKeyword() {
		return mKeyword;
	}

	public String getOrder() {
		return mOrder;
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
		// A limit of zero or below is kept in the field but adds no maxResults parameter.
		if(aLimit>0) setValueForKey("maxResults", aLimit);
	}
	
	public int getLimit() {
		return mLimit;
	}
	
	public ArrayList<String> getPart() {
		return NSArray.getArrayWithObjects(new String[]{"id","snippet"});
	}
	
	@Override
	public String getHttpMethod() {
		return "GET";
	}
	
	@Override
	public String getPathForURL() {
		return "search";
	}
	
	public String getNextPagingToken() {
		return NSDictionary.getStringForKey(getDataDict(), "nextPageToken");
	}
}
