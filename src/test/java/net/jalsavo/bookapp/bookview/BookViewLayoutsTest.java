package net.jalsavo.bookapp.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusBookSettingsView;
import net.jalsavo.papyrus.PapyrusBookViewAudioBar;
import net.jalsavo.papyrus.PapyrusBookViewExamBar;
import net.jalsavo.papyrus.PapyrusBookViewPointsBar;
import net.jalsavo.papyrus.PapyrusBookViewTitleBar;
import net.jalsavo.papyrus.PapyrusBookViewToolbar;
import net.jalsavo.papyrus.PapyrusBookViewVideoBar;
import net.jalsavo.papyrus.PapyrusMarkTableViewCell;
import net.jalsavo.papyrus.PapyrusMessageView;
import net.jalsavo.papyrus.PapyrusSearchView;
import net.jalsavo.papyrus.PapyrusSelectionMenu;
import net.jalsavo.papyrus.PapyrusShareView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.UIApplication;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UIView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The readers' layouts, loaded by the names their controllers ask for, hold at each id the class
 * that the controller casts it to, and the popups and cells load through their own loaders with
 * the subviews they bind.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UIApplication.class)
public class BookViewLayoutsTest {

    @BeforeClass
    public static void loadLibrary() {
        // The book views read their theme images through the native image registry.
        System.loadLibrary("sbml");
    }

    private static void assertBound(View root, int id, Class<?> castTo) {
        View view = root.findViewById(id);
        assertNotNull(root.getResources().getResourceEntryName(id), view);
        assertTrue(view.getClass().getName(), castTo.isInstance(view));
    }

    @Test
    public void readerLayoutsHoldWhatTheControllersCast() {
        for (String name : new String[] {"bookview_controller_phone", "bookview_controller_tablet",
                "articleview_controller_phone", "comicview_controller_tablet"}) {
            View root = BaseKit.loadFromXml(name);
            assertTrue(name, root instanceof BKView);
            assertBound(root, R.id.bookView, BookView.class);
            assertBound(root, R.id.brightnessMask, UIView.class);
            assertBound(root, R.id.titleBar, PapyrusBookViewTitleBar.class);
            assertBound(root, R.id.pointsBar, PapyrusBookViewPointsBar.class);
            assertBound(root, R.id.examBar, PapyrusBookViewExamBar.class);
            assertBound(root, R.id.videoBar, PapyrusBookViewVideoBar.class);
            assertBound(root, R.id.audioBar, PapyrusBookViewAudioBar.class);
            assertBound(root, R.id.settingsView, PapyrusBookSettingsView.class);
            assertBound(root, R.id.searchView, PapyrusSearchView.class);
            assertBound(root, R.id.contentsView, ContentsView.class);
            assertBound(root, R.id.marksView, MarksView.class);
            assertBound(root, R.id.toolbar, PapyrusBookViewToolbar.class);
            assertBound(root, R.id.messageView, PapyrusMessageView.class);
            assertBound(root, R.id.pageInfoView_pageNoLabel, UILabel.class);
            // The tablet controllers hand the toolbar the page info view that it finds itself.
            PapyrusBookViewToolbar toolbar = root.findViewById(R.id.toolbar);
            assertSame(root.findViewById(R.id.pageInfoView), toolbar.getPageInfoView());
            assertNotNull(((PapyrusBookViewTitleBar) root.findViewById(R.id.titleBar)).getHomeButton().getParent());
        }
        View story = BaseKit.loadFromXml("storyview_controller_phone");
        assertBound(story, R.id.thumbnailsView, ThumbnailsView.class);
        assertNotNull(((ThumbnailsView) story.findViewById(R.id.thumbnailsView)).getTileView().getParent());
        assertBound(story, R.id.settingsView, StorySettingsView.class);
        View webtoon = BaseKit.loadFromXml("webtoonview_controller_tablet");
        assertBound(webtoon, R.id.toolbar, WebtoonViewToolbar.class);
        assertBound(webtoon, R.id.settingsView, WebtoonSettingsView.class);
        View audio = BaseKit.loadFromXml("audiobookview_controller_phone");
        assertBound(audio, R.id.audioMarksView, AudioMarksView.class);
        assertBound(audio, R.id.contentsView, ContentsView.class);
    }

    @Test
    public void popupsAndCellsLoadThroughTheirLoaders() {
        PapyrusMarkTableViewCell cell = PapyrusMarkTableViewCell.loadFromXmlWithReuseIdentifier("cell");
        assertTrue(cell instanceof MarkTableViewCell);
        // The marks table takes its row height from the cell's frame (72dp).
        float density = cell.getResources().getDisplayMetrics().density;
        assertEquals(72 * density, cell.getBounds().height, 1.0f);

        PapyrusSelectionMenu menu = PapyrusSelectionMenu.loadFromXml();
        assertTrue(menu instanceof SelectionMenu);
        View highlightMenu = menu.findViewWithTag("highlightMenu");
        assertSame(highlightMenu, menu.findViewWithTag("colorButton").getParent());

        PapyrusShareView share = PapyrusShareView.loadFromXmlWithText("text");
        assertTrue(share instanceof ShareView);
        assertNotNull(share.findViewWithTag("kakaoStoryButton"));
    }
}
