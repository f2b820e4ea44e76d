/*
 * Plays the whole tutorial from the Campaign question. It steps through the text pages, sends the
 * dog, shoots the held deer and changes weapon. In room 3 it uses the map, sneaks up, uses the
 * scope and shoots until missionStep 11, and then the new game and quota texts end the hunt at the
 * region select. next waits until a text page is fully shown and keys are taken, then presses
 * FIRE. The numbers beside its calls are the message steps that follow. The two loops react to the
 * game state every two frames because the animals move.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TutorialTest {
    /** Presses fire once the shown text page is complete and takes keys. */
    static void next() throws Exception {
        // Waits up to 160 frames, then presses anyway, so a missed page shows up in the next
        // assert.
        Phone.waitFor(() -> GameCanvas.message != null && GameCanvas.messagePhase == 3 && GameCanvas.inputDelay <= 0, 160);
        Phone.press(Phone.FIRE);
    }

    @Test
    void tutorialFromTheCampaignQuestionPlaysToTheEndAndGoesOnToRegionSelect() throws Exception {
        MenuTest.toMainMenu();
        Phone.frames(6);
        Phone.press(Phone.FIRE); // Play
        Phone.press(Phone.FIRE); // Yes, the tutorial
        assertTrue(Phone.waitMode(10, 3000), "loading, mode " + GameCanvas.gameMode);
        assertEquals(0, GameCanvas.currentMission, "mission 0 is the tutorial");
        Phone.waitFor(() -> GameCanvas.loadState == 4, 160);
        Phone.press(Phone.FIRE);
        next(); // 59
        next(); // 60
        assertTrue(Phone.waitMode(12, 3000), "tutorial text over the scene, mode " + GameCanvas.gameMode);
        next(); // 61
        // the first step turns the view to the marker, then explains it
        assertTrue(Phone.waitMode(11, 3000), "the scene, mode " + GameCanvas.gameMode);
        assertTrue(Phone.waitMode(12, 5000), "first step, mode " + GameCanvas.gameMode);
        assertEquals(62, GameCanvas.messageStep);
        assertEquals(0, GameCanvas.missionStep);
        // At this step attackerUnit is the deer held by the marker; it is kept so it can be
        // checked and aimed at later.
        Actor deer = GameCanvas.attackerUnit;
        next(); // 63
        next(); // 64: the deer stands by the marker until the dog is sent
        assertTrue(Phone.waitMode(11, 3000), "the scene, mode " + GameCanvas.gameMode);
        assertEquals(8, GameCanvas.missionStep);
        assertTrue(deer.arrived && deer.alive, "the held deer stays");
        Phone.press(35); // '#' sends the dog
        assertTrue(Phone.waitMode(12, 3000) && GameCanvas.messageStep == 64, "dog sent, step " + GameCanvas.messageStep);
        next(); // 65: shoot it
        assertTrue(Phone.waitMode(11, 3000), "the scene, mode " + GameCanvas.gameMode);
        assertTrue(HuntTest.aim(deer, 0, -8, 3), "crosshair on the deer");
        HuntTest.shoot();
        assertTrue(Phone.waitMode(12, 5000) && GameCanvas.messageStep == 65, "deer down, step " + GameCanvas.messageStep);
        assertEquals(1, GameCanvas.cleanKills[0], "a clean kill");
        next(); // 66
        next(); // 67: the clean kill is praised
        assertTrue(Phone.waitMode(12, 5000) && GameCanvas.messageStep == 67 && GameCanvas.missionStep == 2, "step " + GameCanvas.messageStep);
        next(); // 68
        next(); // 69
        next(); // 70
        next(); // 71: change weapon
        assertTrue(Phone.waitMode(11, 3000), "the scene, mode " + GameCanvas.gameMode);
        Phone.press(42); // '*'
        assertTrue(Phone.waitMode(12, 3000) && GameCanvas.messageStep == 71, "weapon changed, step " + GameCanvas.messageStep);
        next(); // 72: on to room 3, the view turns to its game
        // Up to 160 frames for the move to room 3 and its text.
        Phone.waitFor(() -> GameCanvas.currentRoom == 3 && GameCanvas.gameMode == 12, 160);
        assertEquals(3, GameCanvas.currentRoom);
        assertEquals(72, GameCanvas.messageStep);
        next(); // 73: shoot the game far out (it stays until hit)
        assertTrue(Phone.waitMode(11, 3000), "the scene, mode " + GameCanvas.gameMode);
        // Collects every message step shown, for the check after the loop; either 82 or 83 may
        // appear.
        java.util.Set<Integer> texts = new java.util.HashSet<>();
        // Up to 400 rounds of two frames; each round handles only the state the game is in at that
        // moment.
        for (int i = 0; i < 400 && GameCanvas.missionStep != 11; i++) {
            int st = GameCanvas.missionStep, mode = GameCanvas.gameMode;
            if (mode == 12 && GameCanvas.messagePhase == 3 && GameCanvas.inputDelay <= 0) {
                texts.add(GameCanvas.messageStep);
                next();
            } else if (mode == 11 && st == 6 && GameCanvas.messageStep == 75) {
                Phone.press(Phone.RIGHT_SOFT); // the map
            } else if (mode == 13 && st == 7) {
                Actor prey = MapTest.nearestAnimal();
                if (MapTest.distance(prey) < MapTest.RANGE / 2 && GameCanvas.messageStep == 80) {
                    Phone.press(Phone.FIRE); // sneak up: zoom into the scene
                } else {
                    MapTest.step(prey, true);
                }
            } else if (mode == 11 && st == 9 || mode == 11 && st == 10 && GameCanvas.scopeOn) {
                Phone.press(48); // the scope on, then off again to shoot
            } else if (mode == 11 && (st == 5 || st == 10)) {
                // Step 10 shoots attackerUnit and step 5 the animal in view; a null or dead
                // target, or an aim that fails, skips the shot this round.
                Actor t = st == 10 ? GameCanvas.attackerUnit : HuntTest.animalInView();
                if (t != null && t.alive && HuntTest.aim(t, 0, -6, 3)) {
                    HuntTest.shoot();
                }
            }
            Phone.frames(2);
        }
        assertEquals(11, GameCanvas.missionStep, "on to the free hunt, texts " + texts);
        assertTrue(texts.contains(73) && texts.contains(75) && texts.contains(80) && texts.contains(81)
                && (texts.contains(83) || texts.contains(82)) && texts.contains(86), "texts " + texts);
        // new game comes by (87), the quota is met (88), the hunt ends and the campaign goes on
        for (int i = 0; i < 150 && GameCanvas.gameMode != 6; i++) {
            if (GameCanvas.gameMode == 12 && GameCanvas.messagePhase == 3 && GameCanvas.inputDelay <= 0) {
                texts.add(GameCanvas.messageStep);
                next();
            } else if (GameCanvas.currentMission == -1 && GameCanvas.messagePhase == 3) {
                Phone.press(Phone.FIRE); // the end message
            }
            Phone.frames(2);
        }
        assertTrue(texts.contains(87) && texts.contains(88), "texts " + texts);
        assertEquals(6, GameCanvas.gameMode, "region select after the tutorial");
    }
}
