/*
 * Search request that adds no type parameter, unlike the channel, playlist and video searches;
 * setChannel adds channelId when given a non-null value.
 */
package net.jalsavo.papyrus.vendors.youtube;

import net.jalsavo.papyrus.basekit.RunBlock;

public class ResourcesSearchRequest extends YouTubeSearchRequest {
	private String mChannel;
	
	public ResourcesSearchRequest(String aKeyword,String anOrder,RunBlock aHandler) {
		super(aKeyword,anOrder,aHandler);
	}
	
	public void setChannel(String aChannel) {
		mChannel=aChannel;
		if(aChannel!=null) setValueForKey("channelId", aChannel);
	}
	
	public String getChannel() {
		return mChannel;
	}
}
