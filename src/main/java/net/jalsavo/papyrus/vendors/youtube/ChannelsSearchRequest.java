/*
 * Search request limited to channels: it adds type=channel after the base constructor has set the
 * keyword, order and part.
 */
package net.jalsavo.papyrus.vendors.youtube;

import net.jalsavo.papyrus.basekit.RunBlock;

public class ChannelsSearchRequest extends YouTubeSearchRequest {
	public ChannelsSearchRequest(String aKeyword,String anOrder,RunBlock aHandler) {
		super(aKeyword,anOrder,aHandler);
		setValueForKey("type", "channel");
	}
}
