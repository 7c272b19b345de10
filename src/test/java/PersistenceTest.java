/*
 * Runs this class's main twice as child JVMs that share a temporary user.home, so the file-backed
 * record stores written by the first run are what the second run loads. The child's printed lines
 * are the only channel back, and the two tests look for fixed substrings in the second run's
 * output.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two runs of the emulator, each in a JVM of its own, with the record stores in files under one
 * home folder: the first changes the settings, finishes level 1 and ends with "Ende"; the second
 * reports what it loaded.
 */
class PersistenceTest
{
    static String loaded;

    @BeforeAll
    static void twoRuns() throws Exception
    {
        File home = Files.createTempDirectory("home").toFile();
        assertTrue(run(home, "first").contains("saved"));
        loaded = run(home, "second");
    }

    static String run(File home, String which) throws Exception
    {
        // user.home points the record store files at the shared folder. device and midlet.version
        // pass on the properties that Emulator.start reads.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Duser.home=" + home,
                "-Ddevice=" + System.getProperty("device"), "-Dmidlet.version=" + System.getProperty("midlet.version"),
                "PersistenceTest", which).redirectErrorStream(true).start();
        // The output is read to its end before waiting, so the child cannot block on a full pipe.
        byte[] output = process.getInputStream().readAllBytes();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new String(output, StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception
    {
        Emulator.start(true);
        if (args[0].equals("first"))
        {
            Emulator.takeOver();
            // KEY_5 leaves the press-a-key screen. In the options, Tipps is turned off, the sound
            // goes from 2 to 3, and two DOWNs skip the controls item to reach "Zuruck".
            Emulator.press(Emulator.KEY_5);
            Emulator.choose(3);
            Emulator.press(Emulator.DOWN);
            Emulator.press(Emulator.SELECT);
            Emulator.press(Emulator.DOWN);
            Emulator.press(Emulator.SELECT);
            Emulator.press(Emulator.DOWN);
            Emulator.press(Emulator.DOWN);
            Emulator.press(Emulator.SELECT);
            Emulator.play(0);
            Emulator.reachExit();
            // SOFT_LEFT leaves the result screen, because choose needs the main menu.
            Emulator.press(Emulator.SOFT_LEFT);
            Emulator.choose(6);
            Emulator.waitUnlocked();
            cMIDlet.canvas.keyPressed(Emulator.SOFT_RIGHT);
            cMIDlet.canvas.update();
            System.out.println(GameCanvas.running == 0 ? "saved" : "not ended");
        }
        else
        {
            System.out.println("loaded tips " + GameCanvas.tipsFlag + " sound " + GameCanvas.soundLevel + " level1 "
                    + GameCanvas.levelDone[0] + " level2 " + GameCanvas.levelDone[1] + " points " + GameCanvas.levelScores[0]);
        }
        // Ends the JVM even if emulator threads are still alive, so waitFor in run returns.
        System.exit(0);
    }

    @Test
    void settingsAreKeptAcrossRuns()
    {
        assertTrue(loaded.contains("loaded tips 0 sound 3 "), loaded);
    }

    @Test
    void progressSurvivesARestart()
    {
        assertTrue(loaded.contains(" level1 1 level2 0 points 5"), loaded);
    }
}
