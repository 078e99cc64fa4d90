/*
 * Font loader fed with a book's font data that reports that book's identifier as its own.
 */
package net.jalsavo.papyrus;

public class PapyrusBookFontLoader extends PapyrusFontLoader
{
	protected PapyrusBook mBook;

	public PapyrusBookFontLoader(PapyrusBook book)
	{
		super(book, book.getFontsData());
		mBook = book;
	}

	@Override
	public String getIdentifier()
	{
		return mBook.getIdentifier();
	}
}
