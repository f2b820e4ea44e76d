/*
 * Checks the first start: after the logo and the loader, the sound prompt page shows in mode 5.
 * FIRE answers it and brings the title (mode 4), and FIRE again opens the main menu.
 */
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void logoLoaderSoundPromptTitleThenMainMenu() throws Exception {
        Phone.start();
        assertTrue(Phone.waitMode(5, 20000), "sound prompt, mode " + GameCanvas.gameMode);
        assertSame(GameCanvas.soundPromptPage, GameCanvas.currentMenu, "the first start asks for sound");
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(4, 5000), "title, mode " + GameCanvas.gameMode);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMode(5, 5000), "main menu, mode " + GameCanvas.gameMode);
        assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);
    }
}
