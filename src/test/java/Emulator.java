import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs cMIDlet in MicroEmulator's Headless mode in this JVM, so that tests see the game's static
 * fields. After start-up a test may take the frames over: another screen is shown, so run()
 * idles, and the test calls update and paint itself, one frame at a time, as run() does.
 */
final class Emulator
{
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int KEY_1 = Canvas.KEY_NUM1;
    static final int KEY_5 = Canvas.KEY_NUM5;

    static Image shown;
    static Graphics screen;
    /**
     * The screen states seen while starting, and how far the legal text scrolled by itself.
     */
    static final Set<Integer> statesSeen = new HashSet<>();
    static int legalScroll;

    private Emulator()
    {
    }

    /**
     * Starts the MIDlet with record stores in memory, or in files under user.home when files is
     * true, and waits for "Drücke eine Taste".
     */
    static void start(boolean files) throws IOException
    {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter writer = new FileWriter(jad))
        {
            writer.write("MIDlet-Name: Prinz\nMIDlet-Vendor: Brightplay\nMIDlet-Version: " + System.getProperty("midlet.version")
                    + "\nMIDlet-1: Prinz, , cMIDlet\n");
        }
        final String[] args = { "--device", System.getProperty("device"), "--rms", files ? "file" : "memory", "--appclassloader", "system",
            "--propertiesjad", jad.getPath(), "cMIDlet" };
        Thread host = new Thread(() -> Headless.main(args));
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.uiState != 15 || !statesSeen.contains(14))
        {
            statesSeen.add(GameCanvas.uiState);
            if (GameCanvas.uiState == 13)
                legalScroll = Math.max(legalScroll, GameCanvas.pageScroll);
            check(System.currentTimeMillis() < end, "press-a-key screen within a minute");
            sleep(1);
        }
    }

    /**
     * Starts the game, takes the frames over and presses a key on "Drücke eine Taste".
     */
    static void startInMenu() throws IOException
    {
        start(false);
        takeOver();
        press(KEY_5);
        check(GameCanvas.uiState == 2, "main menu");
    }

    static void takeOver()
    {
        Display.getDisplay(cMIDlet.canvas.midlet).setCurrent(new Form("test"));
        waitFor(() -> !cMIDlet.canvas.isShown(), 10000);
        shown = Image.createImage(240, 320);
        screen = shown.getGraphics();
        // the loading steps block keys until the next frame
        frames(1);
    }

    static void frames(int count)
    {
        for (int i = 0; i < count; i++)
        {
            GameCanvas.now = System.currentTimeMillis();
            cMIDlet.canvas.update();
            cMIDlet.canvas.paint(screen);
        }
    }

    /**
     * Runs frames until the condition holds, at most max of them; returns how many ran.
     */
    static int framesUntil(BooleanSupplier condition, int max)
    {
        for (int i = 0; i < max; i++)
        {
            if (condition.getAsBoolean())
                return i;
            frames(1);
        }
        check(condition.getAsBoolean(), "condition within " + max + " frames");
        return max;
    }

    /**
     * Presses a key for count frames, then releases it for one frame. A press within lockInput's
     * 300 ms is dropped by the game, so it waits the lock out first.
     */
    static void hold(int key, int count)
    {
        waitUnlocked();
        cMIDlet.canvas.keyPressed(key);
        frames(count);
        cMIDlet.canvas.keyReleased(key);
        frames(1);
    }

    /**
     * Selects the item at index of the main menu, moving down from the current one.
     */
    static void choose(int index)
    {
        check(GameCanvas.uiState == 2, "main menu");
        for (int i = 0; i < 7 && GameCanvas.menuIndex != index; i++)
            press(DOWN);
        press(SELECT);
    }

    /**
     * From the main menu: "Weiter" to the first unfinished level, or with none done "Neues
     * Spiel" and its story; then the level start.
     */
    static void play(int number)
    {
        for (int i = 0; i < 8; i++)
            GameCanvas.levelDone[i] = (byte) (i < number ? 1 : 0);
        if (number == 0)
        {
            choose(1);
            while (GameCanvas.uiState == 9)
                press(KEY_5);
        }
        else
        {
            choose(0);
        }
        untilPlay();
        check(GameCanvas.currentLevel == number, "level " + number);
    }

    /**
     * Runs the level start; it blocks keys until the frame after it.
     */
    static void untilPlay()
    {
        framesUntil(() -> GameCanvas.uiState == 0, 30);
        frames(1);
    }

    /**
     * Puts the prince's top-left at a level pixel, standing still.
     */
    static void place(int x, int y)
    {
        GameCanvas.levelManager.princeX = x;
        GameCanvas.levelManager.princeY = y;
        GameCanvas.levelManager.speedY = 0;
        frames(1);
    }

    /**
     * Walks into the exit from just before it.
     */
    static void reachExit()
    {
        place(560, 336);
        hold(RIGHT, 10);
        check(GameCanvas.uiState == 5, "result");
    }

    static void waitUnlocked()
    {
        while (GameCanvas.inputLocked && System.currentTimeMillis() - GameCanvas.inputLockStart <= 300)
            sleep(20);
    }

    static void press(int key)
    {
        hold(key, 1);
    }

    static void waitFor(BooleanSupplier condition, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean())
        {
            check(System.currentTimeMillis() < end, "condition within " + millis + " ms");
            sleep(10);
        }
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static void check(boolean condition, String what)
    {
        if (!condition)
            throw new AssertionError("expected: " + what + " (uiState " + GameCanvas.uiState + ")");
    }
}
