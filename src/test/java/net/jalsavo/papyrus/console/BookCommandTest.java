/*
 * Asks the console for the bundle path of BK_0001, then opens that book through the console. It
 * checks that the top screen becomes a book reader holding the same book.
 */
package net.jalsavo.papyrus.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.papyrus.PapyrusBookViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The console's book command gives a book's paths and opens it in its reader. */
@RunWith(RobolectricTestRunner.class)
public class BookCommandTest {
    @Test
    public void bookCommandGivesThePathAndOpensTheBook() throws Exception {
        AppStart app = AppStart.launch();
        try (ConsoleClient console = new ConsoleClient()) {
            // The bundle path comes back relative, under books/.
            assertEquals("books/BK_0001", console.run("book path bundle BK_0001"));
            console.run("book open BK_0001");
            app.settle();
            // The top screen's text is the failure message when it is not a book reader.
            assertTrue(String.valueOf(app.top()), app.top() instanceof PapyrusBookViewController);
            assertEquals("BK_0001", ((PapyrusBookViewController) app.top()).getBook().getIdentifier());
        }
    }
}
