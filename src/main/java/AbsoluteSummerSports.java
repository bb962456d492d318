/*
 * Starts the game: the first startApp builds the GameMidletCanvas, shows it and runs it on a new
 * thread, ending the MIDlet if that throws; pauseApp pauses the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AbsoluteSummerSports extends MIDlet {
    private GameMidletCanvas canvas = null;

    public void startApp() {
        if (canvas == null) {
            try {
                canvas = new GameMidletCanvas(this);
                Display display = Display.getDisplay(this);
                display.setCurrent(canvas);
                new Thread(canvas).start();
            } catch (Exception e) {
                destroyApp(false);
                notifyDestroyed();
            } catch (Error e) {
                destroyApp(false);
                notifyDestroyed();
            }
            return;
        }
        // Later calls, such as a resume after pauseApp, only show the existing canvas again.
        Display display1 = Display.getDisplay(this);
        display1.setCurrent(canvas);
    }

    public void pauseApp() {
        canvas.pause();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
