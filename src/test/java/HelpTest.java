/*
 * Opens Hints and then Help from the main menu. For each hint page, it checks that the body starts
 * with that hint's text from getText, upper-cased. It counts the help pages until helpPageIndex is
 * back to 0, and leaves each screen with the right soft key, back to mode 5.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Hints (mode 19) and Help (mode 18) page forward with the left soft key and wrap round. */
class HelpTest {
    @Test
    void hintsAndHelpPageThroughTheirTexts() throws Exception {
        MenuTest.toMainMenu();

        OptionsTest.choose(10);
        assertTrue(Phone.waitMode(19, 3000), "hints");
        assertEquals(7, GameCanvas.textPageCount);
        // Eight presses over seven pages, so the last check sees page % 7 == 0 again: the wrap
        // back to the first hint.
        for (int page = 0; page <= 7; page++) {
            assertEquals(page % 7, GameCanvas.textPageIndex);
            assertTrue(GameCanvas.textPageBody.startsWith(GameCanvas.getText(319 + page % 7).toUpperCase()), "hint " + page);
            Phone.press(Phone.LEFT_SOFT);
        }
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitMode(5, 3000));

        OptionsTest.choose(11);
        assertTrue(Phone.waitMode(18, 3000), "help");
        String first = GameCanvas.statusText;
        assertTrue(first.startsWith(GameCanvas.getText(378).toUpperCase()), first);
        int pages = 1;
        // Presses before each check and stops when helpPageIndex returns to 0; the cap of 20 turns
        // a help text that never wraps into a failed count instead of a hang.
        for (Phone.press(Phone.LEFT_SOFT); GameCanvas.helpPageIndex != 0 && pages < 20; Phone.press(Phone.LEFT_SOFT)) {
            assertTrue(GameCanvas.statusText.trim().length() > 2, "help page " + pages);
            pages++;
        }
        assertEquals(10, pages, "ten help pages");
        assertEquals(first, GameCanvas.statusText, "back to the first page");
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitMode(5, 3000));
    }
}
