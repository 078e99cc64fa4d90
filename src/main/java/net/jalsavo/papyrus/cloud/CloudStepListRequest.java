/*
 * Fetches the reading steps for one item with a GET.
 */
package net.jalsavo.papyrus.cloud;

public class CloudStepListRequest extends CloudDataRequest {

	private CloudItem mItem;
	
	
	
	public CloudStepListRequest(CloudItem item, int stepListVersion) {
		super();
		mItem = item;
		
		// As a GET parameter, this goes into the query string; for example, version 3 adds
		// step_list_version=3 after the path.
		super.setValueForKey("step_list_version", stepListVersion);
	}
	
	
	
	public CloudItem getItem() {
		return mItem;
	}
	
	
	
	@Override
	public boolean isRelatedToItem(CloudItem other) {
		if (mItem.getIdentifier().equals(other.getIdentifier())) 
			return true;
		else
			return false;
	}
	
	
	
	@Override
	public String getPathForURL() {
		return String.format("%s/steps/%s", getUserID(), mItem.getIdentifier());
	}
	
	
	@Override
	public String getHttpMethod() {
		return "GET";
	}

}
