/*
 * Describes a laid-out object by type, rectangle, source node and properties, with helpers that
 * read attributes from the node's ancestors.
 */
package net.jalsavo.papyrus.sbml;

import java.util.ArrayList;
import java.util.Iterator;

public class Object {
	private final String mType;
	private final Rect mRect;
	private final Node mNode;
	private final PropMap mProps;
	
	public Object(String type, Rect rect, Node node, PropMap props) {
		mType = type;
		mRect = rect;
		mNode = node;
		mProps = props;
	}
	
	public String getElementID() {
		// The id comes from the nearest ancestor element that sets one, starting at the node's
		// parent.
		return mNode.getParent().getDeepProperty("id");
	}
	
	public Node getNode() {
		return mNode;
	}
	
	public long getOffset() {
		return mNode.getOffset();
	}
	
	public ArrayList<String> getProperties() {
		ArrayList<String> arrayList = new ArrayList<String>();
		// Copies the key names, in iteration order, into a new list on each call.
		Iterator<String> keys = mProps.keyIterator();
		while (keys.hasNext()) {
			arrayList.add(keys.next());
		}
		return arrayList;
	}
	
	public PropMap getProps() {
		return mProps;
	}
	
	public Rect getRect() {
		return mRect;
	}
	
	public String getType() {
		return mType;
	}
	
	public boolean shouldDisplay() {
		// Any ancestor with display set to "none" hides the object; any other value lets the climb
		// continue upward.
		ElementNode cursor = mNode.getParent();
		while (cursor != null) {
			String display = cursor.getProperty("display");
			if (display != null) {
				if (display.equals("none")) {
					return false;
				}
			}
			cursor = cursor.getParent();
		}
		return true;
	}
}
