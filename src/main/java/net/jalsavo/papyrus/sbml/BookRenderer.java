/*
 * Renders a single page of a Book: drawPage asks the delegate for the page's background flag,
 * marker text and colors, gets the matching drawables from the book, and passes them to the
 * inherited drawDrawables.
 */
package net.jalsavo.papyrus.sbml;

import net.jalsavo.papyrus.sbml.drawable.Drawable;

public class BookRenderer extends PageRenderer {
	public interface Delegate extends PageRenderer.Delegate {
		boolean drawPageBackground(BookRenderer renderer, Book book, int pageIndex);
		String getPageMarker(BookRenderer renderer, Book book, int pageIndex);
		int getPageMarkerColor(BookRenderer renderer, Book book, int pageIndex);
		int getPageTitleColor(BookRenderer renderer, Book book, int pageIndex);
	}
	
	public void drawPage(Book book, int pageIndex, Selection[] selections, String[] pronouncedDics) {
		// The inherited mDelegate must implement BookRenderer.Delegate; any other delegate type
		// makes this cast throw ClassCastException.
		BookRenderer.Delegate bookRendererDelegate = (Delegate) mDelegate;
		Drawable[] drawables = book.getPageDrawables(
				pageIndex, 
				bookRendererDelegate.drawPageBackground(this, book, pageIndex),
				bookRendererDelegate.getPageMarker(this, book, pageIndex),
				bookRendererDelegate.getPageTitleColor(this, book, pageIndex),
				bookRendererDelegate.getPageMarkerColor(this, book, pageIndex),
				selections,
				pronouncedDics);
		drawDrawables(drawables);
	}
}
