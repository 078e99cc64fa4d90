/*
 * View that draws one page of a PapyrusBook onto its canvas. Setting the book, index or content
 * type invalidates the view, and onDraw draws only once a loaded book is set. Each draw pulls the
 * selection ranges and hidden section identifiers from the DataSource and turns them into arrays.
 * It then hands them, with the page index, to a PapyrusBookRenderer built for the theme of the
 * enclosing PapyrusPageView.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.Document;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Selection;

public class PapyrusPageContentView extends BKView {

    public enum PapyrusPageContentType {
        ALL,
        TEXT,
        NOTEXT
    }
    /**
     * Queried on every drawPage call; it must be set before the first draw, because drawPage calls
     * it without a null check.
     */
    public interface DataSource {
        int getNumberOfSelectionRangesInPageContentView(PapyrusPageContentView contentView);
        NSRange pageContentViewGetSelectionRangeAtIndex(PapyrusPageContentView contentView, int index);
        Set<String> getIdentifiersForHiddenSectionsInPageContentView(PapyrusPageContentView contentView);
    }

    private DataSource mDataSource;
    private PapyrusBook mBook;
    protected PapyrusPageContentType mContentType;
    private int mIndex;

    //-----------------------------------------------------------------
    // Initializing
    //-----------------------------------------------------------------

    @Override
    public void initAttributes() {
        super.initAttributes();
        this.setWillNotDraw(false); // enables onDraw
    }

    public PapyrusPageContentView(Context context) {
        super(context);
    }

    public PapyrusPageContentView(Context context, Rect rect) {
        super(context, rect);
    }

    //-----------------------------------------------------------------
    // Accessing properties
    //-----------------------------------------------------------------

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setBook(PapyrusBook book) {
        this.mBook = book;
        // Invalidating schedules a redraw, so the next onDraw renders the new book; setIndex and
        // setContentType do the same for their values.
        this.invalidate();
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    public void setIndex(int index) {
        mIndex = index;
        this.invalidate();
    }

    public int getIndex() {
        return mIndex;
    }

    public void setContentType(PapyrusPageContentType contentType) {
        mContentType = contentType;
        this.invalidate();
    }

    PapyrusPageContentType getContentType() {
        return mContentType;
    }
    //-----------------------------------------------------------------
    // Drawing content
    //-----------------------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas) {
        PapyrusPageView pageView = PapyrusPageView.getPageViewForDescendant(this);
        // Nothing is drawn until the book exists and reports that it is loaded, and nothing is
        // drawn for index Integer.MAX_VALUE-1.
        if (mBook != null && mBook.isLoaded() && this.mIndex != Integer.MAX_VALUE-1) {
            this.drawPage(pageView, canvas);
        }
    }

    public void drawPage(PapyrusPageView pageView, Canvas canvas) {
        // The theme is read from the enclosing page view, so this view must sit under a
        // PapyrusPageView whenever drawPage runs.
        String theme = PapyrusPageView.getNameForTheme(pageView.getTheme());
        ArrayList<Selection> selections = new ArrayList<>();
        int selectionCount = mDataSource.getNumberOfSelectionRangesInPageContentView(this);
        // Each selection range becomes a Selection with the same offset and length. The night
        // theme uses a dark grey highlight with light grey text; every other theme uses a warm
        // grey highlight with white text.
        for (int i = 0; i < selectionCount; i++) {
            NSRange characterRange = mDataSource.pageContentViewGetSelectionRangeAtIndex(this, i);
            Selection selection = new Selection();
            selection.offset = characterRange.location;
            selection.length = characterRange.length;
            if (pageView.getTheme() == PapyrusPageView.PapyrusPageViewTheme.NIGHT) {
                selection.highlightColor = Color.argb(255, 60,60,60);
                selection.textColor = Color.argb(255, 218,218,218);
            }
            else {
                selection.highlightColor = Color.argb(255, 149,142,130);
                selection.textColor = Color.argb(255, 255,255,255);
            }
            selections.add(selection);
        }
        // identifiers of hidden sections that exist in the document
        ArrayList<String> hiddenSections = new ArrayList<>();
        Set<String> identifiers = mDataSource.getIdentifiersForHiddenSectionsInPageContentView(this);
        Document document = mBook.getImpl().getDocument();
        // Identifiers that match no section in the book's document are dropped, so the renderer
        // only receives sections that findSectionById can find.
        for (Iterator iterator = NSArray.safeArray(identifiers).iterator(); iterator.hasNext();) {
            String identifier = (String) iterator.next();
            Section sectionNode = document.findSectionById(identifier);
            if (sectionNode != null)
                hiddenSections.add(identifier);
        }

        // A new renderer is made for each draw, and the canvas is attached only for the drawPage
        // call and cleared right after it.
        PapyrusBookRenderer renderer = new PapyrusBookRenderer(this.mBook, theme);
        renderer.setCanvas(canvas);
        renderer.drawPage(this.mBook.getImpl(), mIndex, selections.toArray(new Selection[0]),
                hiddenSections.toArray(new String[0]));
        renderer.setCanvas(null);

        if (mBook.isTwoSided()) {
            UIImage gutterImage = UIImage.getResourceImageNamed("bookview_gutter");
            if (gutterImage != null) {
                float gutterImageWidth = gutterImage.getSize().width;
                float gutterImageWidth2 = gutterImage.getSize().width;
                float gutterImageHeight = gutterImage.getSize().height;
                int index = this.mIndex;
                if (mBook.isReverseDirection())
                    index += 1;
                if (index % 2 == 0) {
                    float contentViewWidth = getBounds().width;
                }
            }
        }
    }

    @Override
    public void release() {
        super.release();
    }
}
