/*
 * Checks the pause menu of a running hunt. LEFT_SOFT opens it and Resume returns to the map.
 * Restart asks for confirmation and Yes replays the hunt's briefing. Hiding and showing the canvas
 * pauses the hunt, and Main Menu, after its confirmation, leads back to the main menu.
 */
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PauseMenuTest {
    @Test
    void leftSoftKeyAndHidingPauseTheHuntThenResumeRestartAndMainMenu() throws Exception {
        MissionEndTest.startFirstHunt();
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitMode(15, 3000), "pause menu, mode " + GameCanvas.gameMode);
        assertSame(GameCanvas.pauseMenu, GameCanvas.currentMenu);
        Phone.press(Phone.FIRE); // Resume
        assertTrue(Phone.waitMode(13, 3000), "back on the map, mode " + GameCanvas.gameMode);

        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitMode(15, 3000));
        // Four frames let the pause menu settle; one DOWN then reaches Restart, the second row.
        Phone.frames(4);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Restart, asks first
        assertSame(GameCanvas.restartConfirmPage, GameCanvas.currentMenu);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE); // Yes
        assertTrue(Phone.waitMode(12, 5000), "the hunt's briefing again, mode " + GameCanvas.gameMode);
        assertTrue(MissionEndTest.fireUntil(13), "map, mode " + GameCanvas.gameMode);

        // hideNotify followed by showNotify is the pair MIDP sends when the canvas is covered and
        // shown again; the game answers with the pause menu, mode 15.
        Phone.canvas.hideNotify(); // a call comes in
        Phone.canvas.showNotify();
        assertTrue(Phone.waitMode(15, 3000), "paused when hidden, mode " + GameCanvas.gameMode);
        Phone.frames(4);
        // Four DOWN presses from the first row reach Main Menu, the fifth row.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE); // Main Menu, asks first
        assertSame(GameCanvas.quitConfirmPage, GameCanvas.currentMenu);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE); // Yes
        assertTrue(Phone.waitMode(5, 8000), "main menu, mode " + GameCanvas.gameMode);
        assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);
    }
}
