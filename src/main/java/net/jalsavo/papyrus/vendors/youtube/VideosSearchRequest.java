/*
 * Search request restricted to videos by type=video; setChannel adds a channelId parameter when
 * non-null, and null leaves any earlier value in place.
 */
package net.jalsavo.papyrus.vendors.youtube;

import net.jalsavo.papyrus.basekit.RunBlock;

public class VideosSearchRequest extends YouTubeSearchRequest {
	private String mChannel;
	
	public VideosSearchRequest(String aKeyword,String anOrder,RunBlock aHandler) {
		super(aKeyword,anOrder,aHandler);
		setValueForKey("type", "video");
	}
	
	public void setChannel(String aChannel) {
		mChannel=aChannel;
		if(aChannel!=null) setValueForKey("channelId", aChannel);
	}
	
	public String getChannel() {
		return mChannel;
	}
}
