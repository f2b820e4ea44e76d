/*
 * Checks the Extras menu: a locked bonus game shows a price and does not start, and a free hunt
 * played to the end of its time unlocks the first bonus game once the money reaches that price.
 * priceStrip samples the screen to see whether a price is drawn. The free hunt part steps through
 * the tutorial question, the region and the options and presses through loading. It then cuts the
 * remaining time and sets the money directly, instead of playing the hunt out.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.Test;

class ExtrasTest {
    /** Lit pixels in the strip under the Extras rows, where a locked row shows its price. */
    static int priceStrip() {
        Image image = Phone.screen();
        int[] rgb = new int[176 * 30];
        image.getRGB(rgb, 0, 176, 0, 150, 176, 30);
        int lit = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Counts the pixels in the 176-by-30 strip from row 150 whose red and green channels
            // both exceed 0xc0. A locked row must light more than 20 pixels over the unlocked one.
            if ((rgb[i] & 0xff0000) > 0xc00000 && (rgb[i] & 0xff00) > 0xc000) {
                lit++;
            }
        }
        return lit;
    }

    @Test
    void bonusGamesLockedWithPriceFreeHuntEndsAfterItsTimeAndUnlocksAtTheFirstPrice() throws Exception {
        MenuTest.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.frames(4);
        assertSame(GameCanvas.extrasMenu, GameCanvas.currentMenu, "Extras");
        int unlockedRow = priceStrip();
        Phone.press(Phone.DOWN);
        assertTrue(priceStrip() > unlockedRow + 20, "Target Range shows its price while locked");
        Phone.press(Phone.FIRE);
        Phone.frames(4);
        assertEquals(5, GameCanvas.gameMode, "a locked bonus game does not start");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.frames(4);
        assertEquals(5, GameCanvas.gameMode, "nor does the Gallery");

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameCanvas.currentMenu == GameCanvas.tutorialPromptPage, 80), "the tutorial question");
        // Moves the cursor to option 2 whatever the prompt's starting selection is.
        while (GameCanvas.menuSelection != 2) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE); // no tutorial first
        assertTrue(Phone.waitMode(23, 5000), "free hunt region, mode " + GameCanvas.gameMode);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(24, 5000), "free hunt options, mode " + GameCanvas.gameMode);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // Up to 60 rounds: press FIRE whenever mode 10 (loading) shows, until mode 11 is running
        // mission 19.
        for (int i = 0; i < 60 && !(GameCanvas.gameMode == 11 && GameCanvas.currentMission == 19); i++) {
            if (GameCanvas.gameMode == 10) {
                Phone.press(Phone.FIRE);
            }
            Phone.frames(2);
        }
        assertEquals(19, GameCanvas.currentMission, "the free hunt runs");
        assertTrue(Phone.waitFor(() -> Phone.actor(a -> a.type == 2 && a.active && a.inScene) != null, 160),
                "animals come into the first scene, before any visit of the map");
        GameCanvas.totalMoney = 7500; // money from earlier hunts: the Target Range's price
        // Leaves 5 of the 2400 ticks, so the hunt ends within the 80-frame wait below.
        GameCanvas.missionTime = 2395; // 2400 ticks of time
        Phone.waitFor(() -> GameCanvas.currentMission == -1, 80);
        assertEquals(-1, GameCanvas.currentMission, "the free hunt ends after its time");
        // Presses FIRE through the end screens, at most 40 times, until the free hunt options
        // (mode 24) come back.
        for (int i = 0; i < 40 && GameCanvas.gameMode != 24; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(24, GameCanvas.gameMode, "back at the free hunt options");
        assertEquals(1, GameCanvas.unlockedBonusGames, "Target Range unlocked at 7,500, Gallery still locked");
    }
}
