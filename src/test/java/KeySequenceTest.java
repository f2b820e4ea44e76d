/*
 * Types key sequences at the main menu and checks their effect on the unlock statics. The first
 * sequence differs from the unlocking one only in its last digit. The test then runs Reset
 * Progress through its confirm page twice, answering No and then Yes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** '*' and four digits reach handleAction; Reset Progress in Options asks first and then erases it. */
class KeySequenceTest {
    static void type(String keys) throws InterruptedException {
        for (char c : keys.toCharArray()) {
            Phone.press(c);
        }
        // Two frames after the last key let the game act on it before the assertions read the
        // statics.
        Phone.frames(2);
    }

    @Test
    void sequenceUnlocksAndResetErasesAfterConfirm() throws Exception {
        MenuTest.toMainMenu();

        type("*1398");
        assertEquals(0, GameCanvas.unlockedBonusGames, "a wrong last digit does nothing");
        type("*1397");
        assertEquals(3, GameCanvas.unlockedBonusGames, "both bonus games unlocked");
        assertEquals(-1, GameCanvas.unlockedRegions, "every region unlocked");
        assertEquals(0, GameCanvas.huntStates[2], "the locked hunt of the region opened");

        OptionsTest.choose(9);
        OptionsTest.choose(39);
        assertTrue(OptionsTest.until(() -> GameCanvas.currentMenu == GameCanvas.resetConfirmPage), "confirm");
        // Fire with the cursor where the page opens answers No; Yes is one step up.
        Phone.press(Phone.FIRE);
        assertTrue(OptionsTest.until(() -> GameCanvas.currentMenu == GameCanvas.optionsPage), "No goes back");
        assertEquals(3, GameCanvas.unlockedBonusGames, "No keeps the progress");
        OptionsTest.choose(39);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(OptionsTest.until(() -> GameCanvas.unlockedBonusGames == 0), "Yes erases the progress");
        // After the erase, only region bit 0 is open and hunt 2 is locked again.
        assertEquals(1, GameCanvas.unlockedRegions);
        assertEquals(1, GameCanvas.huntStates[2]);
    }
}
