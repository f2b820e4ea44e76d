/*
 * Marks every hunt done, plays a free hunt from Extras to its map, and leaves it through the pause
 * menu. It checks that the summary is followed by the splash (mode 667, with isFinished set) and
 * then by the main menu.
 */
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class SplashTest {
    @Test
    void everyHuntDoneShowsTheSplashAfterTheSummaryThenTheMainMenu() throws Exception {
        MenuTest.toMainMenu();
        // 2 is the done state, as MissionEndTest sees for hunt 1.
        Arrays.fill(GameCanvas.huntStates, 2); // every hunt done

        MenuTest.choose(2, Phone.FIRE); // Extras
        MenuTest.choose(7, Phone.FIRE); // Free Hunt
        MenuTest.choose(25, Phone.FIRE); // no tutorial
        for (int i = 0; i < 40 && GameCanvas.gameMode != 11; i++) {
            // FIRE only during loading (mode 10) and LEFT_SOFT on other screens, until the scene
            // (mode 11) shows, at most 40 presses.
            Phone.press(GameCanvas.gameMode == 10 ? Phone.FIRE : Phone.LEFT_SOFT); // region, options, loading
        }
        Phone.press(Phone.RIGHT_SOFT); // the scene's map
        assertTrue(Phone.waitMode(13, 5000), "night map, mode " + GameCanvas.gameMode);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitMode(15, 5000), "pause menu, mode " + GameCanvas.gameMode);
        MenuTest.choose(15, Phone.FIRE); // Main Menu
        MenuTest.choose(24, Phone.FIRE); // Yes: a free hunt ends with its summary
        assertTrue(Phone.waitMode(17, 20000), "summary, mode " + GameCanvas.gameMode);
        // FIRE repeats while the summary shows, since it may have several pages.
        for (int i = 0; i < 20 && GameCanvas.gameMode == 17; i++) {
            Phone.press(Phone.FIRE);
        }
        assertTrue(Phone.waitMode(667, 5000), "splash, mode " + GameCanvas.gameMode);
        assertTrue(GameCanvas.isFinished);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(5, 5000), "main menu after the splash");
        assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);
    }
}
