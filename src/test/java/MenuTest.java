/*
 * Drives the main menu with real key presses and checks its rows, its soft keys and the Continue
 * row that appears once a hunt was played. choose moves the selection down until the highlighted
 * entry's low 16 bits equal a text id, then presses a key and waits for the menu to act.
 * toMainMenu and leaveHunt are reused by other test classes: one reaches the main menu from a
 * fresh start, the other reaches it from a running hunt. Every check reads GameCanvas statics, so
 * each step first waits for the mode it expects.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MenuTest {
    /** Moves the selection down to the row showing the given text, presses the key and waits out the menu's delay. */
    static void choose(int text, int key) throws InterruptedException {
        // At most eight DOWN presses: when the row never shows, the loop ends and the assert below
        // fails instead of spinning; the low 16 bits of a menu entry hold its text id.
        for (int i = 0; i < 8 && (GameCanvas.currentMenu[GameCanvas.menuSelection] & 0xffff) != text; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(text, GameCanvas.currentMenu[GameCanvas.menuSelection] & 0xffff);
        Phone.press(key);
        // Four painted frames let the menu act on the key before the caller reads currentMenu or
        // gameMode.
        Phone.frames(4);
    }

    /** Starts the MIDlet and answers the sound prompt and the title, as StartTest does. */
    static void toMainMenu() throws Exception {
        Phone.start();
        // The first wait allows 160 frames, 20 s at 125 ms a frame, because the MIDlet may still
        // be loading; later screens get 40 frames.
        assertTrue(Phone.waitMode(5, 20000), "sound prompt");
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(4, 5000), "title");
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(5, 5000), "main menu");
    }

    /** From a hunt: the pause menu, Main Menu, Yes: the main menu. */
    static void leaveHunt() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitMode(15, 5000), "pause menu, mode " + GameCanvas.gameMode);
        choose(15, Phone.FIRE); // Main Menu
        choose(24, Phone.FIRE); // Yes
        assertTrue(Phone.waitMode(5, 20000), "main menu again, mode " + GameCanvas.gameMode);
    }

    @Test
    void rowsSoftKeysAndContinueOnceAHuntWasPlayed() throws Exception {
        toMainMenu();
        assertEquals(6, GameCanvas.rowCount, "Play, Extras, Options, Hints, Help, Exit; no Continue yet");

        choose(9, Phone.LEFT_SOFT); // Options, by the Select soft key
        // The Select soft key opens the row just as FIRE does: the options page array itself
        // becomes currentMenu.
        assertSame(GameCanvas.optionsPage, GameCanvas.currentMenu);
        Phone.press(Phone.RIGHT_SOFT); // Back
        // No extra frames are needed here because press already waits until delayTicks is 0.
        assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);

        choose(4, Phone.FIRE); // Play: the first time asks for the tutorial
        choose(25, Phone.FIRE); // No
        assertTrue(Phone.waitMode(6, 5000), "region select");
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(9, 5000), "hunt select");
        Phone.frames(12); // the page slides in first
        // Stops as soon as gameMode passes 10, the loading mode, with at most 40 presses.
        for (int i = 0; i < 40 && GameCanvas.gameMode <= 10; i++) {
            Phone.press(Phone.FIRE); // loading, then any key past the briefing page
        }
        Phone.frames(8);
        leaveHunt();
        assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);
        assertEquals(7, GameCanvas.rowCount, "Continue shown once a hunt was played");

        choose(3, Phone.FIRE); // Continue opens the last hunt again
        assertTrue(Phone.waitMode(10, 5000), "loading");
        // Continue reloads the hunt stored in lastHunt rather than asking for a region.
        assertEquals(GameCanvas.lastHunt, GameCanvas.currentHunt);
    }
}
