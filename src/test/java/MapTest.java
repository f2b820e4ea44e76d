/*
 * Takes the campaign to the first hunt's night map once, before all tests, and runs three ordered
 * tests that share its statics. The first walks the hunter away from the animals and fires. The
 * second walks up to the nearest animal and fires, recording where the hunter stood, the live
 * animal count and the map place of every animal left out of the scene. The third returns with the
 * right soft key and checks those records. Distances come from GameCanvas.scaledDistanceSquared,
 * compared with RANGE.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The night map (13) of the first campaign hunt: walking, zooming in on an animal, and back. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MapTest {
    static final long RANGE = 173056L; // an animal this near the hunter (26 px) can be zoomed in on
    /**
     * Written by the second test and read by the third: where fire was pressed and the live animal
     * count at that moment.
     */
    static int fireX, fireY, animals;
    /**
     * Map position of each type 2 actor left out of the scene when the zoom began.
     */
    static java.util.Map<Actor, int[]> leftOnMap = new java.util.HashMap<>();

    @BeforeAll
    static void campaignToTheMap() throws Exception {
        MenuTest.toMainMenu();
        Phone.press(Phone.FIRE); // Campaign, then "play the tutorial?": No
        Phone.frames(8);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(6, 5000), "region select");
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(9, 5000), "hunt select");
        Phone.press(Phone.FIRE);
        // Fire until the briefing (mode 12) shows, 50 presses at most, then through at most 8
        // briefing pages.
        for (int i = 0; i < 50 && GameCanvas.gameMode != 12; i++) {
            Phone.press(Phone.FIRE); // loading, then any key
        }
        for (int i = 0; i < 8 && GameCanvas.gameMode == 12; i++) {
            Phone.press(Phone.FIRE); // briefing pages
        }
        assertTrue(Phone.waitMode(13, 5000), "night map, mode " + GameCanvas.gameMode);
        // Gives the map time to place its animals, so nearestAnimal has one to return.
        Phone.waitFor(MapTest::nearestAnimal, 32);
    }

    static Actor nearestAnimal() {
        Actor best = null;
        for (Actor a = GameCanvas.actorListHead; a != null; a = a.nextNode) {
            // Wolves (type 17) count as well as type 2 animals; the best one's distance is
            // computed again at each comparison.
            if ((a.type == 2 || a.type == 17) && a.alive && a.active && (best == null || distance(a) < distance(best))) {
                best = a;
            }
        }
        return best;
    }

    static long distance(Actor a) {
        Actor hunter = GameCanvas.mapHunter;
        return GameCanvas.scaledDistanceSquared(a.posX, a.posY, hunter.posX, hunter.posY);
    }

    /** Holds the arrow that leads towards (or away from) the animal for a moment. */
    static void step(Actor a, boolean towards) throws InterruptedException {
        int dx = a.posX - GameCanvas.mapHunter.posX, dy = a.posY - GameCanvas.mapHunter.posY;
        // towards flips the arrow: with dx 40 and dy 10 it is RIGHT towards the animal and LEFT
        // away.
        int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 == towards ? Phone.RIGHT : Phone.LEFT)
                : (dy > 0 == towards ? Phone.DOWN : Phone.UP);
        Phone.canvas.keyPressed(key);
        Phone.frames(2);
        Phone.canvas.keyReleased(key);
        Thread.sleep(100);
    }

    @Test
    @Order(1)
    void fireWithNoAnimalInRangeStaysOnTheMap() throws Exception {
        int x = GameCanvas.mapHunter.posX, y = GameCanvas.mapHunter.posY;
        boolean walked = false; // between two animals he may walk back to where he stood
        // Steps away until the nearest animal is at twice RANGE in squared distance. The nearest
        // animal can change between steps, so the hunter may end where he began, and walked
        // records whether he ever moved.
        for (int i = 0; i < 40 && distance(nearestAnimal()) < 2 * RANGE; i++) {
            step(nearestAnimal(), false);
            walked |= GameCanvas.mapHunter.posX != x || GameCanvas.mapHunter.posY != y;
        }
        assertTrue(walked || distance(nearestAnimal()) >= 2 * RANGE, "the arrows walk the hunter");
        Phone.press(Phone.FIRE);
        Phone.frames(20);
        assertEquals(13, GameCanvas.gameMode, "no zoom without an animal in range");
    }

    @Test
    @Order(2)
    void walkToAnAnimalAndFireZoomsIntoTheScene() throws Exception {
        Actor prey = nearestAnimal();
        // Stops at half RANGE, inside zoom reach with room to spare, or after 150 steps.
        for (int i = 0; i < 150 && distance(prey) >= RANGE / 2; i++) {
            step(prey, true);
        }
        assertTrue(distance(prey) < RANGE, "walked up to the animal");
        Phone.press(Phone.FIRE);
        // Read after fire, so it is the spot the zoom started from.
        fireX = GameCanvas.mapHunter.posX;
        fireY = GameCanvas.mapHunter.posY;
        animals = Actor.smallAnimalCount + Actor.bigAnimalCount;
        assertTrue(Phone.waitMode(14, 4000), "zoom, then the wipe, mode " + GameCanvas.gameMode);
        // Read during the wipe: type 2 actors not in the scene keep their map positions here.
        for (Actor a = GameCanvas.actorListHead; a != null; a = a.nextNode) {
            if (a.type == 2 && !a.inScene) {
                leftOnMap.put(a, new int[] {a.posX, a.posY});
            }
        }
        assertTrue(Phone.waitMode(11, 5000), "the hunt scene, mode " + GameCanvas.gameMode);
        assertTrue(prey.inScene && prey.alive, "the animal zoomed in on is in the scene");
        assertEquals(3, prey.getLane(), "an animal within reach on the map stands in the nearest lane");
    }

    @Test
    @Order(3)
    void rightSoftKeyGoesBackToTheMapWhereEachAnimalWas() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitMode(14, 3000), "wipe, mode " + GameCanvas.gameMode);
        assertTrue(Phone.waitMode(13, 5000), "night map, mode " + GameCanvas.gameMode);
        assertEquals(fireX, GameCanvas.mapHunter.posX, "the hunter stands where he fired");
        assertEquals(fireY, GameCanvas.mapHunter.posY);
        assertEquals(animals, Actor.smallAnimalCount + Actor.bigAnimalCount, "no animal counted twice or lost");
        assertFalse(leftOnMap.isEmpty());
        for (java.util.Map.Entry<Actor, int[]> left : leftOnMap.entrySet()) {
            Actor a = left.getKey();
            // 0x1000 is the drift allowed on each axis, in the units of posX and posY.
            assertTrue(Math.abs(a.posX - left.getValue()[0]) < 0x1000 && Math.abs(a.posY - left.getValue()[1]) < 0x1000,
                    "an animal not in the scene is still where it was on the map");
        }
    }
}
