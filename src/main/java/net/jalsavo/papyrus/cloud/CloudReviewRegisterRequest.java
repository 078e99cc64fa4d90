/*
 * Saves a review for one item with a PUT to the user's review path for that item's identifier.
 */
package net.jalsavo.papyrus.cloud;

import net.jalsavo.papyrus.PapyrusReview;

public class CloudReviewRegisterRequest extends CloudDataRequest {

	private CloudItem mItem;
	private PapyrusReview mReview;
	


	public CloudReviewRegisterRequest(CloudItem item, PapyrusReview review) {
		super();
		mItem = item;
		mReview = review;
		// Only the review text is sent; the item travels in the path, not in the body.
		super.setValueForKey("review", mReview.getText());
	}



	public CloudItem getItem() {
		return mItem;
	}

	public PapyrusReview getReview() {
		return mReview;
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
		return "PUT";
	}
}
