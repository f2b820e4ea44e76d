/*
 * Walks the options page from a fresh start. It switches sound on at the prompt and toggles it,
 * opens the career statistics and the records browser, then starts the tutorial from options and
 * checks that it returns there. until gives each condition 48 frames, about 6 s. choose selects a
 * row by text id like MenuTest.choose, but without its assert or extra frames, so each step after
 * it waits for its own result.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;

/** Options rows: sound on/off, the career statistics page, the records browser and the tutorial. */
class OptionsTest {
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        // The method reference adapts the BooleanSupplier to Phone.Poll; a false answer counts as
        // not found.
        return Phone.waitFor(condition::getAsBoolean, 48);
    }

    /** Moves the menu selection down to the row with text id row and selects it. */
    static void choose(int row) throws InterruptedException {
        // Nine presses at most; if the row is missing, FIRE is still pressed on whatever row the
        // selection stopped at.
        for (int i = 0; i < 9 && (GameCanvas.currentMenu[GameCanvas.menuSelection] & 0xffff) != row; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    void soundStatisticsRecordsAndTutorial() throws Exception {
        Phone.start();
        assertTrue(Phone.waitMode(5, 20000), "sound prompt");
        // UP then FIRE answers Yes, so the next check sees sound enabled and the queued request
        // served.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(until(() -> GameCanvas.soundEnabled && !GameCanvas.soundQueued), "sound on, request served");
        assertEquals(0, GameCanvas.currentSoundIndex, "the title music is clip 0");
        assertTrue(Phone.waitMode(4, 5000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(5, 5000));
        choose(9);
        assertTrue(until(() -> GameCanvas.currentMenu == GameCanvas.optionsPage), "options");

        // Row 46 toggles sound; turning it off also stops the music, so currentPlayer becomes
        // null.
        choose(46);
        assertTrue(until(() -> !GameCanvas.soundEnabled), "sound off");
        assertNull(GameCanvas.currentPlayer, "the music was stopped");
        // The selection stays on the sound row, so a second FIRE turns sound back on.
        Phone.press(Phone.FIRE);
        assertTrue(until(() -> GameCanvas.soundEnabled), "sound on again");

        choose(37);
        assertTrue(Phone.waitMode(17, 3000), "statistics");
        assertEquals(3, GameCanvas.summaryPhase, "the career page");
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitMode(5, 3000));
        assertSame(GameCanvas.optionsPage, GameCanvas.currentMenu);

        // Two records, in slots 2 and 7, are written before the browser opens, so it counts
        // filledSlots 2.
        GameCanvas.writeSlotScore(2, 40);
        GameCanvas.writeSlotScore(7, 90);
        choose(6);
        assertTrue(Phone.waitMode(26, 3000), "records");
        assertEquals(2, GameCanvas.filledSlots);
        // Each step is {key, expected slot, expected page}: LEFT_SOFT opens on slot 7 as page 2,
        // RIGHT on that last page stays there, LEFT goes to slot 2 as page 1, and a second LEFT
        // stays on the first page.
        int[][] steps = {{Phone.LEFT_SOFT, 7, 2}, {Phone.RIGHT, 7, 2}, {Phone.LEFT, 2, 1}, {Phone.LEFT, 2, 1}};
        for (int[] step : steps) {
            Phone.press(step[0]);
            assertEquals(step[1], GameCanvas.shownRecordSlot, "record shown after key " + step[0]);
            assertEquals(step[2], GameCanvas.recordPageNumber, "page counter after key " + step[0]);
        }
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitMode(5, 3000));

        choose(5);
        assertTrue(until(() -> GameCanvas.currentMenu == GameCanvas.tutorialPromptPage), "tutorial question");
        // UP then FIRE answers Yes to the tutorial question.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(until(() -> GameCanvas.gameMode >= 10 && GameCanvas.gameMode <= 12), "mission loads");
        assertEquals(0, GameCanvas.currentMission, "the tutorial mission");
        // The key that leaves loading is pressed only once loadState reaches 4, as TutorialTest
        // does.
        Phone.waitFor(() -> GameCanvas.loadState == 4, 160);
        Phone.press(Phone.FIRE);
        TutorialTest.next(); // 59
        TutorialTest.next(); // 60
        assertTrue(Phone.waitMode(12, 3000) && GameCanvas.messageStep == 61, "tutorial text " + GameCanvas.messageStep);
        GameCanvas.messageStep = 88; // skip to its last step (TutorialTest plays it through)
        TutorialTest.next();
        assertTrue(until(() -> GameCanvas.currentMission == -1 && GameCanvas.messagePhase == 3), "the end message");
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(5, 5000), "back to the menu, mode " + GameCanvas.gameMode);
        // A tutorial started from options returns to the options page, not to the region select
        // that follows it from Campaign.
        assertSame(GameCanvas.optionsPage, GameCanvas.currentMenu);
    }
}
