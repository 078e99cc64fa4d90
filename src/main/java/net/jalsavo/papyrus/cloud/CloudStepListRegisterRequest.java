/*
 * Uploads reading steps for one item with a PUT to the user's steps path for that item. The
 * constructor turns each step into a map of identifier, location, length and position, and sends
 * that list along with the step list version.
 */
package net.jalsavo.papyrus.cloud;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusReadingStep;

public class CloudStepListRegisterRequest extends CloudDataRequest {

	private CloudItem mItem;
	private HashMap<String, PapyrusReadingStep> mSteps;



	public CloudStepListRegisterRequest(CloudItem item, HashMap<String, PapyrusReadingStep> steps, int stepListVersion) {
		super();
		mItem = item;
		mSteps = steps;

		ArrayList<Object> params = new ArrayList<Object>();

		// Only the map's values are used; its keys are ignored. The list is built once here, so
		// steps added to the map later are not sent, and list order follows the map's iteration.
		for (PapyrusReadingStep step : mSteps.values()) {
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("identifier", step.getIdentifier());
			param.put("location", step.getLocation());
			param.put("length", step.getLength());
			param.put("position", step.getPosition());

			params.add(param);
		}

		super.setValueForKey("steps", params);
		super.setValueForKey("step_list_version", stepListVersion);
	}



	public CloudItem getItem() {
		return mItem;
	}

	public HashMap<String, PapyrusReadingStep> getSteps() {
		return mSteps;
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
		return "PUT";
	}

}
