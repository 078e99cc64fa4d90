package net.jalsavo.papyrus.sbml;

/**
 * A character range of a page to be drawn highlighted (Book.getPageDrawables, Page.getDrawables).
 * Colors are ARGB; 0 leaves the color as the page gives it.
 */
public class Selection {

	public long offset = 0;
	public long length = 0;
	public int highlightColor = 0;
	public int textColor = 0;

	public Selection() {
	}
}
