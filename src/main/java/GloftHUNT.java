/*
 * MIDlet entry point that creates the game canvas on construction and forwards start, pause and
 * destroy events to its static methods, opening any stored platform request URL just before exit.
 */
import javax.microedition.midlet.MIDlet;

public class GloftHUNT
extends MIDlet {
    private static final long ID = -1L;
    public static GloftHUNT instance;
    public static GameCanvas gameController;

    public GloftHUNT() {
        instance = this;
        gameController = new GameCanvas();
    }

    public void startApp() {
        GameCanvas.requestRepaint();
    }

    public void pauseApp() {
        GameCanvas.requestPause();
        // Tells the application manager the MIDlet is now paused.
        this.notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.releaseResources();
        // Open the pending platform request, if any, before exiting
        if (GameCanvas.platformRequestUrl != null) {
            try {
                this.platformRequest(GameCanvas.platformRequestUrl);
            }
            catch (Exception debug) {}
        }
        this.notifyDestroyed();
    }
}
