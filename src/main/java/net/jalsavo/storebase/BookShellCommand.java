/*
 * Implements the "book" console command, which opens a book by identifier, reloads the book shown
 * in the topmost view while keeping its page, or returns one of a book's paths. The action is read
 * from argument index 1 and its options from later indexes. A missing argument, an unknown action
 * or an unknown path option returns the usage text.
 */
package net.jalsavo.storebase;

import java.util.ArrayList;

import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.UIViewController;
import net.jalsavo.papyrus.console.ShellCommand;

public class BookShellCommand extends ShellCommand {

    /**
     * Root controller, captured once at construction and used only by the "open" action to present
     * the book.
     */
    protected MainViewBaseController mMainController;

    public BookShellCommand() {
        mMainController = (MainViewBaseController)BKAppDelegate.getRootController();
    }

    @Override
    public String executeWithArgs(ArrayList<String> args) {
        if (args.size() > 1) {
            String action = NSArray.getStringAtIndex(args, 1);
            if (action.equals("open")) {
                // With no identifier the book "__DEFAULT__" is used, e.g. "book open" gives args
                // ["book", "open"], size 2, so the default applies.
                String bookId = (args.size() > 2) ? NSArray.getStringAtIndex(args, 2) : "__DEFAULT__";
                PapyrusBook book = PapyrusBook.getBookForIdentifier(bookId);
                book.reload();
                mMainController.presentBookViewControllerForEpisode(book, null);
                return null;
            }
            else if (action.equals("reload")) {
                // Requires the topmost view controller to be a book view controller, since it is
                // cast without a check.
                PapyrusBookViewController controller = (PapyrusBookViewController)UIViewController.getTopmostViewController();
                PapyrusBook book = controller.getBook();
                // The page is saved before the book reloads and restored after the view reloads
                // its data, so the reader stays on the same page.
                int currentPage = controller.getBookView().getCurrentPage();
                book.reload();
                controller.getBookView().reloadData();
                controller.getBookView().setCurrentPage(currentPage, false);
                return null;
            }
            else if (action.equals("path")) {
                String option = (args.size() > 2) ? NSArray.getStringAtIndex(args, 2) : "";
                // The option is at index 2 and the book identifier at index 3, e.g. "book path
                // data" reads option "data" with the default book; any other option falls through
                // to the usage text.
                String bookId = (args.size() > 3) ? NSArray.getStringAtIndex(args, 3) : "__DEFAULT__";
                PapyrusBook book = PapyrusBook.getBookForIdentifier(bookId);
                if (option.equals("resource")) {
                    return book.getResourcePath();
                }
                else if (option.equals("bundle")) {
                    return book.getAssetPath();
                }
                else if (option.equals("data")) {
                    return book.getDataPath();
                }
            }
        }
        // Reached for a missing action, an unknown action or an unknown path option.
        return getHelp();
    }

    @Override
    public String getCommand() {
        return "book";
    }

    @Override
    public String getHelp() {
        return "Usage: book open [BOOK_ID]\n" +
                "       book reload\n" +
                "       book path resource [BOOK_ID]\n" +
                "       book path bundle [BOOK_ID]\n" +
                "       book path data [BOOK_ID]\n";
    }
}
