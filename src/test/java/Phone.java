import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/** Starts the real MIDlet once per test JVM inside MicroEmulator (no window) and plays keys on its canvas. */
final class Phone {
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static GameCanvas canvas;

    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--propertiesjad", "target/GloftHUNT.jad", "GloftHUNT"});
            for (int i = 0; i < 200 && Display.getDisplay(GloftHUNT.instance).getCurrent() == null; i++) {
                Thread.sleep(50);
            }
            canvas = (GameCanvas) Display.getDisplay(GloftHUNT.instance).getCurrent();
        }
        return canvas;
    }

    /** Presses and releases a key, leaving the game loop (8 frames a second) time to see both. */
    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(300);
        canvas.keyReleased(key);
        Thread.sleep(300);
    }

    /** Waits until the game shows the given mode; false when it did not within the time. */
    static boolean waitMode(int mode, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (GameCanvas.gameMode == mode) {
                return true;
            }
        }
        return GameCanvas.gameMode == mode;
    }

    /** The canvas as the player sees it now. */
    static Image screen() {
        Image image = Image.createImage(176, 208);
        canvas.paint(image.getGraphics());
        return image;
    }
}
