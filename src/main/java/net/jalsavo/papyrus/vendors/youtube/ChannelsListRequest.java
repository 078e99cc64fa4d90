/*
 * Builds a GET request to the channels path that asks for the id, snippet, contentDetails,
 * statistics and brandingSettings parts. The category and username setters add their own query
 * parameters.
 */
package net.jalsavo.papyrus.vendors.youtube;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.RunBlock;

public class ChannelsListRequest extends YouTubeListRequest {
	private String mCategory;
	private String mUsername;
	
	public ChannelsListRequest(ArrayList<String> aIdentifiers, RunBlock aHandler) {
		super(aIdentifiers, aHandler);
	}
	
	// Filter the results set to the channels associated with a specific YouTube category ID.
	public void setCategory(String aCategory) {
		// A null argument clears the field but leaves any categoryId value set earlier in the
		// parameters.
		mCategory=aCategory;
		if(aCategory!=null) setValueForKey("categoryId", aCategory);
	}
	
	public String getCategory() {
		return mCategory;
	}

	// This parameter request resource for given YouTube username.
	public void setUsername(String aUsername) {
		mUsername=aUsername;
		// As with the category, null keeps any earlier forUsername parameter.
		if(aUsername!=null) setValueForKey("forUsername", aUsername);
	}
	
	public String getUsername() {
		return mUsername;
	}

	@Override
	public ArrayList<String> getPart() {
		return NSArray.getArrayWithObjects(new String[]{"id","snippet","contentDetails","statistics","brandingSettings"});
	}

	@Override
	public String getHttpMethod() {
		return "GET";
	}

	@Override
	public String getPathForURL() {
		return "channels";
	}
}
