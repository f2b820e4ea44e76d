/*
 * Kills three deer to meet the first hunt's quota, then leaves through the pause menu before the
 * delayed quota text shows. It then checks that Continue restarts the hunt without that text. A
 * screenChangeDelay above 0 marks the text as still pending. After 40 frames on the map, the mode
 * must still be 13 and the hunt must be unwon at 0/3.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A message the hunt had still to show when it was left does not show in the next hunt. */
class PendingMessageTest {
    @Test
    void huntLeftBeforeItsQuotaTextShowedStartsAgainWithoutIt() throws Exception {
        MissionEndTest.startFirstHunt();
        MissionEndTest.takeThreeDeer();
        // 40 frames, 5 s, for the kills to schedule the pending text.
        assertTrue(Phone.waitFor(() -> GameCanvas.screenChangeDelay > 0, 40), "the quota text is to come");
        MenuTest.leaveHunt();
        assertTrue(GameCanvas.screenChangeDelay > 0, "left before it showed");
        MenuTest.choose(3, Phone.FIRE); // Continue: the same hunt again
        assertTrue(MissionEndTest.fireUntil(13), "its map, mode " + GameCanvas.gameMode);
        // Gives any leftover text 40 frames to switch the mode to 12.
        Phone.frames(40);
        assertEquals(13, GameCanvas.gameMode, "the hunt runs on its map, no quota text: step " + GameCanvas.messageStep);
        assertEquals(GameCanvas.levelDefinitions[0][0], GameCanvas.currentMission, "not won");
        assertEquals(0, GameCanvas.huntProgress[0], "0/3");
    }
}
