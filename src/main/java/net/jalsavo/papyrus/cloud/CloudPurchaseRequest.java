/*
 * Records a purchase of one item by posting its identifier and product to the user's purchases
 * path.
 */
package net.jalsavo.papyrus.cloud;

public class CloudPurchaseRequest extends CloudDataRequest {

	private CloudItem mItem;


	public CloudPurchaseRequest(CloudItem item) {
		super();
		mItem = item;
		super.setValueForKey("from_item_id", mItem.getIdentifier());
		super.setValueForKey("from_product_id", mItem.getProduct());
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
		return String.format("%s/purchases", getUserID());
	}

	@Override
	public String getHttpMethod() {
		return "POST";
	}

}
