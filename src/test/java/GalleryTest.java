/*
 * Drives the bonus Gallery from the main menu through two levels: reaching the collect target wins
 * and saves the next level, and letting the stage time run out loses and keeps the current one. It
 * talks to the game only through GameCanvas statics, which it reads and also sets directly to
 * shorten play. MenuTest, TargetRangeTest and Phone press the keys and step the frames.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GalleryTest {
    @Test
    void levelWonAtItsScoreThenNextLevelLostWhenTimeRunsOut() throws Exception {
        MenuTest.toMainMenu();
        GameCanvas.unlockedBonusGames = 3; // both prices paid
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Gallery, level 1
        // Steps frames until mode 11 shows with missionStep -1, pressing fire through modes 10 and
        // 12; the 60-pass cap keeps a stuck screen from hanging the test.
        for (int i = 0; i < 60 && !(GameCanvas.gameMode == 11 && GameCanvas.missionStep == -1); i++) {
            if (GameCanvas.gameMode == 10 || GameCanvas.gameMode == 12) {
                Phone.press(Phone.FIRE);
            }
            Phone.frames(1);
        }
        assertEquals(22, GameCanvas.currentMission, "the gallery runs");
        assertEquals(3000, GameCanvas.collectTarget);
        assertEquals(12, GameCanvas.laneObjectCount, "the twelve lane objects of region 1 room 5");
        // Set just under collectTarget so play stays short; the win check below compares against
        // 3000 with >=.
        GameCanvas.huntMoney = 2990; // one more hit wins
        assertTrue(TargetRangeTest.playUntil(25, 7, 60), "results, mode " + GameCanvas.gameMode);
        assertTrue(GameCanvas.huntMoney >= 3000, "won at the score");
        assertEquals(1, GameCanvas.galleryLevel, "next level saved");

        // Fire closes the results screen (mode 25), with 30 presses at most.
        for (int i = 0; i < 30 && GameCanvas.gameMode == 25; i++) {
            Phone.press(Phone.FIRE);
        }
        for (int i = 0; i < 60 && !(GameCanvas.gameMode == 11 && GameCanvas.missionStep == -1); i++) {
            if (GameCanvas.gameMode == 12) {
                Phone.press(Phone.FIRE);
            }
            Phone.frames(1);
        }
        assertEquals(4000, GameCanvas.collectTarget, "level 2");
        GameCanvas.missionTime = GameCanvas.stageTime; // its time runs out
        assertTrue(Phone.waitMode(25, 3000), "results");
        assertTrue(GameCanvas.huntMoney < 4000, "lost");
        // galleryLevel is counted from 0: index 0 has target 3000 and index 1 has 4000, so a loss
        // leaves it at 1, the value the win set.
        assertEquals(1, GameCanvas.galleryLevel, "still level 2");
    }
}
