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

    /** Presses and releases a key once the game takes keys, each state kept for two painted frames. */
    static void press(int key) throws InterruptedException {
        for (int i = 0; i < 60 && GameCanvas.inputDelay > 0; i++) {
            Thread.sleep(50);
        }
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(2);
    }

    /** Waits 300 ms and for the game loop to paint the given number of frames (at most two seconds). */
    static void frames(int count) throws InterruptedException {
        int end = GameCanvas.animFrame3 + count;
        Thread.sleep(300);
        for (int i = 0; i < 40 && GameCanvas.animFrame3 - end < 0; i++) {
            Thread.sleep(50);
        }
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
