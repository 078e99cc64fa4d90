/*
 * Fetches videos with a GET to the videos path, asking for id, snippet, status, contentDetails and
 * statistics. The identifiers passed to the base constructor become the comma-joined id parameter.
 */
package net.jalsavo.papyrus.vendors.youtube;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.RunBlock;

public class VideosListRequest extends YouTubeListRequest {
	public VideosListRequest(ArrayList<String> aIdentifiers,RunBlock aHandler) {
		super(aIdentifiers,aHandler);
	}
	
	@Override
	public ArrayList<String> getPart() {
		return NSArray.getArrayWithObjects(new String[]{"id","snippet","status","contentDetails","statistics"});
	}

	@Override
	public String getHttpMethod() {
		return "GET";
	}

	@Override
	public String getPathForURL() {
		return "videos";
	}
}
