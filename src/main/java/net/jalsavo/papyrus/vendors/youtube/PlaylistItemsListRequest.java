/*
 * Lists playlist items with a GET to the playlistItems path, asking for id, snippet,
 * contentDetails and status; setPlaylist adds the playlistId query parameter.
 */
package net.jalsavo.papyrus.vendors.youtube;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.RunBlock;

public class PlaylistItemsListRequest extends YouTubeListRequest {
	private String mPlaylist;
	
	public PlaylistItemsListRequest(ArrayList<String> aIdentifiers,RunBlock aHandler) {
		super(aIdentifiers,aHandler);
	}

	public void setPlaylist(String aPlaylist) {
		mPlaylist=aPlaylist;
		// Null only clears the field; an earlier playlistId stays in the parameters.
		if(aPlaylist!=null) setValueForKey("playlistId", aPlaylist);
	}
	
	public String getPlaylist() {
		return mPlaylist;
	}
	
	@Override
	public ArrayList<String> getPart() {
		return NSArray.getArrayWithObjects(new String[]{"id","snippet","contentDetails","status"});
	}

	@Override
	public String getHttpMethod() {
		return "GET";
	}

	@Override
	public String getPathForURL() {
		return "playlistItems";
	}
}
