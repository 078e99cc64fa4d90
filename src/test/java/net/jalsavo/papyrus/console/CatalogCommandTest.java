package net.jalsavo.papyrus.console;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kr.co.fennenia.yulhyulgangho.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 70: a page pushed into the catalogs' data path shows after "catalog reload". */
@RunWith(RobolectricTestRunner.class)
public class CatalogCommandTest {
    @Test
    public void reloadShowsAPagePushedToTheDataPath() throws Exception {
        AppStart app = AppStart.launch();
        try (ConsoleClient console = new ConsoleClient()) {
            File data = new File(console.run("catalog path data"));
            assertTrue(data.getPath(), data.isDirectory());
            File page = new File(data, "Default/catalog_main.sbml");
            page.getParentFile().mkdirs();
            Files.write(page.toPath(), "<sbml background-color=\"#ffffff\"><section padding-top=\"10dp\" font-size=\"1.2\" color=\"#202020\">Edited Shelf</section></sbml>".getBytes(StandardCharsets.UTF_8));
            assertFalse(app.shownText().contains("Edited Shelf"));
            console.run("catalog reload");
            app.settle();
            assertTrue(app.shownText().toString(), app.shownText().contains("Edited Shelf"));
        }
    }
}
