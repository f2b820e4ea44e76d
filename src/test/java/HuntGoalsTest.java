/*
 * Walks the campaign from a fresh start to the hunt list, then plays three hunts by setting
 * GameCanvas and Actor state directly. The bird shoot counts its hits in huntProgress[1], the
 * escort kills the wolves as they enter its room, and the camp hunt lays its game down as bait for
 * a wolf. startHunt opens every region and hunt before choosing one, so the hunts need no earlier
 * progress. They must run in the order shown, since each starts from the hunt list the previous
 * one returned to.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** What the campaign hunts count for their goals: birds, hidden places, the flushed game, dead wolves, the camp's bait. */
class HuntGoalsTest {
    /** Main menu, Campaign, no tutorial, first region: the hunt list. */
    static void toHunts() throws Exception {
        Phone.start();
        assertTrue(Phone.waitMode(5, 20000));
        Phone.press(Phone.FIRE); // sound: yes
        assertTrue(Phone.waitMode(4, 5000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(5, 5000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameCanvas.currentMenu == GameCanvas.tutorialPromptPage, 80), "the tutorial question");
        Phone.frames(2);
        // Moves on menuSelection rather than pressing a fixed number of times, so it works
        // wherever the cursor starts.
        while (GameCanvas.menuSelection != 2) {
            Phone.press(Phone.DOWN); // No
        }
        assertTrue(MissionEndTest.fireUntil(6));
        assertTrue(MissionEndTest.fireUntil(9));
    }

    /** From the hunt list (mode 9), with every region and hunt open: the hunt's first playing screen. */
    static void startHunt(int hunt) throws Exception {
        // -1 sets every bit of the region mask, and zeroing huntStates opens all fifteen hunts;
        // the other tests read 1 as locked and 2 as done.
        GameCanvas.unlockedRegions = -1;
        for (int i = 0; i < 15; i++) {
            GameCanvas.huntStates[i] = 0;
        }
        // Five hunts per region: hunt 9 is in region 1, hunt 14 in region 2.
        GameCanvas.currentRegion = GameCanvas.regionCursor = hunt / 5;
        Phone.frames(8);
        GameCanvas.huntCursor = hunt;
        assertTrue(MissionEndTest.fireUntil(10), "loading, mode " + GameCanvas.gameMode);
        // Column 0 of a hunt's levelDefinitions row is the mission it loads: index 2 loads mission
        // 2, the bird shoot.
        assertEquals(GameCanvas.levelDefinitions[hunt][0], GameCanvas.currentMission);
        // Ends on the scene (11) or the night map (13), whichever the hunt opens with; 30 passes
        // at most.
        for (int i = 0; i < 30 && GameCanvas.gameMode != 11 && GameCanvas.gameMode != 13; i++) {
            if (GameCanvas.gameMode == 12 || GameCanvas.gameMode == 10) {
                Phone.press(Phone.FIRE); // briefing pages
            } else {
                Phone.frames(2);
            }
        }
    }

    /**
     * Only live, active actors match, so fallen birds and departed wolves are passed over.
     */
    static Actor find(int type) {
        return Phone.actor(a -> a.type == type && a.alive && a.active);
    }

    @Test
    void birdsPlacesFlushedGameAndWolves() throws Exception {
        toHunts();
        // Bird shoot (hunt 3, mission 2): birds fly in, a bird falls to one hit and counts once.
        startHunt(2);
        assertEquals(11, GameCanvas.gameMode);
        // hits moves only in the assertion's ++hits, so each pass must bring down a new bird, and
        // the loop ends after ten.
        for (int hits = 0; hits < 10; ) {
            Actor bird = Phone.waitFor(() -> find(6), 160);
            assertNotNull(bird, "a bird comes, hits " + hits);
            // hitTest is called at the bird's centre: a result below 1 here means a hit, and a
            // fallen bird returns 1.
            assertTrue(bird.hitTest(bird.centerX, bird.centerY, 1, 0) < 1 && !bird.alive, "one hit brings it down");
            assertEquals(++hits, GameCanvas.huntProgress[1], "hits");
            assertEquals(1, bird.hitTest(bird.centerX, bird.centerY, 1, 0), "a fallen bird takes no more shots");
        }
        assertEquals(0, GameCanvas.captureCount, "kills are not captures");
        Phone.waitFor(() -> GameCanvas.currentMission == -1, 80);
        assertTrue(GameCanvas.currentMission == -1 && GameCanvas.missionWon, "ten hits win");
        // Each pass waits up to a second for mode 9 and presses fire only when it has not come.
        for (int i = 0; i < 20 && GameCanvas.gameMode != 9 && !Phone.waitMode(9, 1000); i++) {
            Phone.press(Phone.FIRE); // the summary, when it shows, closes to the hunt list
        }
        assertEquals(9, GameCanvas.gameMode, "hunt list");
        assertTrue(GameCanvas.huntStates[2] == 2, "hunt 3 done");

        // Escort (hunt 10, mission 21): the map tells of the partner's place, fire there opens its room;
        // wolves come into the scene though others roam the map, and a dead one leaves for the next.
        startHunt(9);
        for (int i = 0; i < 20 && GameCanvas.gameMode != 13; i++) {
            Phone.press(Phone.FIRE);
        }
        Actor place = null;
        // Keeps the last type 26 actor in the list, the place the map marks.
        for (Actor a = GameCanvas.actorListHead; a != null; a = a.nextNode) {
            place = a.type == 26 ? a : place;
        }
        assertTrue(Phone.waitFor(() -> Actor.hostileCount > 0, 16), "wolves on the map");
        // Puts the map hunter straight onto the place instead of walking him there.
        GameCanvas.mapHunter.posX = place.posX;
        GameCanvas.mapHunter.posY = place.posY;
        Phone.waitFor(() -> GameCanvas.placeInRange, 32);
        assertTrue(GameCanvas.placeInRange, "the place is near");
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(11, 8000) || Phone.waitMode(12, 4000), "its room, mode " + GameCanvas.gameMode);
        assertEquals(4, GameCanvas.currentRoom);
        assertTrue(place == GameCanvas.currentPlace);
        // The assertion below expects missionStep to go from under 53 to 56 as three wolves
        // arrive; fire moves it that far first.
        for (int i = 0; i < 10 && GameCanvas.missionStep < 53; i++) {
            Phone.press(Phone.FIRE);
        }
        Actor wolf = null;
        // Each frame kills every live wolf in the scene and keeps the last one, so every arrival
        // dies before the next comes; 300 frames at most.
        for (int i = 0; i < 300 && GameCanvas.missionStep < 56; i++, Phone.frames(1)) {
            for (Actor a = GameCanvas.actorListHead; a != null; a = a.nextNode) {
                if (a.type == 17 && a.alive && a.inScene) {
                    a.die(); // the wolves that came with the hunter, then each one that comes
                    wolf = a;
                }
            }
        }
        assertEquals(56, GameCanvas.missionStep, "three wolves came");
        // A dead wolf may stay active a few frames; 30 frames is the limit allowed.
        for (int i = 0; i < 30 && wolf.active; i++) {
            Phone.frames(1);
        }
        assertFalse(wolf.active, "a dead wolf leaves the scene");
        for (int i = 0; i < 60 && GameCanvas.currentMission == 21; i++) {
            Phone.press(Phone.FIRE); // the third wolf: the partner is safe
        }
        assertTrue(GameCanvas.missionWon, "escort won");
        for (int i = 0; i < 20 && GameCanvas.gameMode != 9 && !Phone.waitMode(9, 1000); i++) {
            Phone.press(Phone.FIRE);
        }

        // Camp (hunt 15, mission 10): game brought down is laid out by the camp, the wolf that comes
        // for it dies and the hunt is won.
        startHunt(14);
        Actor game = Phone.waitFor(() -> find(2), 160);
        assertNotNull(game, "game comes into the camp hunt's scene, mode " + GameCanvas.gameMode);
        game.die();
        // missionStep 39 is the step before the kill; fire moves it to 40 once the game is down.
        for (int i = 0; i < 20 && GameCanvas.missionStep == 39; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(40, GameCanvas.missionStep, "the game is down");
        Phone.press(Phone.RIGHT_SOFT); // the map
        assertTrue(Phone.waitMode(13, 4000));
        // place is reused here and set to this hunt's type 26 actor.
        for (Actor a = GameCanvas.actorListHead; a != null; a = a.nextNode) {
            place = a.type == 26 ? a : place;
        }
        GameCanvas.mapHunter.posX = place.posX;
        GameCanvas.mapHunter.posY = place.posY;
        Phone.frames(4);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 40 && GameCanvas.missionStep != 43; i++) {
            Phone.press(Phone.FIRE);
        }
        // campBait must be the very actor killed above, and attackerUnit the wolf sent to it,
        // which is then killed directly.
        assertTrue(GameCanvas.campBait == game && GameCanvas.attackerUnit != null, "the wolf comes to the game");
        GameCanvas.attackerUnit.die();
        for (int i = 0; i < 60 && GameCanvas.currentMission == 10; i++) {
            if (GameCanvas.gameMode == 12) {
                Phone.press(Phone.FIRE);
            } else {
                Phone.frames(2);
            }
        }
        assertTrue(GameCanvas.missionWon, "camp hunt won");
    }
}
