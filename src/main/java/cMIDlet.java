import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class named in the jar's manifest. The first startApp creates the canvas, shows it
 * and starts the thread that runs the intro and the frame loop.
 */
public class cMIDlet extends MIDlet
{
    static GameCanvas canvas;

    public void startApp()
    {
        if (canvas == null)
        {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }
}
