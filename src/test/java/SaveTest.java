/*
 * Checks the saved record. The first case answers the tutorial question, exits with confirmation
 * and checks that the MIDlet ended. The second case reads the record left behind, resets and
 * reloads the game state, and checks that the flags came back. It then checks that loadSaveData
 * followed by saveGameData writes every byte back in its place. The order annotations matter
 * because the second case needs the record the exit wrote.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SaveTest {
    static byte[] record(byte[] replacement) throws Exception {
        // false: the store must already exist; finally closes it even when a record call throws.
        RecordStore rs = RecordStore.openRecordStore(GameCanvas.gameTitle, false);
        try {
            if (replacement != null) {
                rs.setRecord(1, replacement, 0, replacement.length);
            }
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    static void call(String method) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(method);
        m.setAccessible(true);
        // Invoked with a null target because the methods are static.
        m.invoke(null);
    }

    @Test
    @Order(1)
    void exitWithConfirmSavesAndEndsTheMidlet() throws Exception {
        MenuTest.toMainMenu();
        MenuTest.choose(4, Phone.FIRE); // Play: the tutorial question, asked once (saved)
        MenuTest.choose(25, Phone.FIRE);
        assertTrue(Phone.waitMode(6, 5000), "region select");
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitMode(5, 5000), "main menu again");
        MenuTest.choose(12, Phone.FIRE); // Exit
        assertEquals(16, GameCanvas.currentMenu[0], "Exit the game?");
        MenuTest.choose(24, Phone.FIRE); // Yes
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GloftHUNT.instance, 80);
        assertNotSame(GloftHUNT.instance, MIDletBridge.getCurrentMIDlet(), "the MIDlet ended");
        assertEquals(0, GameCanvas.gameMode);
    }

    @Test
    @Order(2)
    void theNextStartRestoresEveryValue() throws Exception {
        byte[] saved = record(null);
        call("resetGameState"); // what GameCanvas.run does at start, before loadSaveData
        assertFalse(GameCanvas.tutorialAsked);
        call("loadSaveData");
        assertTrue(GameCanvas.tutorialAsked, "progress kept: no tutorial question again");
        assertTrue(GameCanvas.soundChosen && !GameCanvas.soundEnabled, "sound as answered (No): no prompt again");

        // Each value read back is written back in its place: a record of distinct bytes survives.
        byte[] values = new byte[saved.length];
        for (int i = 0; i < values.length; i++) {
            // Since 37 is odd, i*37+11 gives a different byte for every index below 256: 0 gives
            // 11, 1 gives 48, 2 gives 85.
            values[i] = (byte) (i * 37 + 11);
        }
        values[12] = values[13] = values[values.length - 1] = 1; // the three booleans
        record(values);
        call("loadSaveData");
        call("saveGameData");
        // A field read from one offset and written to another, or a byte left unwritten, makes the
        // arrays differ.
        assertArrayEquals(values, record(null));
    }
}
