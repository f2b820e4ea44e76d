import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TargetRangeTest {
    /** Aims at a live target of the given type on screen and fires, as the arrows and 5 would. */
    static void shootAt(int type) throws InterruptedException {
        for (Actor a = GameCanvas.actorListHead; a != null; a = a.nextNode) {
            if (a.type == type && a.shootable && a.posX > 8 && a.posX < 168) {
                GameCanvas.aimX = a.centerX << 8;
                GameCanvas.aimY = a.centerY << 8;
                Phone.canvas.keyPressed(Phone.FIRE);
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
            if (GameCanvas.gameMode == 10 || GameCanvas.gameMode == 12 || GameCanvas.messagePhase == 3) {
                Phone.press(Phone.FIRE);
            } else {
                shootAt(type);
            }
            return GameCanvas.gameMode == mode;
        }, seconds * 8);
    }

    @Test
    void roundWonToItsResultsNextRoundLostAndPlayedAgain() throws Exception {
        MenuTest.toMainMenu();
        GameCanvas.unlockedBonusGames = 3; // both prices paid
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Target Range, round 1: kill 5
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
        Phone.waitFor(() -> GameCanvas.currentMission == -1, 240);
        assertEquals(-1, GameCanvas.currentMission, "round lost");
        for (int i = 0; i < 20 && GameCanvas.currentMission == -1; i++) {
            Phone.press(Phone.FIRE); // message, then retry
        }
        assertEquals(18, GameCanvas.currentMission, "the round is played again");
        assertEquals(2, GameCanvas.rangeRound);
        assertTrue(GameCanvas.poolAnimalsLeft > 0, "with a new pool");
        assertEquals(1, Actor.layers[2].placementCount, "the room's tiles stand once, however often it was loaded");
    }
}
