/*
 * Reports the audio book screen's name as the identifier of the book from getBook(), and uses the
 * inherited name when that book is null.
 */
package kr.co.fennenia.yulhyulgangho.bookview;

import net.jalsavo.papyrus.PapyrusBook;

public class AudioBookViewController extends net.jalsavo.bookapp.bookview.AudioBookViewController {

    @Override
    protected String getScreenName() {
        PapyrusBook book = getBook();
        if (book != null) return book.getIdentifier();
        return super.getScreenName();
    }

}
