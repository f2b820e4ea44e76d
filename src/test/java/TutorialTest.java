import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TutorialTest {
    /** Presses fire once the shown text page is complete and takes keys. */
    static void next() throws Exception {
        for (int i = 0; i < 100 && (GameCanvas.message == null || GameCanvas.delay != 3 || GameCanvas.inputDelay > 0); i++) {
            Thread.sleep(100);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    void tutorialFromTheCampaignQuestionReachesItsFirstStep() throws Exception {
        MenuTest.toMainMenu();
        Thread.sleep(800);
        Phone.press(Phone.FIRE); // Play
        Phone.press(Phone.FIRE); // Yes, the tutorial
        assertTrue(Phone.waitMode(10, 3000), "loading, mode " + GameCanvas.gameMode);
        assertEquals(0, GameCanvas.currentMode, "mission 0 is the tutorial");
        for (int i = 0; i < 100 && GameCanvas.loadState != 4; i++) {
            Thread.sleep(100);
        }
        Phone.press(Phone.FIRE);
        next(); // 59
        next(); // 60
        assertTrue(Phone.waitMode(12, 3000), "tutorial text over the scene, mode " + GameCanvas.gameMode);
        next(); // 61
        // the first step turns the view to the marker, then explains it
        assertTrue(Phone.waitMode(11, 3000), "the scene, mode " + GameCanvas.gameMode);
        assertTrue(Phone.waitMode(12, 5000), "first step, mode " + GameCanvas.gameMode);
        assertEquals(62, GameCanvas.menuStep);
        assertEquals(0, GameCanvas.missionStep);
    }
}
