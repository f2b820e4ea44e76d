/*
 * Switches the running first hunt to mission 9, kills every live type-2 actor and checks that
 * huntPoints summed their params[16] values. Setting huntPoints to 681 then lets the game's own
 * check find the goal reached and show the won text, step 149.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Mission 9 counts the trophy points of its kills and is won at 681. */
class PointsHuntTest {
    @Test
    void killsAddTheirValueAndEnoughPointsWin() throws Exception {
        MissionEndTest.startFirstHunt();
        GameCanvas.currentMission = 9;
        int points = 0;
        for (Actor a = GameCanvas.actorListHead; a != null; a = a.nextNode) {
            if (a.type == 2 && a.alive) {
                points += a.params[16];
                a.die();
            }
        }
        assertEquals(points, GameCanvas.huntPoints, "the points shown in place of money");
        GameCanvas.huntPoints = 681;
        assertTrue(Phone.waitMode(12, 5000), "won text, mode " + GameCanvas.gameMode);
        assertEquals(149, GameCanvas.messageStep);
    }
}
