/*
 * Plays the Target Range from Extras. The first case leaves a campaign hunt on its map and checks
 * that the range then opens in its own scene. The second wins round 1, checks its results and
 * round 2's target, then empties the animal pool to lose round 2 and checks the retry. The order
 * annotations keep the cases in sequence, because the second starts from the main menu the first
 * leaves.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TargetRangeTest {
    /** Aims at a live target of the given type on screen and fires, as the arrows and 5 would. */
    static void shootAt(int type) throws InterruptedException {
        for (Actor a = GameCanvas.actorListHead; a != null; a = a.nextNode) {
            // Takes only targets with posX between 8 and 168 on the 176-pixel screen; when none
            // qualifies, the method just sleeps.
            if (a.type == type && a.shootable && a.posX > 8 && a.posX < 168) {
                // Aim coordinates are set to the target's centre scaled by 256, the form aimX and
                // aimY take.
                GameCanvas.aimX = a.centerX << 8;
                GameCanvas.aimY = a.centerY << 8;
                Phone.canvas.keyPressed(Phone.FIRE);
                // 130 ms is a little over one 125 ms frame, so the game sees the key down in at
                // least one frame.
                Thread.sleep(130);
                Phone.canvas.keyReleased(Phone.FIRE);
                break;
            }
        }
        Thread.sleep(130);
    }

    /** Plays (answering banners with 5) until the mode shows, for as many frames as the game paints in the seconds. */
    static boolean playUntil(int mode, int type, int seconds) throws InterruptedException {
        return Phone.waitFor(() -> {
            if (GameCanvas.gameMode == mode) {
                return true;
            }
            // FIRE answers loading (10), text over the scene (12) or any fully shown message;
            // otherwise one shot is taken.
            if (GameCanvas.gameMode == 10 || GameCanvas.gameMode == 12 || GameCanvas.messagePhase == 3) {
                Phone.press(Phone.FIRE);
            } else {
                shootAt(type);
            }
            return GameCanvas.gameMode == mode;
        }, seconds * 8);
    }

    /** From the main menu: Extras, Target Range; the first round's banner is answered, then the round runs. */
    static void startRange() throws InterruptedException {
        MenuTest.choose(2, Phone.FIRE); // Extras
        MenuTest.choose(335, Phone.FIRE); // Target Range, round 1: kill 5
        // missionStep 73 marks the round as running, as the first case asserts.
        for (int i = 0; i < 40 && GameCanvas.missionStep != 73; i++) {
            Phone.press(Phone.FIRE); // loading, the round's banner
        }
    }

    @Test
    @Order(1)
    void afterACampaignHuntLeftOnItsMapTheRangeShowsItsScene() throws Exception {
        MapTest.campaignToTheMap(); // the First Hunt's night map
        GameCanvas.unlockedBonusGames = 3; // both prices paid
        MenuTest.leaveHunt();

        startRange();
        assertEquals(73, GameCanvas.missionStep, "the round runs");
        Phone.frames(4);
        assertEquals(11, GameCanvas.gameMode, "in the range's scene, not on the map");
        MenuTest.leaveHunt();
    }

    @Test
    @Order(2)
    void roundWonToItsResultsNextRoundLostAndPlayedAgain() throws Exception {
        // From the main menu the first case left.
        startRange();
        assertTrue(playUntil(16, 4, 90), "round results, mode " + GameCanvas.gameMode);
        assertEquals(5, GameCanvas.roundKills, "five pool animals killed");
        assertEquals(2, GameCanvas.rangeRound, "next round");
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(11, 3000));
        assertEquals(6, GameCanvas.roundKillTarget, "round 2: kill 6");

        for (int i = 0; i < 30 && GameCanvas.missionStep != 73; i++) {
            Phone.press(Phone.FIRE); // the round's banner
        }
        GameCanvas.poolAnimalsLeft = 0; // the pool is used up: too few animals left for the round
        // Up to 240 frames, 30 s, for the game to notice the empty pool and end the round.
        Phone.waitFor(() -> GameCanvas.currentMission == -1, 240);
        assertEquals(-1, GameCanvas.currentMission, "round lost");
        for (int i = 0; i < 20 && GameCanvas.currentMission == -1; i++) {
            Phone.press(Phone.FIRE); // message, then retry
        }
        // Mission 18 again with rangeRound still 2 shows that the same round restarted.
        assertEquals(18, GameCanvas.currentMission, "the round is played again");
        assertEquals(2, GameCanvas.rangeRound);
        assertTrue(GameCanvas.poolAnimalsLeft > 0, "with a new pool");
        assertEquals(1, Actor.layers[2].placementCount, "the room's tiles stand once, however often it was loaded");
    }
}
