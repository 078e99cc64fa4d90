/*
 * Fetches the review for one item with a GET on the user's review path for that item. It adds no
 * parameters, so the query string holds at most app_id, and matching to other items compares
 * identifiers.
 */
package net.jalsavo.papyrus.cloud;

public class CloudReviewRequest extends CloudDataRequest {

	private CloudItem mItem;
	
	
	
	public CloudReviewRequest(CloudItem item) {
		super();
		mItem = item;
	}
	
	
	
	public CloudItem getItem() {
		return mItem;
	}
	
	
	
	@Override
	public String getPathForURL() {
		return String.format("%s/reviews/%s", getUserID(), mItem.getIdentifier());
	}
	
	
	
	@Override
	public boolean isRelatedToItem(CloudItem other) {
		if (mItem.getIdentifier().equals(other.getIdentifier())) 
			return true;
		else
			return false;
	}
	
	@Override
	public String getHttpMethod() {
		return "GET";
	}

}
