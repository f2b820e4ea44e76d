/*
 * Plays the first campaign hunt to a win by killing its deer directly, then checks the summary,
 * the saved records, the hunt unlocks and the rank points. It then loses the next hunt by letting
 * its time run out. startFirstHunt and fireUntil take a fresh MIDlet to the map (mode 13) and are
 * reused by other tests. takeThreeDeer kills through Actor.die, so the game's own kill handling
 * counts the kills. totalMoney is set before the kills so that the unlocks worked out when the
 * hunt ends see 3000.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MissionEndTest {
    /** Main menu, Campaign, no tutorial, first region, first hunt, briefing: on its night map. */
    static void startFirstHunt() throws Exception {
        MenuTest.toMainMenu();
        Phone.press(Phone.FIRE); // Campaign asks for the tutorial first
        // 80 frames is 10 s at the game's 125 ms a frame.
        assertTrue(Phone.waitFor(() -> GameCanvas.currentMenu == GameCanvas.tutorialPromptPage, 80), "the tutorial question");
        Phone.frames(2);
        // Selection index 2 is the No row of this page; the loop has no bound, so it depends on
        // DOWN reaching index 2.
        while (GameCanvas.menuSelection != 2) {
            Phone.press(Phone.DOWN); // No
        }
        // Each fireUntil waits for the next screen in turn: regions 6, hunts 9, loading 10, map
        // 13.
        assertTrue(fireUntil(6), "regions, mode " + GameCanvas.gameMode);
        assertTrue(fireUntil(9), "hunts, mode " + GameCanvas.gameMode);
        assertTrue(fireUntil(10), "loading, mode " + GameCanvas.gameMode);
        assertTrue(fireUntil(13), "map, mode " + GameCanvas.gameMode);
        // Waits until the map has spawned animals, since takeThreeDeer finds nothing in an empty
        // actor list.
        assertTrue(Phone.waitFor(() -> Actor.smallAnimalCount + Actor.bigAnimalCount > 0, 80), "animals on the map");
    }

    /** Presses fire, a second apart, until the game shows the mode; false when it never did. */
    static boolean fireUntil(int mode) throws Exception {
        // Up to 20 rounds of one second (8 frames) each; the wait comes before the press, so a
        // mode already showing costs no key.
        for (int i = 0; i < 20 && !Phone.waitMode(mode, 1000); i++) {
            Phone.press(Phone.FIRE);
        }
        // Reads the mode again instead of the last wait's result, which also covers the case where
        // the final press brought it.
        return GameCanvas.gameMode == mode;
    }

    /** Three deer of the hunt taken, the mission's goal; the best one's value. */
    static int takeThreeDeer() {
        int best = 0;
        int kills = 0;
        // Ends after three kills or at the end of the list; with fewer than three live type-2
        // actors there are fewer kills and the quota is not met.
        for (Actor a = GameCanvas.actorListHead; a != null && kills < 3; a = a.nextNode) {
            if (a.type == 2 && a.alive) {
                // params[16] is the trophy value that is later compared with score slots 18 and 0.
                best = Math.max(best, a.params[16]);
                a.die();
                kills++;
            }
        }
        return best;
    }

    @Test
    void wonHuntShowsSummaryKeepsRecordAndUnlocksThenLostHuntOnlyItsSummary() throws Exception {
        startFirstHunt();
        GameCanvas.totalMoney = 3000; // money saved so far: hunt 2 costs 3000, hunt 3 5000
        int best = takeThreeDeer();
        assertTrue(Phone.waitMode(12, 5000), "hunt complete text, mode " + GameCanvas.gameMode
                + " kills " + GameCanvas.huntProgress[0] + " step " + GameCanvas.messageStep + " mission " + GameCanvas.currentMission);
        assertTrue(fireUntil(17), "summary, mode " + GameCanvas.gameMode);
        assertNotNull(GameCanvas.sprites[16], "the hunt's coin icons kept for the summary's money and rank lines");
        // Slot 18 holds the finished hunt's best trophy and slot 0 holds hunt 1's record; both
        // must equal best.
        assertEquals(best, GameCanvas.readSlotScore(18), "best trophy of the hunt");
        assertEquals(best, GameCanvas.readSlotScore(0), "record of hunt 1 kept");
        assertEquals(2, GameCanvas.huntStates[0], "hunt 1 done");
        assertEquals(3, GameCanvas.huntStates[2], "hunt 3 unlocked at 3000");
        assertEquals(1, GameCanvas.huntStates[3], "hunt 4 still locked below 5000");
        assertTrue(GameCanvas.unlockCount > 0, "unlock page");

        assertTrue(fireUntil(9), "summary closes to the hunts, mode " + GameCanvas.gameMode);
        assertTrue(GameCanvas.rankPoints > 0, "rank points added");
        assertEquals(1, GameCanvas.currentHunt, "next hunt chosen");
        assertTrue(fireUntil(12), "next hunt's briefing, mode " + GameCanvas.gameMode);
        // levelDefinitions[1][0] is the mission number of the hunt at index 1, which is what
        // currentMission takes once its briefing shows.
        assertEquals(GameCanvas.levelDefinitions[1][0], GameCanvas.currentMission);
        for (int i = 0; i < 20 && GameCanvas.gameMode == 12; i++) {
            Phone.press(Phone.FIRE); // briefing pages, then the hunt
        }
        // waitFor returns the matching actor itself once it is non-null, or null after 160 frames.
        Actor prey = Phone.waitFor(() -> Phone.actor(a -> a.type == 2), 160);
        assertNotNull(prey, "an animal (type 2) in the next hunt, mode " + GameCanvas.gameMode);
        prey.die(); // one trophy, not the goal

        // At most 20 presses; missionTime is set again before each one, and the loop ends once the
        // game sets currentMission to -1.
        for (int i = 0; i < 20 && GameCanvas.currentMission != -1; i++) {
            GameCanvas.missionTime = GameCanvas.levelDefinitions[1][3]; // its time runs out
            Phone.press(Phone.FIRE);
        }
        assertEquals(-1, GameCanvas.currentMission, "hunt over");
        assertFalse(GameCanvas.missionWon, "lost");
        // Only a fully shown text (phase 3) takes FIRE; other phases just get frames, and the loop
        // ends once the phase is back to 0.
        for (int i = 0; i < 40 && GameCanvas.messagePhase != 0; i++) {
            if (GameCanvas.messagePhase == 3) {
                Phone.press(Phone.FIRE); // "Time is up" read
            }
            Phone.frames(1);
        }
        // mode holds the mode from the start of the loop, and RIGHT_SOFT is pressed until the game
        // leaves it.
        for (int mode = GameCanvas.gameMode, i = 0; i < 20 && GameCanvas.gameMode == mode; i++) {
            Phone.press(Phone.RIGHT_SOFT); // No: do not try again
        }
        assertTrue(Phone.waitMode(17, 15000), "its summary, mode " + GameCanvas.gameMode);
        // The lost hunt's summary still shows its single kill in slot 18, while hunt 2's record
        // slot 1 stays 0.
        assertEquals(prey.params[16], GameCanvas.readSlotScore(18), "its trophy shown");
        assertTrue(fireUntil(9), "back to the hunts, mode " + GameCanvas.gameMode);
        assertEquals(0, GameCanvas.huntStates[1], "hunt 2 not done");
        assertEquals(0, GameCanvas.readSlotScore(1), "no record");
    }
}
