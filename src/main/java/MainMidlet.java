/*
 * MIDlet entry point that builds one static PictureCanvas on construction, starts it from
 * startApp, and shuts it down when the app is destroyed or asks to exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    public static PictureCanvas canvas;

    public MainMidlet() {
        canvas = new PictureCanvas(this, Display.getDisplay(this));
    }

    public void startApp() {
        canvas.start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        PictureCanvas.shutdown();
    }

    public void exitRequested() {
        // The platform does not call destroyApp after notifyDestroyed, so cleanup runs here first.
        destroyApp(false);
        notifyDestroyed();
    }
}
