/*
 * Search request restricted to playlists with type=playlist; setChannel adds a channelId
 * parameter, and null leaves any earlier one in place.
 */
package net.jalsavo.papyrus.vendors.youtube;

import net.jalsavo.papyrus.basekit.RunBlock;

public class PlaylistsSearchRequest extends YouTubeSearchRequest {
	private String mChannel;

	public PlaylistsSearchRequest(String aKeyword,String anOrder,RunBlock aHandler) {
		super(aKeyword,anOrder,aHandler);
		setValueForKey("type", "playlist");
	}
	
	public void setChannel(String aChannel) {
		mChannel=aChannel;
		if(aChannel!=null) setValueForKey("channelId", aChannel);
	}
	
	public String getChannel() {
		return mChannel;
	}
}
