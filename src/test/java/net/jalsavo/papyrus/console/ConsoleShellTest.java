package net.jalsavo.papyrus.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A debuggable build's console answers on port 8888 with the shell's prompt, help and usage. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleShellTest {
    @Test
    public void consoleListensAfterTheStartAndAnswersHelpAndUnknownCommands() throws Exception {
        AppStart.launch();
        try (ConsoleClient console = new ConsoleClient()) {
            assertEquals("$ ", console.greeting);
            assertTrue(console.run("app --help").startsWith("Usage: app id [APP_ID]"));
            assertTrue(console.run("catalog --help").startsWith("Usage: catalog reset [APP_ID]"));
            assertTrue(console.run("book --help").startsWith("Usage: book open [BOOK_ID]"));
            String usage = console.run("hello world");
            assertTrue(usage, usage.startsWith("Following commands are supported:"));
            assertTrue(usage, usage.contains("app") && usage.contains("catalog") && usage.contains("book"));
        }
    }

    /** Commands pasted at once reach the shell whole where a 1024-byte read ends inside a character. */
    @Test
    public void pastedCommandsKeepACharacterThatAReadSplits() throws Exception {
        AppStart.launch();
        try (ConsoleClient console = new ConsoleClient()) {
            // 7 bytes, then 34 lines of 30 bytes: byte 1024 falls inside the last line's "호".
            StringBuilder pasted = new StringBuilder("app id");
            for (int i = 0; i < 34; i++) {
                pasted.append("\nbook path bundle 열혈강호");
            }
            String answers = console.run(pasted.toString());
            for (int i = 0; i < 5; i++) {
                answers += console.run("");
            }
            assertEquals(answers, 34, answers.split("books/열혈강호", -1).length - 1);
        }
    }
}
