package net.jalsavo.storebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ScriptLab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 66: a page button whose action is a script: the script writes and reads a file through the
 * store view's bridges, asks the controller for a value and the bookcase for its count, and sets a
 * label on the page.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptBridgeTest {
    @Test
    public void aScriptButtonWritesReadsAndShowsANote() throws Exception {
        ScriptLab.assumeV8();
        AppStart app = AppStart.launch().open(ScriptLab.OPEN);
        PapyrusObjectView save = null;
        for (PapyrusObjectView view : app.views(PapyrusObjectView.class)) {
            if ("save".equals(view.getIdentifier())) {
                save = view;
            }
        }
        app.tap(save);
        assertTrue(app.shownText().toString(), app.shownText().contains("0 books. Note from robolectric"));
        File note = new File(BaseKit.getPathForDocumentDirectory(), "lab/note.txt");
        assertEquals("Note from robolectric", new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8));
    }
}
