/*
 * Plays the first campaign hunt scene, entered once by HuntTest.enterHunt before all tests. The
 * tests run in a fixed order because each leaves state for the next. The first hurts the animal in
 * view, the second lures two more animals, and the third empties weapon 0's clip. The fourth
 * grants weapons 1 and 2 and returns to weapon 0, and the fifth shoots the cover. Hits are read
 * from huntProgress[1] and health from params[17]. Shots come from real key presses through Phone
 * and from direct calls to Actor.hitTest.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The rules of the hunt scene: hit and miss, the vital zone, reload, weapon change, zoom and dust on cover. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HuntRulesTest {
    @BeforeAll
    static void hunt() throws Exception {
        HuntTest.enterHunt();
    }

    /** '#' in the first hunt blows a lure: one more animal comes into the scene. */
    static Actor lure() throws InterruptedException {
        // Snapshot of every actor now in the list, so the lured animal is the type 2 actor that is
        // not in it; callers assert the result is not null.
        java.util.Set<Actor> before = new java.util.HashSet<>();
        for (Actor a = GameCanvas.actorListHead; a != null; a = a.nextNode) {
            before.add(a);
        }
        Phone.press('#');
        return Phone.actor(a -> a.type == 2 && !before.contains(a));
    }

    static boolean animalAt(int x, int y) {
        return Phone.actor(a -> a.type == 2 && a.alive && a.isNear(x, y, 12)) != null;
    }

    @Test
    @Order(1)
    void aShotOnTheAnimalHitsAShotAtTheSkyDoesNot() throws Exception {
        Actor animal = HuntTest.animalInView();
        assertNotNull(animal);
        animal.frameDelay = Integer.MAX_VALUE; // held, as the script holds an animal: aiming at it alarms it
        // Counters are read first, so the checks compare differences and do not depend on what
        // earlier tests counted.
        int hits = GameCanvas.huntProgress[1], shots = GameCanvas.shotCount, misses = GameCanvas.missCount;
        int health = animal.params[17];
        // 6 px above the feet, within 3 px: the body, not the chest at -17 that HuntTest aims at
        // for a kill.
        assertTrue(HuntTest.aim(animal, 0, -6, 3), "crosshair on its body " + animal.posX + "," + animal.posY + " state " + animal.state);
        HuntTest.shoot();
        assertEquals(hits + 1, GameCanvas.huntProgress[1], "a hit");
        assertEquals(misses, GameCanvas.missCount, "not a miss");
        assertTrue(animal.params[17] < health, "it is hurt");
        // A spot the crosshair reaches without turning the view, clear of every animal.
        int groundX = 88, groundY = 120;
        // Moves the spot 10 px down while an animal is near it: with animals at y 120 and 130,
        // groundY ends at 140; the search stops short of 180.
        for (int y = 120; y < 180 && animalAt(groundX, y); y += 10) {
            groundY = y + 10;
        }
        assertTrue(HuntTest.aim(null, groundX, groundY, 4), "crosshair on the bare ground " + groundY);
        HuntTest.shoot();
        // Two shots since the counters were read, and only the first counted as a hit.
        assertEquals(shots + 2, GameCanvas.shotCount, "both shots count");
        assertEquals(hits + 1, GameCanvas.huntProgress[1], "no hit on the ground");
    }

    @Test
    @Order(2)
    void aVitalHitKillsAtOnceABodyHitDoesNot() throws Exception {
        Actor vital = lure();
        assertNotNull(vital, "a lured animal");
        // Calls hitTest directly 15 px above the feet, the vital zone; params[32] is 1 after such
        // a kill.
        vital.hitTest(vital.posX, vital.posY - 15, 1, 2);
        assertTrue(!vital.alive && vital.params[17] == 0 && vital.params[32] == 1, "vital zone: dead");
        Phone.frames(2);
        Actor body = lure(); // the next lure once the last one is gone
        assertNotNull(body, "another lured animal");
        // 3 px above the feet is the body: health drops by 50 from its full params[18], and
        // params[32] stays 0.
        body.hitTest(body.posX, body.posY - 3, 1, 2);
        assertTrue(body.alive && body.params[17] == body.params[18] - 50 && body.params[32] == 0, "body: hurt by 50");
    }

    @Test
    @Order(3)
    void anEmptyClipReloadsFromTheReserve() throws Exception {
        int reserve = GameCanvas.reserveAmmo[0];
        // Fires until clip 0 is empty, 8 shots at most.
        for (int i = 0; i < 8 && GameCanvas.clipAmmo[0] > 0; i++) {
            HuntTest.shoot();
        }
        Phone.frames(2);
        assertTrue(GameCanvas.reloading, "reloading");
        Phone.waitFor(() -> !GameCanvas.reloading, 160);
        assertFalse(GameCanvas.reloading, "reload done");
        // A full clip of weapon 0 is 4 rounds, so the reserve loses exactly 4.
        assertEquals(4, GameCanvas.clipAmmo[0], "a full clip");
        assertEquals(reserve - 4, GameCanvas.reserveAmmo[0], "taken from the reserve");
    }

    @Test
    @Order(4)
    void starChangesWeaponAndTheRifleZooms() throws Exception {
        // The first hunt gives only weapon 0; later hunts give more, as here.
        GameCanvas.clipAmmo[1] = 2;
        GameCanvas.reserveAmmo[1] = 20;
        GameCanvas.clipAmmo[2] = 1;
        GameCanvas.reserveAmmo[2] = 10;
        // weaponMask 7 sets bits 0 to 2, so '*' cycles through weapons 0, 1 and 2 and back to 0.
        GameCanvas.weaponMask = 7;
        Phone.press('*');
        assertEquals(1, GameCanvas.currentWeapon);
        assertFalse(GameCanvas.zoomed, "only the rifle zooms");
        Phone.press('*');
        assertEquals(2, GameCanvas.currentWeapon);
        assertTrue(GameCanvas.zoomed, "zoomed");
        Phone.frames(4);
        // 48 is the zoom animation's resting value; four frames bring it there.
        assertEquals(48, GameCanvas.zoomAnim, "zoom at rest");
        Phone.press('0');
        assertTrue(GameCanvas.zoomAnim < 48, "0 replays the zoom");
        // 52 frames run the replayed zoom back up to 48.
        Phone.frames(52);
        assertEquals(48, GameCanvas.zoomAnim);
        HuntTest.shoot(); // its one round: the reload takes the zoom away
        Phone.frames(2);
        assertTrue(GameCanvas.reloading && !GameCanvas.zoomed, "reloading, not zoomed");
        Phone.press('*');
        assertEquals(0, GameCanvas.currentWeapon);
    }

    @Test
    @Order(5)
    void dustOfAShotIntoCoverSettlesAndFreesItsSlots() throws Exception {
        Actor cover = Phone.actor(a -> a.type == 11);
        // params[8] counts the cover's dust puffs; they settle to 0 within 20 frames.
        cover.hitTest(88, 120, 1, 2); // the cover takes the shot: four puffs of dust drawn with it
        assertEquals(4, cover.params[8]);
        Phone.frames(20);
        assertEquals(0, cover.params[8], "settled");
        Object[] pool = GameCanvas.particlePool;
        // The pool's element class is reached by reflection, and its public type and owner fields
        // are read by name; type 0 is taken as a free slot.
        Class<?> slot = pool.getClass().getComponentType();
        java.lang.reflect.Field type = slot.getField("type"), owner = slot.getField("owner");
        for (Object p : pool) {
            assertFalse(type.getInt(p) == 0 && owner.get(p) != null,
                    "a free slot keeps no owner: a shell casing taken into it would be drawn with the cover");
        }
    }
}
