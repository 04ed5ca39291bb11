/*
 * MIDlet entry point: the constructor binds the display, loads texts, then builds and runs the
 * puzzle canvas. startApp shows that canvas, pauseApp hands pausing to the canvas, and destroyApp
 * saves settings before stopping sounds. quit runs destroyApp before notifyDestroyed. Constructor
 * exceptions are swallowed, so canvas may stay null.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet
{
    public static Display display;
    public static PuzzleCanvas canvas;
    public Game()
    {
        display = Display.getDisplay(this);
        try
        {
            GameAssets.loadTexts();
            canvas = new PuzzleCanvas(this);
            canvas.run();
        }
        catch(Exception e) { }
    }

    public final void startApp()
    {
        try
        {
            display.setCurrent(canvas);
        }
        catch(Exception e) { try
		   {
        // A failed setCurrent is retried once, and a second failure is ignored.
        display.setCurrent(canvas);
		   }
		   catch (Exception ex2) {}
		   }
    }

    public final void pauseApp()
    {
        canvas.hideNotify();
    }

    public final void destroyApp(boolean unconditional)
    {
        try
        {
            GameAssets.saveSettings();
            Thread.sleep(200L);
        }
        catch(Exception e) { }
        GameAssets.stopSounds();
        System.gc();
    }

   public final void quit()
    {
        try
        {
            destroyApp(false);
            notifyDestroyed();
        }
        catch(Exception e) { }
    }
}
