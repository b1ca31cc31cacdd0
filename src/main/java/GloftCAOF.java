/*
 * MIDlet entry point: the first start builds and initializes one shared GameCanvas, every start
 * resumes it, and destruction shuts the game down through GameBase.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCAOF extends MIDlet {

    static GameCanvas gameManager = null;
    static GloftCAOF instance = null;

    public GloftCAOF() {
        instance = this;
    }

    public final void startApp() {
        // The null check keeps a later restart from building a second canvas.
        if (gameManager == null) {
            gameManager = new GameCanvas(this, Display.getDisplay(this));
            gameManager.init();
        }
        gameManager.resume();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(final boolean b) {
        if (gameManager != null) {
            GameBase.shutdown();
        }
    }
}
