/*
 * Drives whole levels through Emulator key presses and frame steps, then asserts on the static
 * fields of GameCanvas and SaveData and on the one LevelManager captured at start. All tests share
 * that static state, so each must begin at the main menu (state 2) with tips and progress cleared;
 * most end by calling leave, and toMenu forces the menu state back when one stops early.
 * Positions, view offsets and counts in the assertions come from the common map and the walk, run
 * and jump speeds.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Play, from the main menu through LevelManager fed by the real /p.bin, /a.bin and /c.bin. Every
 * level has the same map: the prince starts on an upper floor under a ledge, low walls pen a
 * guard, and the lower floor holds a potion, a fire, a pit and the exit.
 */
class PlayTest
{
    /**
     * Read once after startup; every test reads the prince's position from this instance,
     * whichever level is playing.
     */
    static LevelManager level;

    @BeforeAll
    static void startGame() throws Exception
    {
        Emulator.startInMenu();
        level = GameCanvas.levelManager;
    }

    @BeforeEach
    void noTipsNoProgress()
    {
        // Fails fast when an earlier test left the game outside the menu, rather than pressing
        // keys into the wrong screen.
        Emulator.check(GameCanvas.uiState == 2, "main menu");
        // Saved flags change behaviour: a finished level 1 makes "new game" ask first, tips show
        // text on triggers, and progress decides which levels the list offers.
        GameCanvas.tipsFlag = 0;
        Arrays.fill(GameCanvas.levelDone, (byte) 0);
        Arrays.fill(SaveData.progress, (byte) 0);
    }

    /**
     * Back to the main menu after a test that failed elsewhere.
     */
    @AfterEach
    void toMenu()
    {
        // Sets the fields directly instead of pressing keys, so the next test's menu check passes
        // even after a failure in mid-level.
        GameCanvas.uiState = 2;
        GameCanvas.pauseIndex = -1;
    }

    /**
     * Pause, "Hauptmenü", "Ja".
     */
    static void leave()
    {
        // SOFT_RIGHT opens the pause menu (state 3) on its first item; DOWN moves to "Hauptmenü";
        // the first SELECT asks (state 21) and the second confirms "Ja".
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.press(Emulator.SELECT);
        assertEquals(2, GameCanvas.uiState);
    }

    @Test
    void newGameAsksWithProgressThenTellsTheStoryAndStartsLevelOne()
    {
        // One finished level makes "new game" ask before wiping; SOFT_LEFT declines, and the
        // second attempt accepts with SOFT_RIGHT.
        GameCanvas.levelDone[0] = 1;
        Emulator.choose(1);
        assertEquals(7, GameCanvas.uiState, "Daten zurücksetzen?");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(2, GameCanvas.uiState);
        Emulator.choose(1);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(9, GameCanvas.uiState, "story");
        Emulator.press(Emulator.KEY_5);
        assertEquals(12, GameCanvas.pageScroll, "second page");
        Emulator.press(Emulator.KEY_5);
        assertEquals(4, GameCanvas.uiState);
        assertEquals(0, GameCanvas.levelDone[0], "progress wiped");
        Emulator.untilPlay();
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(32, level.princeX);
        assertEquals(160, level.princeY);
        leave();
    }

    @Test
    void princeWalksRunsJumpsOntoTheLedgeDropsThroughAndWallsStopHim()
    {
        Emulator.play(0);
        // From x 32, six frames left stop at the wall at 16; five frames right at 4 each give 16 +
        // 20 = 36, and one more gives 40.
        Emulator.hold(Emulator.LEFT, 6);
        assertEquals(16, level.princeX, "left wall");
        Emulator.hold(Emulator.RIGHT, 5);
        assertEquals(36, level.princeX, "walks 4 a frame");
        Emulator.hold(Emulator.RIGHT, 1);
        // A press straight after the release counts as a double tap; now is set first so the tap
        // is timed from the present.
        GameCanvas.now = System.currentTimeMillis();
        cMIDlet.canvas.keyPressed(Emulator.RIGHT);
        Emulator.frames(3);
        cMIDlet.canvas.keyReleased(Emulator.RIGHT);
        assertEquals(40 + 3 * 8, level.princeX, "double tap runs 8 a frame");
        // Twenty frames would carry him far past 96, so stopping there shows the low wall blocks
        // him.
        Emulator.hold(Emulator.RIGHT, 20);
        assertEquals(96, level.princeX, "low wall");

        // Back under the ledge: the jump lands 48 higher at y 112, and DOWN drops back through it
        // to the floor at 160.
        Emulator.place(32, 160);
        Emulator.press(Emulator.UP);
        Emulator.framesUntil(() -> level.onGround, 30);
        assertEquals(112, level.princeY, "on the ledge");
        Emulator.press(Emulator.DOWN);
        Emulator.framesUntil(() -> level.onGround, 30);
        assertEquals(160, level.princeY, "dropped through");
        // The floor at 160 is solid, so this DOWN must leave him where he is.
        Emulator.press(Emulator.DOWN);
        assertEquals(160, level.princeY, "no drop through a wall");
        leave();
    }

    @Test
    void viewFollowsThePrinceBothWaysAndTheClockRuns()
    {
        Emulator.play(0);
        // Start view is 0, 46; placing at 336, 336 clamps the view to 224, 124 so it stays inside
        // the map.
        assertEquals(0, LevelManager.viewX);
        assertEquals(46, LevelManager.viewY);
        Emulator.place(336, 336);
        assertEquals(224, LevelManager.viewX);
        assertEquals(124, LevelManager.viewY, "kept inside the map");
        // Two frames left at 4 each move the view 8 to 216; five frames right move it 20 to 236.
        Emulator.hold(Emulator.LEFT, 2);
        assertEquals(216, LevelManager.viewX);
        Emulator.hold(Emulator.RIGHT, 5);
        assertEquals(236, LevelManager.viewX);
        Emulator.place(32, 112);
        assertEquals(0, LevelManager.viewY);

        // Sleeping just over a second, then running one frame so the clock is updated, must give
        // lastClock at least 1000.
        Emulator.sleep(1100);
        Emulator.frames(1);
        assertTrue(GameCanvas.lastClock >= 1000, "clock");
        leave();
    }

    @Test
    void guardTouchCountsOneHitAndTwoStrikesRemoveIt()
    {
        Emulator.play(0);
        // Scans for the guard's slot; the loop relies on each map holding one.
        int guard = 0;
        while (level.objects[guard].kind != LevelEntry.GUARD)
            guard++;
        // Placed inside the pen, the prince is touched once and pushed back to 128, beside the
        // wall at 96's side.
        Emulator.place(128, 160);
        int frames = Emulator.framesUntil(() -> GameCanvas.hitCount == 1, 100);
        assertEquals(128, level.princeX, "pushed back against the wall");
        // The first strike leaves the guard; the second removes it, after which forty more frames
        // add no hit.
        Emulator.press(Emulator.KEY_5);
        assertFalse(level.objectGone[guard]);
        Emulator.press(Emulator.KEY_5);
        assertTrue(level.objectGone[guard], "after " + frames + " frames");
        Emulator.frames(40);
        assertEquals(1, GameCanvas.hitCount);
        leave();
    }

    @Test
    void potionSetsItsFlagThenFireFailsAndNochmalRestartsTheLevel()
    {
        Emulator.play(0);
        // Six frames right from 320 reach the potion, whose flag is progress[1]; walking on
        // reaches the fire.
        Emulator.place(320, 336);
        Emulator.hold(Emulator.RIGHT, 6);
        assertEquals(1, SaveData.progress[1], "level 1's potion");
        Emulator.hold(Emulator.RIGHT, 20);
        assertEquals(12, GameCanvas.uiState, "fire");
        assertEquals(0, SaveData.progress[1], "restored on failure");
        // SELECT picks "Nochmal", which restarts the same level with the prince back at x 32.
        Emulator.press(Emulator.SELECT);
        assertEquals(4, GameCanvas.uiState, "Nochmal");
        Emulator.untilPlay();
        assertEquals(32, level.princeX);
        leave();
    }

    @Test
    void fallIntoThePitFailsAndMenuLeaves()
    {
        Emulator.play(1);
        // Placed above the pit, he falls until the failure screen (state 12) appears, within 40
        // frames.
        Emulator.place(484, 336);
        Emulator.framesUntil(() -> GameCanvas.uiState == 12, 40);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(2, GameCanvas.uiState, "Menü");
        assertEquals(11, GameCanvas.currentSound);
    }

    @Test
    void exitShowsTheResultSavesTheLevelAndNextStartsTheNext()
    {
        Emulator.play(0);
        Emulator.reachExit();
        assertEquals(1, GameCanvas.levelDone[0]);
        // Score is 500 minus elapsedTime plus 50; with elapsedTime 20 it would be 530.
        assertEquals(500 - GameCanvas.elapsedTime + 50, GameCanvas.levelScores[0]);
        Emulator.press(Emulator.SELECT);
        assertEquals(4, GameCanvas.uiState, "Nächstes");
        Emulator.untilPlay();
        assertEquals(1, GameCanvas.currentLevel);
        leave();
    }

    @Test
    void tippsShowATriggerOnceAsPagesWhileTheClockStops()
    {
        Emulator.play(0);
        // Tips turned on after the level started still count: walking right meets the level's
        // first trigger.
        GameCanvas.tipsFlag = 1;
        Emulator.hold(Emulator.RIGHT, 12);
        assertEquals(0, GameCanvas.storyIndex, "level 1's first text");
        // The clock reading is kept to show that time stands still while the text is up.
        long clock = GameCanvas.lastClock;
        Emulator.press(Emulator.KEY_5);
        assertEquals(0, GameCanvas.storyPage, "no page turn at once");
        Emulator.sleep(1100);
        Emulator.frames(1);
        assertEquals(clock, GameCanvas.lastClock, "clock stopped");
        Emulator.press(Emulator.KEY_5);
        assertEquals(-1, GameCanvas.storyIndex, "two lines: one page");
        // Walking back over the trigger shows nothing again, as each trigger fires once per run.
        Emulator.hold(Emulator.LEFT, 4);
        Emulator.hold(Emulator.RIGHT, 4);
        assertEquals(-1, GameCanvas.storyIndex, "once a run");
        leave();

        GameCanvas.tipsFlag = 0;
        Emulator.play(0);
        Emulator.hold(Emulator.RIGHT, 12);
        assertEquals(-1, GameCanvas.storyIndex, "Tipps off");
        leave();
    }

    @Test
    void pauseMenuResumesWithoutCountingAndAsksBeforeLeaving()
    {
        Emulator.play(0);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(3, GameCanvas.uiState);
        // The second check passes only if the paused second was not counted, allowing 500 ms of
        // slack.
        long paused = GameCanvas.elapsedTime;
        Emulator.sleep(1000);
        Emulator.press(Emulator.SELECT);
        assertEquals(0, GameCanvas.uiState, "Fortsetzen");
        assertTrue(GameCanvas.now - GameCanvas.elapsedTime < paused + 500, "paused time not counted");

        // The pause cursor stays where it was: two DOWNs reach "Einstellungen", one more reaches
        // "Ende", two UPs reach "Hauptmenü".
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        assertEquals(17, GameCanvas.uiState, "Einstellungen");
        Emulator.press(Emulator.SELECT);
        assertEquals(3, GameCanvas.uiState);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        assertEquals(1, GameCanvas.uiState, "Ende asks");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(3, GameCanvas.uiState);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SELECT);
        assertEquals(21, GameCanvas.uiState, "Hauptmenü asks");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(3, GameCanvas.uiState);
        Emulator.press(Emulator.SELECT);
        Emulator.press(Emulator.SELECT);
        assertEquals(2, GameCanvas.uiState);
    }

    @Test
    void levelListReplaysAFinishedLevelAndRestoresProgressAfterwards()
    {
        // progress[5] is set by hand as a marker; a replay must put it back unchanged when the
        // level ends.
        Emulator.play(2);
        leave();
        SaveData.progress[5] = 1;
        Emulator.choose(2);
        assertEquals(8, GameCanvas.uiState, "Level");
        assertEquals(1, GameCanvas.currentLevel, "last finished level");
        // DOWN from the last finished level wraps to the first, not to an unplayed one.
        Emulator.press(Emulator.DOWN);
        assertEquals(0, GameCanvas.currentLevel, "wraps within the finished levels");
        Emulator.press(Emulator.SELECT);
        Emulator.untilPlay();
        assertArrayEquals(GameCanvas.levelStartProgress[0], SaveData.progress, "progress at level 1's start");
        Emulator.reachExit();
        assertEquals(1, SaveData.progress[5], "restored after the replay");
        Emulator.press(Emulator.SELECT);
        assertEquals(8, GameCanvas.uiState);
        assertEquals(1, GameCanvas.currentLevel, "next level highlighted");
        Emulator.press(Emulator.SOFT_LEFT);
    }

    @Test
    void afterTheLastLevelTheEndingAndCreditsWaitForAKey()
    {
        // Finishing the last level leads to the ending (state 10), paged with KEY_5 up to 20
        // times, then a screen that waits for a key.
        Emulator.play(7);
        Emulator.reachExit();
        Emulator.press(Emulator.SELECT);
        assertEquals(10, GameCanvas.uiState, "ending");
        assertEquals(13, GameCanvas.currentSound);
        for (int i = 0; i < 20 && GameCanvas.uiState == 10; i++)
            Emulator.press(Emulator.KEY_5);
        assertEquals(15, GameCanvas.uiState, "Drücke eine Taste");
        // Five idle frames must not leave the "press a key" screen.
        Emulator.frames(5);
        assertEquals(15, GameCanvas.uiState);
        Emulator.press(Emulator.KEY_5);
        assertEquals(2, GameCanvas.uiState);
        assertEquals(2, GameCanvas.menuIndex, "Level");
    }

    @Test
    void keyOneMarksTheLevelAndHidingTheCanvasPauses()
    {
        Emulator.play(3);
        // KEY_1 marks the current level finished without reaching the exit.
        Emulator.press(Emulator.KEY_1);
        assertEquals(1, GameCanvas.levelDone[3]);

        Display display = Display.getDisplay(cMIDlet.canvas.midlet);
        // The canvas is made current and shown before it is hidden, so that hiding it is a real
        // change, which pauses the game.
        display.setCurrent(cMIDlet.canvas);
        Emulator.waitFor(() -> cMIDlet.canvas.isShown(), 5000);
        display.setCurrent(new Form("test"));
        Emulator.waitFor(() -> !cMIDlet.canvas.isShown(), 5000);
        assertEquals(3, GameCanvas.uiState);
        Emulator.press(Emulator.SELECT);
        leave();
    }
}
