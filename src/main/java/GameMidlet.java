/*
 * MIDlet lifecycle glue: the constructor gets the Display, builds the canvas and starts its game
 * thread, startApp shows the canvas, and destroyApp stops the game and clears both static
 * references before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    public static MainCanvas canvas = null;
    
    public static Display display = null;

    public final void startApp() {
        display.setCurrent(canvas);
    }

    public final void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
        
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            MainCanvas.stopGame();
        }
        // Cleared after stopping, so a later pauseApp skips the hide call.
        canvas  = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        
        notifyDestroyed();
    }
    
    /**
     * destroyApp ignores the flag.
     */
    public final void quit() {
        destroyApp(false);
    }

    public GameMidlet() {
        // get display object
        display = Display.getDisplay(this);

        // initialize canvas
        try {
            // If this throws, the exception is only printed, the thread is not started, and canvas
            // stays null.
            canvas = new MainCanvas(this);
             // start game thread
            MainCanvas.gameThread.start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
