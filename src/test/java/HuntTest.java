/*
 * Drives the campaign into the first hunt's scene and shoots the animal walked up to on the night
 * map until it dies. It then checks the kill, hit, shot, money and live-animal counters, and the
 * career rows under Options, Statistics. The static helpers are shared with HuntRulesTest.
 * enterHunt reaches the scene and animalInView pans the animal into reach. aim steers the
 * crosshair with real key presses and waits out the weapon's sway, and shoot presses and releases
 * fire.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The hunt scene (mode 11): an animal there moves, is shot until it dies, and the counters follow. */
class HuntTest {
    /** Campaign, no tutorial, first region and hunt, briefing, night map, fire near an animal: the scene. */
    static void enterHunt() throws Exception {
        MenuTest.toMainMenu();
        Phone.press(Phone.FIRE); // Campaign: the tutorial question
        Phone.frames(8);
        Phone.press(Phone.DOWN); // No
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(6, 5000), "region select, mode " + GameCanvas.gameMode);
        // Fire goes through region, hunt, loading and briefing until mode 13; 30 presses at most.
        for (int i = 0; i < 30 && GameCanvas.gameMode != 13; i++) {
            Phone.press(Phone.FIRE); // region, hunt, loading, briefing pages
            Phone.frames(3);
        }
        assertTrue(Phone.waitMode(13, 5000), "night map, mode " + GameCanvas.gameMode);
        Phone.frames(8);
        // Walk up to the nearest animal with the arrows, until the map tells it is near.
        Actor hunter = GameCanvas.mapHunter, prey = null;
        // Picks the type 2 actor with the smallest scaledDistanceSquared to the hunter.
        for (Actor a = GameCanvas.actorListHead; a != null; a = a.nextNode) {
            if (a.type == 2 && (prey == null || GameCanvas.scaledDistanceSquared(a.posX, a.posY, hunter.posX, hunter.posY)
                    < GameCanvas.scaledDistanceSquared(prey.posX, prey.posY, hunter.posX, hunter.posY))) {
                prey = a;
            }
        }
        // Walks until the squared distance is under half of 173056, the RANGE that MapTest uses
        // for zoom reach, or 150 steps pass.
        for (int i = 0; i < 150 && GameCanvas.scaledDistanceSquared(prey.posX, prey.posY, hunter.posX, hunter.posY) >= 173056L / 2; i++) {
            int dx = prey.posX - hunter.posX, dy = prey.posY - hunter.posY;
            // Presses the arrow along the larger difference: dx 30 and dy -10 pick RIGHT.
            int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP);
            // Pressed and released by hand, so the key stays down for two frames, one short
            // walking step.
            Phone.canvas.keyPressed(key);
            Phone.frames(2);
            Phone.canvas.keyReleased(key);
            Thread.sleep(100);
        }
        Phone.waitFor(() -> GameCanvas.animalInRange, 32);
        assertTrue(GameCanvas.animalInRange, "the map tells an animal is near");
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(11, 8000), "hunt scene, mode " + GameCanvas.gameMode);
        Phone.frames(4);
    }

    /** The animal the hunter came for (taken into the scene from the map), panned into view. */
    static Actor animalInView() throws InterruptedException {
        Actor animal = null;
        for (Actor a = GameCanvas.actorListHead; a != null; a = a.nextNode) {
            // Keeps the last live type 2 actor inside the scene.
            if (a.type == 2 && a.alive && a.inScene) {
                animal = a;
            }
        }
        // Pans until the animal stands within x 20 to 156, around the centre 88; 30 presses at
        // most, and null when it never gets there.
        for (int i = 0; i < 30 && animal != null && (animal.posX < 20 || animal.posX > 156); i++) {
            int key = animal.posX < 88 ? Phone.LEFT : Phone.RIGHT; // the view pans at the edge
            Phone.canvas.keyPressed(key);
            Phone.frames(3);
            Phone.canvas.keyReleased(key);
            Thread.sleep(100);
        }
        return animal != null && animal.posX >= 20 && animal.posX <= 156 ? animal : null;
    }

    /**
     * Moves the crosshair with the arrow keys to within a few px of (dx, dy) from the animal's feet
     * (from the screen's corner without an animal), then waits for the weapon's sway to carry it
     * within tol px.
     */
    static boolean aim(Actor animal, int dx, int dy, int tol) throws InterruptedException {
        return Phone.waitFor(() -> {
            int ex = (animal != null ? animal.posX : 0) + dx - GameCanvas.crosshair.posX;
            int ey = (animal != null ? animal.posY : 0) + dy - GameCanvas.crosshair.posY;
            if (Math.abs(ex) <= tol && Math.abs(ey) <= tol) {
                return true;
            }
            // A band 4 px wider than tol where no key is pressed, so a press does not overshoot:
            // with tol 3, errors of 4 to 7 px just wait.
            if (Math.abs(ex) <= tol + 4 && Math.abs(ey) <= tol + 4) {
                return false; // the sway moves it about 1 px a frame
            }
            // Steers the axis with the larger error; a tie goes to the vertical axis.
            boolean across = Math.abs(ex) - tol > Math.abs(ey) - tol;
            int e = across ? ex : ey;
            int key = across ? (e > 0 ? Phone.RIGHT : Phone.LEFT) : (e > 0 ? Phone.DOWN : Phone.UP);
            Phone.canvas.keyPressed(key);
            // A long hold of 300 ms for errors over 20 px, a short tap of 90 ms otherwise.
            Thread.sleep(Math.abs(e) > 20 ? 300 : 90);
            Phone.canvas.keyReleased(key);
            Thread.sleep(150);
            return false;
        }, 160);
    }

    /** A quick press of fire: the shot goes on the release, a frame or two later. */
    static void shoot() throws InterruptedException {
        Phone.canvas.keyPressed(Phone.FIRE);
        Thread.sleep(130);
        Phone.canvas.keyReleased(Phone.FIRE);
        Phone.frames(2);
    }

    @Test
    void shootAnAnimalUntilItDies() throws Exception {
        enterHunt();
        Actor animal = animalInView();
        assertNotNull(animal, "the animal the hunter came for is in view");
        // params[0] is sampled so a change in it shows the animal moving.
        int x = animal.params[0];
        Phone.waitFor(() -> animal.params[0] != x, 160);
        assertTrue(animal.params[0] != x, "it moves");
        animal.params[34] = 1; // tame, as the tutorial's game: a slow aim on a loaded machine does not alarm it
        // Snapshot of the counters, so each check below is a difference from the start of the
        // shooting.
        int kills = GameCanvas.huntProgress[0], all = Actor.smallAnimalCount + Actor.bigAnimalCount;
        int shots = GameCanvas.shotCount, hits = GameCanvas.huntProgress[1], money = GameCanvas.huntMoney;
        // Six shots at most: a chest hit ends the loop at once, and others only wound.
        for (int i = 0; i < 6 && animal.alive; i++) {
            // Its chest: a hit there kills at once; one beside it hurts, and the animal runs.
            assertTrue(aim(animal, 0, -17, 3), "crosshair on it " + animal.posX + "," + animal.posY + " state "
                    + animal.state + ", crosshair " + GameCanvas.crosshair.posX + "," + GameCanvas.crosshair.posY);
            shoot();
        }
        assertTrue(!animal.alive && animal.params[17] == 0, "it died, state " + animal.state);
        assertEquals(kills + 1, GameCanvas.huntProgress[0], "kills, the HUD's 1/3");
        assertEquals(all - 1, Actor.smallAnimalCount + Actor.bigAnimalCount, "live animals");
        assertTrue(GameCanvas.huntProgress[1] > hits && GameCanvas.shotCount > shots, "shots and hits counted");
        Phone.waitFor(() -> GameCanvas.huntMoney != money, 64); // the coins fly to the money panel
        // Each point of params[16] pays 10: an animal with params[16] of 5 adds 50.
        assertEquals(money + 10 * animal.params[16], GameCanvas.huntMoney, "the animal's value paid");

        // Left, the hunt adds its counts to the career rows of Options, Statistics.
        MenuTest.leaveHunt();
        MenuTest.choose(9, Phone.FIRE); // Options
        MenuTest.choose(37, Phone.FIRE); // Statistics
        assertTrue(Phone.waitMode(17, 3000) && GameCanvas.summaryPhase == 3, "the career page");
        int[] rows = new int[3];
        // Adds the five entries of each career array into one row.
        for (int i = 0; i < 5; i++) {
            rows[0] += GameCanvas.careerProgress[i];
            rows[1] += GameCanvas.careerWeaponKills[i];
            rows[2] += GameCanvas.careerWeaponPickups[i];
        }
        assertTrue(rows[0] >= 2, "hits+kills+fetches: its hit and its kill, " + rows[0]);
        assertEquals(1, rows[1], "animals killed");
        assertEquals(1, rows[2], "game brought in: no dog in this hunt, the kill itself");
    }
}
