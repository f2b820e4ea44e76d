/*
 * Runs the game inside a headless MicroEmulator and supplies the waits and key presses every test
 * uses. start launches the MIDlet once and keeps its canvas. press, frames and waitMode all rest
 * on waitFor, which polls every 50 ms and measures time in painted frames (GameCanvas.paintCount),
 * so a slow machine still gets the same number of game frames. canvas and the game's statics last
 * for the whole JVM, so all tests share one running game.
 */
import java.util.function.Predicate;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/** Starts the real MIDlet once per test JVM inside MicroEmulator (no window) and plays keys on its canvas. */
final class Phone {
    /**
     * Key codes as keyPressed receives them: negative for the soft keys, the arrows and fire;
     * digit keys are passed as character codes, such as 35 and 42 in TutorialTest.
     */
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static GameCanvas canvas;

    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            // rms memory keeps the record store in memory; the system class loader makes the
            // MIDlet's classes the same ones the tests read statics from.
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--propertiesjad", "target/GloftHUNT.jad", "GloftHUNT"});
            // Waits up to 400 frames for the display to have a current screen, which is then taken
            // as the game canvas.
            waitFor(() -> Display.getDisplay(GloftHUNT.instance).getCurrent() != null, 400);
            canvas = (GameCanvas) Display.getDisplay(GloftHUNT.instance).getCurrent();
        }
        return canvas;
    }

    /**
     * Presses and releases a key once the game takes keys, each state kept for two painted frames; a menu row
     * chosen by it is open when this returns (the menu opens it three frames after the key).
     */
    static void press(int key) throws InterruptedException {
        waitFor(() -> GameCanvas.inputDelay <= 0, 100);
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(2);
        // delayTicks 0 means the menu's delayed action has run, so a row chosen by the key is open
        // when press returns.
        waitFor(() -> GameCanvas.delayTicks == 0, 100);
    }

    /** Waits 300 ms and until the game loop has painted the given number of frames, however long they take. */
    static void frames(int count) throws InterruptedException {
        // The difference test below stays correct even if paintCount wraps around.
        int end = GameCanvas.paintCount + count;
        Thread.sleep(300);
        // The limit of count frames is counted after the sleep, so it never ends before end is
        // reached unless the game stalls.
        waitFor(() -> GameCanvas.paintCount - end >= 0, count);
    }

    /** What waitFor asks again and again; it may press keys itself. */
    interface Poll<T> {
        T get() throws InterruptedException;
    }

    /**
     * Asks found every 50 ms until it gives a value (not null, not false) or the game has painted the given
     * number of frames more; returns its last answer. Only a game that paints no frame for 20 s stops it sooner.
     */
    static <T> T waitFor(Poll<T> found, int frames) throws InterruptedException {
        int seen = GameCanvas.paintCount, end = seen + frames;
        for (long still = System.currentTimeMillis(); ; Thread.sleep(50)) {
            T value = found.get();
            // && binds before ||: a non-null, non-false value, the frame limit or a 20 s stall
            // ends the loop.
            if (value != null && !Boolean.FALSE.equals(value) || GameCanvas.paintCount - end >= 0
                    || System.currentTimeMillis() - still > 20000) {
                return value;
            }
            // The stall timer restarts at each new painted frame, so only a game that stops
            // painting runs into the 20 s.
            if (GameCanvas.paintCount != seen) {
                seen = GameCanvas.paintCount;
                still = System.currentTimeMillis();
            }
        }
    }

    /** The first actor of the scene or map that matches. */
    static Actor actor(Predicate<Actor> matches) {
        Actor a = GameCanvas.actorListHead;
        // The loop has an empty body; it gives null when no actor matches.
        for (; a != null && !matches.test(a); a = a.nextNode) { }
        return a;
    }

    /** Waits until the game shows the given mode, for the frames the game paints in millis at its 125 ms a frame. */
    static boolean waitMode(int mode, long millis) throws InterruptedException {
        // At 125 ms a frame, 5000 ms gives a 40-frame limit.
        return waitFor(() -> GameCanvas.gameMode == mode, (int) (millis / 125));
    }

    /** The canvas as the player sees it now. */
    static Image screen() {
        // The image is 176 by 208 pixels, the width within which TargetRangeTest takes targets
        // between 8 and 168.
        Image image = Image.createImage(176, 208);
        canvas.paint(image.getGraphics());
        return image;
    }
}
