/*
 * Lists playlists with a GET to the playlists path, asking for id, snippet, status and
 * contentDetails, and can filter by channel through the channelId parameter.
 */
package net.jalsavo.papyrus.vendors.youtube;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.RunBlock;

public class PlaylistsListRequest extends YouTubeListRequest {
	private String mChannel;
	
	public PlaylistsListRequest(ArrayList<String> anIdentifiers,RunBlock aHandler) {
		super(anIdentifiers,aHandler);
	}

	public void setChannel(String aChannel) {
		mChannel=aChannel;
		if(aChannel!=null) setValueForKey("channelId", aChannel);
	}
	
	public String getChannel() {
		return mChannel;
	}
	
	@Override
	public ArrayList<String> getPart() {
		// The base constructor reads this before this class's fields are set, so it returns only
		// constants.
		return NSArray.getArrayWithObjects(new String[]{"id","snippet","status","contentDetails"});
	}

	@Override
	public String getHttpMethod() {
		return "GET";
	}

	@Override
	public String getPathForURL() {
		return "playlists";
	}
}
