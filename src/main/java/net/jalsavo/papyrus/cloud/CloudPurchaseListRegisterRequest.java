/*
 * Registers a set of store purchases in one PUT to the user's purchases path. The constructor
 * copies each entry into its own map and turns it into a JSON-ready entry holding the product ID
 * and a nested purchase_info map. The list of entries becomes the purchases parameter.
 */
package net.jalsavo.papyrus.cloud;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.store.PurchaseInfo;

public class CloudPurchaseListRegisterRequest extends CloudDataRequest {

	private HashMap<String, PurchaseInfo> mPurchaseList;


	public CloudPurchaseListRegisterRequest(HashMap<String, PurchaseInfo> purchaseList) {
		super();

		// A separate map, so adding or removing entries in the caller's map later does not change
		// what getPurchaseList returns.
		mPurchaseList = new HashMap<String, PurchaseInfo>();

		ArrayList<Object> params = new ArrayList<Object>();

		// Every value must be non-null, since its getters are called. An empty map sends an empty
		// list, and list order follows the map's iteration order.
		for (String productId: purchaseList.keySet()) {
			PurchaseInfo purchaseInfo = purchaseList.get(productId);

			// store the data
			mPurchaseList.put(productId, purchaseInfo);

			// add new param
			HashMap<String, Object> param = new HashMap<String, Object>();
			HashMap<String, Object> purchaseParam = new HashMap<String, Object>();
			purchaseParam.put("receipt", purchaseInfo.getReceipt());
			purchaseParam.put("type", purchaseInfo.getType());
			purchaseParam.put("store", purchaseInfo.getStore());

			// Dates are optional; a missing one leaves its key out rather than sending null.
			// Example: 1500 ms becomes 1 s, because integer division drops the remainder.
			if (purchaseInfo.getPurchaseDate() != null) {
				long milliseconds = purchaseInfo.getPurchaseDate().getTime();
				purchaseParam.put("created_at", milliseconds / 1000L);		// convert from milliseconds to seconds
			}

			if (purchaseInfo.getExpiredDate() != null) {
				long milliseconds = purchaseInfo.getExpiredDate().getTime();
				purchaseParam.put("expired_at", milliseconds / 1000L);		// convert from milliseconds to seconds
			}

			param.put("product_id", productId);
			param.put("purchase_info", purchaseParam);

			params.add(param);
		}

		// add json param
		super.setValueForKey("purchases", params);
	}



	public HashMap<String, PurchaseInfo> getPurchaseList() {
		return mPurchaseList;
	}



	@Override
	public String getPathForURL() {
		return String.format("%s/purchases", getUserID());
	}

	@Override
	public String getHttpMethod() {
		return "PUT";
	}

}
