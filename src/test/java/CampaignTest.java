/*
 * Drives a first campaign from the main menu through the tutorial question, the region and hunt
 * choice, loading and the briefing, checking the game mode after each key press and ending on the
 * first hunt's map. Each step waits on Phone.waitMode or Phone.waitFor with a limit instead of a
 * fixed frame count, so a slow load still passes while a stuck screen fails with the mode in its
 * message.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CampaignTest {
    @Test
    void campaignTutorialQuestionRegionHuntBriefingThenTheHuntOnItsMap() throws Exception {
        MenuTest.toMainMenu();
        Phone.frames(6);
        Phone.press(Phone.FIRE); // Play
        Phone.frames(6);
        assertSame(GameCanvas.tutorialPromptPage, GameCanvas.currentMenu, "the first campaign asks for the tutorial");
        assertEquals("Play tutorial first?", GameCanvas.getText(GameCanvas.tutorialPromptPage[0]));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // No
        assertTrue(Phone.waitMode(6, 3000), "region select, mode " + GameCanvas.gameMode);
        Phone.frames(8);
        Phone.press(Phone.FIRE); // Forest
        assertTrue(Phone.waitMode(9, 3000), "hunt select, mode " + GameCanvas.gameMode);
        Phone.frames(8);
        Phone.press(Phone.FIRE); // First Hunt
        assertTrue(Phone.waitMode(10, 3000), "loading, mode " + GameCanvas.gameMode);
        // Waits up to 160 frames for loadState 4 before the FIRE that leads on to the briefing.
        Phone.waitFor(() -> GameCanvas.loadState == 4, 160);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(12, 3000), "briefing, mode " + GameCanvas.gameMode);
        // The briefing's FIRE is pressed only once its message reaches phase 3 and inputDelay is
        // no longer positive; the next assertion then checks that the message opens with text
        // entry 89.
        assertTrue(Phone.waitFor(() -> GameCanvas.message != null && GameCanvas.messagePhase == 3 && GameCanvas.inputDelay <= 0, 80),
                "the briefing's text, message " + GameCanvas.message);
        assertTrue(GameCanvas.message.startsWith(GameCanvas.getText(89)), GameCanvas.message);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(13, 5000), "the first hunt opens on its night map, mode " + GameCanvas.gameMode);
        assertEquals(17, GameCanvas.currentMission, "the First Hunt mission runs");
    }
}
