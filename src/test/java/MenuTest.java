/*
 * Checks the main menu, options, text pages, record layout and sound rules against GameCanvas's
 * static fields, driving frames itself through Emulator. The @BeforeAll starts one emulator for
 * the whole class, so every test shares one running game and must leave it in the main menu with
 * no level done. The "Ende" test has the highest Order so that it runs after the rest, because it
 * stops the game. savedRecord reads the stored bytes back, and highlightTop reads the last painted
 * frame.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The main menu, options, texts and "Ende", with the record and sound rules they rest on. Each
 * test starts and ends in the main menu with no level done.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest
{
    @BeforeAll
    static void startGame() throws Exception
    {
        Emulator.startInMenu();
    }

    static byte[] savedRecord() throws Exception
    {
        // Opening with false does not create the store, so this throws if nothing has been saved
        // yet; the game's state lives in record 1.
        RecordStore store = RecordStore.openRecordStore("POP2RECORD", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    void menuMovesSkipHiddenItemsAndPlaySounds()
    {
        // With no level done, DOWN from 1 skips the hidden item 2 and lands on 3. Two UPs go 3 to
        // 1, then past the hidden 0 to wrap round to 6, and DOWN wraps from 6 back to 1.
        assertEquals(1, GameCanvas.menuIndex, "Neues Spiel first without progress");
        Emulator.press(Emulator.DOWN);
        assertEquals(3, GameCanvas.menuIndex, "Level hidden");
        assertEquals(9, GameCanvas.currentSound);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(6, GameCanvas.menuIndex, "Weiter hidden");
        Emulator.press(Emulator.DOWN);
        assertEquals(1, GameCanvas.menuIndex);

        // levelDone is changed directly, and the next press already sees the new visibility.
        GameCanvas.levelDone[0] = 1;
        Emulator.press(Emulator.UP);
        assertEquals(0, GameCanvas.menuIndex, "Weiter shown with a level done");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals(2, GameCanvas.menuIndex, "Level shown with a level done");
        GameCanvas.levelDone[7] = 1;
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(6, GameCanvas.menuIndex, "Weiter hidden when every level is done");
        // Resetting both flags keeps the class rule that tests end with no level done.
        GameCanvas.levelDone[0] = GameCanvas.levelDone[7] = 0;
        Emulator.press(Emulator.DOWN);
        assertEquals(1, GameCanvas.menuIndex);
    }

    @Test
    void optionsToggleTippsAndCycleSoundSavingEachAndControlsCycleLayouts() throws Exception
    {
        // choose(3) opens the options screen, state 16. Its first DOWN lands on item 0, Tipps, and
        // each SELECT there toggles the flag and writes it to byte 21 at once.
        Emulator.choose(3);
        assertEquals(16, GameCanvas.uiState);
        assertEquals(14, GameCanvas.currentSound);
        Emulator.press(Emulator.DOWN);
        assertEquals(0, GameCanvas.optionIndex);
        Emulator.press(Emulator.SELECT);
        assertEquals(0, GameCanvas.tipsFlag, "Tipps: Aus");
        assertEquals(0, savedRecord()[21]);
        Emulator.press(Emulator.SELECT);
        assertEquals(1, GameCanvas.tipsFlag, "Tipps: An");

        Emulator.press(Emulator.DOWN);
        // Four SELECTs on the sound item run through the cycle 3, 0, 1, 2 and end on the starting
        // value. Each step is saved to byte 20 straight away.
        byte[] levels = new byte[4];
        for (int i = 0; i < 4; i++)
        {
            Emulator.press(Emulator.SELECT);
            levels[i] = GameCanvas.soundLevel;
            assertEquals(levels[i], savedRecord()[20]);
        }
        assertArrayEquals(new byte[] { 3, 0, 1, 2 }, levels, "Laut, Aus, Leise, Mittel");

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        assertEquals(18, GameCanvas.uiState, "Steuerung");
        // the items start at row 60, a plainFontHeight apart
        int second = 60 + GameCanvas.plainFontHeight;
        // In the controls screen the highlight starts on the second row, "Back". DOWN wraps it to
        // the first row, "Type", whose SELECT moves platformId to the next layout.
        assertTrue(highlightTop() >= second, "Back");
        Emulator.press(Emulator.DOWN);
        assertTrue(highlightTop() >= 60 && highlightTop() < second, "Type");
        Emulator.press(Emulator.SELECT);
        assertEquals(18, GameCanvas.uiState);
        assertEquals(1, GameCanvas.platformId, "next layout");
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SELECT);
        assertEquals(16, GameCanvas.uiState);
        // platformId is set back by hand so later runs use the first layout again.
        GameCanvas.platformId = 0;
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        assertEquals(2, GameCanvas.uiState, "Zuruck");
    }

    /**
     * The first row of the last frame that shows the highlight colour of a selected item, or -1.
     */
    static int highlightTop()
    {
        int[] row = new int[240];
        for (int y = 0; y < 320; y++)
        {
            Emulator.shown.getRGB(row, 0, 240, 0, y, 240, 1);
            // getRGB returns ARGB values, so the alpha byte is masked off before comparing.
            for (int pixel : row)
                if ((pixel & 0xFFFFFF) == 0xFFE45F)
                    return y;
        }
        return -1;
    }

    /**
     * Pages with select until the menu returns; gives the number of pages.
     */
    static int pageThrough()
    {
        // The count starts at 1 for the page shown on entry. The cap of 20 makes a screen that
        // never returns fail the test instead of looping forever.
        int pages = 1;
        while (GameCanvas.uiState != 2)
        {
            Emulator.press(Emulator.KEY_5);
            pages++;
            assertTrue(pages < 20);
        }
        return pages;
    }

    @Test
    void instructionsAndAboutPageAndReturn()
    {
        Emulator.choose(4);
        assertEquals(20, GameCanvas.uiState);
        assertTrue(pageThrough() > 2);

        Emulator.choose(5);
        assertEquals(11, GameCanvas.uiState);
        // The version comes from the same midlet.version property that Emulator writes into the
        // JAD.
        assertTrue(GameCanvas.creditsText.contains("Version " + System.getProperty("midlet.version") + "^"));
        assertTrue(pageThrough() > 2);
    }

    @Test
    void recordKeepsItsLayoutAndAnotherLengthResetsOnlyProgress() throws Exception
    {
        GameCanvas.levelDone[2] = 1;
        SaveData.progress[9] = 1;
        GameCanvas.levelScores[0] = 300;
        GameCanvas.levelScores[1] = -5;
        GameCanvas.saveRecord();
        byte[] record = savedRecord();
        // The record is 50 bytes. progress[9] is byte 9, levelDone[2] is byte 12, the sound level
        // is byte 20, and levelScores[0] takes bytes 30 and 31 low byte first: 300 = 0x012C gives
        // 0x2C then 0x01.
        assertEquals(50, record.length);
        assertEquals(1, record[9]);
        assertEquals(1, record[12]);
        assertEquals(GameCanvas.soundLevel, record[20]);
        assertEquals(0x2C, record[30]);
        assertEquals(0x01, record[31]);

        GameCanvas.levelScores[0] = GameCanvas.levelScores[1] = 0;
        // The reload must bring back the negative score -5 as well as 300.
        GameCanvas.loadRecord();
        assertEquals(300, GameCanvas.levelScores[0]);
        assertEquals(-5, GameCanvas.levelScores[1]);
        assertEquals(1, GameCanvas.levelDone[2]);

        RecordStore store = RecordStore.openRecordStore("POP2RECORD", false);
        // A record of another length, here 40 bytes, makes loadRecord drop levelDone and progress.
        // The soundLevel set just before survives, so the settings are kept.
        store.setRecord(1, new byte[40], 0, 40);
        store.closeRecordStore();
        GameCanvas.soundLevel = 1;
        GameCanvas.loadRecord();
        assertEquals(0, GameCanvas.levelDone[2]);
        assertEquals(0, SaveData.progress[9]);
        assertEquals(1, GameCanvas.soundLevel, "settings kept");
        // The last save writes a 50-byte record with no progress and sound level 2, which leaves
        // the store as the other tests expect.
        GameCanvas.soundLevel = 2;
        GameCanvas.levelScores[0] = GameCanvas.levelScores[1] = 0;
        GameCanvas.saveRecord();
    }

    @Test
    void playSoundIgnoresOtherIndicesAndUnloadedSoundsStopsOnMinusOneAndIsSilentWhenOff()
    {
        // Once 9 is playing, index 19 and -2 leave currentSound unchanged. With soundLevel 0,
        // neither 14 nor -1 changes it either.
        GameCanvas.playSound(9, false);
        GameCanvas.playSound(19, false);
        GameCanvas.playSound(-2, false);
        assertEquals(9, GameCanvas.currentSound);
        GameCanvas.soundLevel = 0;
        GameCanvas.playSound(14, false);
        GameCanvas.playSound(-1, false);
        assertEquals(9, GameCanvas.currentSound, "sound off");
        GameCanvas.soundLevel = 2;
        Player loaded = GameCanvas.players[5];
        // A null player stands for a sound that failed to load. The real player is put back at
        // once so later sounds still work.
        GameCanvas.players[5] = null;
        GameCanvas.playSound(5, false);
        GameCanvas.players[5] = loaded;
        assertEquals(9, GameCanvas.currentSound, "a sound that failed to load");
        GameCanvas.playSound(-1, false);
        assertEquals(-1, GameCanvas.currentSound);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void endeAsksThenSavesAndEndsTheMidlet() throws Exception
    {
        Emulator.choose(6);
        assertEquals(1, GameCanvas.uiState);
        // choose(6) shows the confirmation, state 1, and SOFT_LEFT answers "Nein".
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(2, GameCanvas.uiState, "Nein");

        // Setting tipsFlag to 0 makes the byte 21 check depend only on this save, whatever the
        // options test left.
        GameCanvas.tipsFlag = 0;
        Emulator.press(Emulator.SELECT);
        // update only: a paint after shutdown would draw the released images
        Emulator.waitUnlocked();
        cMIDlet.canvas.keyPressed(Emulator.SOFT_RIGHT);
        cMIDlet.canvas.update();
        assertEquals(0, GameCanvas.running);
        assertEquals(0, savedRecord()[21], "saved");
        // Waits up to 5 s until no live thread has GameCanvas as its outermost frame.
        Emulator.waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> stack.length > 0
                && stack[stack.length - 1].getClassName().equals("GameCanvas")), 5000);
    }
}
