/*
 * Goes from the main menu into the campaign's first region. Fire on a hunt whose huntStates entry
 * is 1 leaves the game on the hunt list (mode 9). Fire on an open hunt starts loading (mode 10)
 * with the mission from that hunt's levelDefinitions row. The test counts on progress where hunt 2
 * is still locked.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HuntSelectTest {
    @Test
    void aLockedHuntDoesNotStartAnOpenOneDoes() throws Exception {
        MenuTest.toMainMenu();
        Phone.frames(6);
        Phone.press(Phone.FIRE); // Play
        Phone.frames(6);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // no tutorial
        assertTrue(Phone.waitMode(6, 3000));
        Phone.frames(8);
        Phone.press(Phone.FIRE); // Forest
        assertTrue(Phone.waitMode(9, 3000));
        Phone.frames(8);
        // Two presses to the right move the cursor from hunt 0 to hunt 2.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, GameCanvas.currentHunt, "Bird Shoot");
        assertEquals(1, GameCanvas.huntStates[2], "locked until First Hunt is done");
        Phone.press(Phone.FIRE);
        Phone.frames(4);
        assertEquals(9, GameCanvas.gameMode, "a locked hunt does not start");
        Phone.press(Phone.LEFT);
        assertEquals(1, GameCanvas.currentHunt, "Dog Work");
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(10, 3000), "an open hunt starts, mode " + GameCanvas.gameMode);
        assertEquals(GameCanvas.levelDefinitions[1][0], GameCanvas.currentMission);
    }
}
