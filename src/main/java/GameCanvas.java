/*
 * Drives a full-screen MIDP game: run plays an intro animation and calls initGame. It then loops
 * update, repaint and serviceRepaints at a target frame period until running drops to 0. update
 * advances a state machine selected by uiState, reading the logical key states that keyPressed and
 * keyReleased stage in keyPending and that updateKeys ages after each update; paint draws the
 * screen for the same uiState, so the two switches must agree on state numbers. Resources arrive
 * one advanceLoading step per frame, from images and the binary files s.bin, a.bin, p.bin and
 * c.bin, and play itself is handed to LevelManager. The tile map is cached in a wrap-around buffer
 * that updateView scrolls and blits, progress and settings persist in one 50-byte record, and
 * sounds sit in 19 Player slots with at most one current.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also the game thread's Runnable and, through loadSound, the listener of every
 * created Player, so playerUpdate receives events from all sounds.
 */
public class GameCanvas extends Canvas implements Runnable, PlayerListener
{

    /**
     * Both flags are read only by keyPressed in layouts 0, 3 and 4: cheatEnabled gates the
     * cheatDelta sequence on keys 1, 3, 7 and 9, and keyCheatsEnabled gates the counters on star,
     * pound and 0.
     */
    static boolean cheatEnabled = false;
    static boolean keyCheatsEnabled = true;

    /**
     * True while the running level had already been finished before it started; state 4 sets it,
     * and endLevel and the results screen use it to treat the run as a replay.
     */
    static boolean levelCleared = false;
    /**
     * Copy of SaveData.progress taken when a level starts; copying it back on failure, on the exit
     * confirmation, on leaving through the pause menu and after a replayed win discards what that
     * run changed.
     */
    static byte[] savedProgress = new byte[10];
    /**
     * Cleared wherever the snapshot is restored; shutdown restores savedProgress before saving
     * when this is still set.
     */
    static boolean savePending = false;

    /**
     * While cheatEnabled, every accepted key press first moves this one step toward zero; keys 1,
     * 3, 7 and 9 then set or shift it, and key 3 bringing it to exactly -5 during play ends the
     * level as won.
     */
    static int cheatDelta = 0;
    /**
     * Wrap-around counters advanced by star (modulo 3), pound (modulo 3) and 0 (modulo 5) when
     * keyCheatsEnabled is set.
     */
    static int cheatCycleA = 0;
    static int cheatCycleB = 0;
    static int cheatCycleC = 0;

    static long[] levelTimes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    cMIDlet midlet;

    /**
     * Created by the first loading step, reset and initialised per level by state 4, and cleared
     * by shutdown; play updates and level drawing go through it.
     */
    static LevelManager levelManager;
    /**
     * The main loop in run keeps going while this is non-zero; shutdown sets it to 0, after which
     * run ends the MIDlet.
     */
    static byte running = 1;

    /**
     * Number of player slots shutdown closes; initGame sets it to 19 after creating the players.
     */
    static int soundCount;

    /**
     * Logical key states by slot (0 up or jump, 1 down, 2 left, 3 right, 4 attack, 5 left soft
     * key, 6 select or right soft key): 0 up, 1 pressed and not yet aged, 2 held, 3 double tap, -1
     * released and not yet aged. Handlers test == 1 for one-shot moves and >= 1 for soft keys.
     */
    static byte[] keyHeld = new byte[8];
    /**
     * Holds a change that arrived before update saw the current one: a press while the slot is -1,
     * or a release while it is 1. updateKeys moves it into keyHeld, so a press and release within
     * one frame still give one update of 1 followed by one of -1.
     */
    static byte[] keyPending = new byte[8];
    /**
     * Last logical key pressed, or -1 after resetInput; page-turning screens wait for 4 or 6 here,
     * and keyPressed compares it to detect double taps.
     */
    static byte lastKey = -1;
    /**
     * Frame counter: updateKeys adds one per update, while resetInput and each accepted press set
     * it to 0. States 4 and 13 time themselves with it, and keyPressed uses it as the double-tap
     * window. Being a byte, it wraps after 127.
     */
    static byte stateTicks;
    /**
     * keyPressed and keyReleased drop events while this is set. update clears it at the start of
     * every frame, but states 4, 13 and 14 set it again in the same update, so keys are ignored
     * for as long as those states last.
     */
    static boolean inputBlocked = false;
    /**
     * lockInput sets these; keyPressed then drops presses until more than 300 ms have passed since
     * inputLockStart, and the first later press clears the lock. Releases are not affected.
     */
    static boolean inputLocked = false;
    static long inputLockStart = 0L;

    /**
     * Graphics of the paint call in progress; every static drawing helper draws through it, and
     * paint sets it to null on return, so the helpers work only during paint.
     */
    static Graphics screenGraphics;
    /**
     * Slot 0 changes owner: the intro image while the backdrop plays, then the legal-screen logo
     * set by initGame, then null after the legal screen, then the image from /story.png loaded by
     * a loading step. Slots 1 and 2 are drawn by drawBackground mode 2.
     */
    static Image[] uiImages = new Image[3];
    static Image fireImage;
    static Image waterImage;
    static Image miscImage;
    static Image clockImage;
    static Image princeImage;
    static Image sandmanImage;
    static Font plainFont;
    static Font boldFont;
    static short plainFontHeight;
    static short boldFontHeight;
    /**
     * Off-screen cache of the tiles around the view, bufferWidth by bufferHeight pixels and
     * addressed modulo its size; drawTiles fills it and blitMap copies it to the screen.
     */
    static Image mapBuffer;
    static Graphics mapBufferGraphics;
    /**
     * Scratch image for one tile, used by drawTiles to apply mirror and rotation through
     * drawRegion.
     */
    Image tileBuffer;
    Graphics tileBufferGraphics;
    /**
     * Index into tileImages for the level being played: levels 0 and 1 use 0, levels 2 to 4 use 1,
     * and levels 5 to 7 use 2.
     */
    static int tileSet;

    static Image[] tileImages = new Image[3];
    /**
     * One tile map per level from p.bin, two bytes per cell in row-major order: an attribute byte
     * (bit 0 is the tile index's high bit, bits 1 to 5 the type read by tileType, bits 6 and 7
     * flips, -1 a black cell) followed by the index's low byte. levelWidths and levelHeights give
     * each map's size in tiles.
     */
    static byte[][] tileData = new byte[8][];
    static int[] levelWidths = new int[8];
    static int[] levelHeights = new int[8];
    /**
     * Overwritten by each level header in p.bin, so the last header read wins. The buffer rounding
     * in loadImageStep uses & ~(tileWidth - 1), which rounds to a multiple only when this is a
     * power of two.
     */
    static int tileWidth = 16;
    static int tileHeight = 16;
    /**
     * Makes the next updateView redraw the whole visible tile range instead of only newly scrolled
     * edges; state 4 sets it when a level starts.
     */
    static boolean mapDirty;
    static int levelCount;
    /**
     * Number of tiles across the tileset image, computed at level start from the chosen image's
     * width; drawTiles turns a tile index into a row and column with it.
     */
    int tilesPerRow;
    /**
     * Inclusive tile range that mapBuffer currently holds, compared by updateView with the new
     * view to find which columns and rows scrolled in.
     */
    int mapTileX0;
    int mapTileX1;
    int mapTileY0;
    int mapTileY1;
    /**
     * Size of mapBuffer in pixels, set by the first image loading step.
     */
    static int bufferWidth;
    static int bufferHeight;
    /**
     * String table from s.bin, indexed by storyIndex and passed through decodeAccents before
     * drawing.
     */
    static String[] storyStrings;
    static boolean storyShown;
    /**
     * Story string shown over play, or -1 when none; while it is 0 or more, levelManager.update is
     * not called, the level clock is frozen and the action keys turn pages.
     */
    static int storyIndex;
    /**
     * Page of the current story string, handed to drawStoryPage.
     */
    static int storyPage;
    /**
     * Story page turns in play wait while this is non-zero; update sets it back to 0 once now
     * passes it.
     */
    static long pageWaitUntil;
    /**
     * Step counter for advanceLoading, 0 to 31; paint shows it as a percentage of 30.
     */
    static int loadStep;
    /**
     * Number of lines drawPage skips at the top; screens that show a page set it to 0 before
     * entering, and drawPage adds 12 per page turn.
     */
    static int pageScroll;
    /**
     * Set by drawPage once the text's last line has been drawn; update reads the value left by the
     * previous paint to leave page screens.
     */
    static boolean pageEnd;
    /**
     * Order matches the menuIndex cases in update: 0 continue, 1 new game, 2 level select, 3
     * options, 4 instructions, 5 about, 6 exit. Items 0 and 2 are hidden and skipped when not
     * available.
     */
    final String[] mainMenuItems =
    {
        "Weiter", "Neues Spiel", "Level", "Einstellungen", "Anleitung", "Über", "Ende"
    };
    /**
     * Order matches the pauseIndex cases in update: resume, main menu, options, exit.
     */
    final String[] pauseMenuItems =
    {
        "Fortsetzen", "Hauptmenü", "Einstellungen", "Ende"
    };
    /**
     * drawMenu appends the current value to the first two entries; the order matches the
     * optionIndex cases in update.
     */
    final String[] optionItems =
    {
        "Tipps: ", "Sound: ", "Steuerung", "Zuruck"
    };
    /**
     * drawMenu turns the first entry into "Type <name>" for platformId; the second returns to the
     * options.
     */
    final String[] controlItems =
    {
        "Type ", "Back"
    };
    /**
     * '^' marks a line break for drawPage; shown as the instructions page in state 20.
     */
    final String introText = "Du bist der Prinz und musst^die Sands of Time^zurückbringen, die, einmal^freigesetzt, großes Unheil^über die Menschheit bringen.^"
            + "Um das Abenteuer zu^bestehen musst du Truhen^verschieben, Tränke finden^und tödliche Fallen^vermeiden wie zum Beispiel^scharfe Stacheln, die^plötzlich emporspringen.^"
            + "Setz deinen Scharfsinn bei^kniffligen Puzzles ein und^zeige dein Geschick im^Schwertkampf ggen Wächter,^Bogenschützen und^Fledermäuse"
            + " - und geh als^siegreicher Held aus diesem^Epos hervor.";
    final String versionPrefix = "Version ";
    /**
     * initGame builds creditsText from this, versionPrefix, the MIDlet-Version application
     * property and creditsRoll.
     */
    final String infoText = "^^^Info und support:^www.brightplay.example^support@"
            + "brightplay.example^^^^^^^^Prince of Persia^Sands of Time^^";
    final String creditsRoll = "^^Copyright 2004^\u00a9Brightplay SA^^^^^Credits^^SonyEricsson version^^Port Team^Brightplay Vietnam^^^Produzent^Alex Morgan^^^Produktionsleitung^Sam Carter^"
            + "^Studio Manager^Chris Walker^^Programmierung^Dana Brooks^^Sound Designer^Lee Harper^^Grafik^Robin Ellis^^QA Manager"
            + "^T.R. Holt^^QA Leitende^Max Fenwick^^Qualit\u00e4tssicherung^Pat Quinn^^Jamie Lowe^Casey Rowan^^^^^^^^^^^^"
            + "^Urspr\u00fcngliches Team^^Produzent^Drew Palmer^^Game Designer^Kim Avery^^Programmierung^Terry Vance^^^Sky Doyle^Reese Marlow^^Sound "
            + "Designer^Lee Harper^^Grafiker^Logan Price^Rory Hale^Ash Turner^^^QA Manager^T.R. Holt^^QA Leitende^Riley Stone^^Qualit\u00e4tssicherung^Avery "
            + "Cole^Blair North^Cameron West^^^Noel-Andre^Bell-Fairley^Morgan Reid^Devon Ashby^Harley Knox^Parker Lane^Emery Reid^Sage Moore";
    static String creditsText;
    /**
     * Control help per platformId, split at '^' by drawMenu on the controls screen.
     */
    final String[] controlHelp =
    {
        "2: Springen, klettern^8: "
                + "herunter klettern^4: nach links^6: nach rechts^Rechte Menü-Taste: Pause^5: Attacke",
        "Move Player: Pad or^Keys 2,4,6,8^^Strike: Key 5^^Jump: Pad Up or Key 2^^Cancel: Left Soft Key^^Select, Pause In Game:^Right Soft Key",
        "Move Player:^Pad^Strike:^Keys 1 to 0^Jump:^Pad Up,^Keys * or #",
        "Move Player:^Pad^Strike:^Key 7^Jump:^Pad Up or Key 5",
        "Move Player:^Pad or^Keys 2,4,6,8^Strike:^Key 5^Jump:^Pad Up or Key 2",
        "Move Player:^Pad or^Keys 2,4,6,8^Strike:^Key 5^Jump:^Pad Up or Key 2"
    };
    /**
     * Shown page by page in state 9 before a new game starts; storyEnding leads the credits in
     * state 10.
     */
    final String storyIntro = "Vor vielen Monden, im alten^K\u00f6nigreich Persien, lagen^K\u00f6nig Shahraman und sein^junger Sohn der Prinz im^Krieg mit dem Maharajah von^Indien. Unterst\u00fctzt wurden^"
            + "sie von einem Wezir, der^den Maharajah verrriet, so^dass die persische Armee^den Palast einnehmen konnte.^Als der Palast des Maharjahs^gepl\u00fcndert wurde, bat der^"
            + "Wesir den Prinzen einen^magischen Dolch zu stehlen,^der sich unter scharfer^Bewachung im Tresorraum des^Palastes fand. Der Prinz^wusste jedoch nicht, dass^"
            + "der Wesir es auf etwas ganz^anderes abgesehen hatte:^Die Sands of Time!";
    final String storyEnding = "Und so begab es sich, das^der Dolch des Prinzen^zur\u00fcckschlug und der Wesir^seinen Lebensatem aushauchte.^Die Sands of Time kamen^zur\u00fcck nach Indien und^"
            + "brachten den Menschen die^Gl\u00fcckseligkeit. M\u00f6gen ihre^guten Seelen f\u00fcr immer in^Gl\u00fcck und Frieden leben,^auf dass unser Held - der^Prinz - ewig in ihren^Herzen verweilt!";
    /**
     * Indexed by levelScores / 100 capped at 4, so 0 to 99 gives the first name and 400 or more
     * the last; rankColors holds the matching text colour at the same index.
     */
    final String[] rankNames =
    {
        "Ganz \u00fcbel", "D\u00fcrftig", "Gut", "Gro\u00dfartig", "Exzellent"
    };
    final int[] rankColors =
    {
        65278, 8322814, 16711168, 16678526, 16646144
    };
    /**
     * Per-level allowance added to the score in endLevel, indexed by selectedLevel.
     */
    static final int[] levelTimeLimits =
    { 50, 60, 60, 70, 100, 160, 160, 220 };
    /**
     * 1 for each finished level, persisted in record bytes 10 to 17. Menus treat the leading run
     * of finished levels as the selectable ones.
     */
    static byte[] levelDone = new byte[8];
    /**
     * 0 (off) to 3; setVolume scales it and playSound does nothing at 0. tipsFlag toggles between
     * 0 and 1 in the options.
     */
    static byte soundLevel = 2;
    static byte tipsFlag = 1;
    /**
     * Shared by loadRecord and saveRecord; its layout is described on loadRecord.
     */
    static byte[] recordBuffer = new byte[50];
    /**
     * Last winning score per level, overwritten on each win and saved little-endian at record
     * bytes 30 to 45.
     */
    static short[] levelScores = new short[8];
    /**
     * Screen state read by update and paint: 0 play, 1 exit confirm, 2 main menu, 3 pause, 4 level
     * loading, 5 results, 6 intro, 7 reset confirm, 8 level list, 9 intro story, 10 ending and
     * credits, 11 about, 12 failed, 13 legal, 14 resource loading, 15 press a key, 16 and 17
     * options, 18 and 19 controls, 20 instructions, 21 return-to-menu confirm. The odd state of
     * each pair opens from the pause menu.
     */
    static int uiState;

    /**
     * Level being played or highlighted in lists; loadScripts also uses it as its loop index.
     * selectedLevel is the level actually started, copied from currentLevel by state 4, and scores
     * and results refer to it.
     */
    static int currentLevel;
    static int selectedLevel;
    /**
     * Cursor positions; -1 in pauseIndex, optionIndex or helpIndex means that menu is closed, and
     * the exit confirmation uses pauseIndex to know where to return.
     */
    static int menuIndex;
    static int pauseIndex = -1;
    static int optionIndex = -1;
    static int helpIndex = -1;
    /**
     * Hits taken in the current level, reset at level start; each costs 30 points.
     */
    static int hitCount;
    /**
     * Control layout 0 to 4, detected from the platform string, then replaced by the saved value,
     * and cycled on the controls screen. keyPressed and keyReleased handle 0, 3 and 4 alike.
     */
    static byte platformId = 0;
    /**
     * Set for two of the detected platforms; page turns then also lock input for 300 ms.
     */
    static boolean platformSlow = false;
    static boolean fastMode = false;
    /**
     * Target frame period in ms; 0 from the end of the legal screen so loading steps run without
     * sleeping, and 80 again once the press-a-key screen is left.
     */
    static long frameDelay = 80L;
    static long frameTime;

    /**
     * Time at the start of the current frame; update and paint use it instead of reading the clock
     * again.
     */
    static long now;
    /**
     * Holds a start timestamp while the level clock runs, so now - elapsedTime is the play time,
     * and a duration while paused or on a story page; each switch applies elapsedTime = now -
     * elapsedTime. Example: start at 10,000, pause at 25,000 gives 15,000; resume at 40,000 gives
     * 25,000, so the clock carries on from 15 s.
     */
    static long elapsedTime;
    static byte imgIndex = 0;

    static byte[] unusedBytes = new byte[10];
    static byte[][] levelStartProgress =

    {
    { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 1, 1, 0, 0, 0, 0, 0, 0, 0 }, { 1, 1, 1, 1, 0, 0, 1, 0, 0, 0 }, { 2, 1, 1, 1, 1, 0, 1, 1, 0, 0 }, { 3, 1, 1, 1, 1, 1, 1, 1, 1, 0 }, { 4, 1, 1, 1, 1, 1, 1, 1, 1, 1 },

            { 4, 1, 1, 1, 1, 1, 1, 1, 1, 1 }

    };
    boolean resourcesReady;
    static Font tinyFont;
    static final Random random = new Random();
    /**
     * Intro frame counter, run from -1 up to 38 in run; drawBackdrop acts on frames 10 to 19.
     */
    static int introFrame = -1;
    /**
     * Star layer r is drawn in starColors[r]; drawStars uses as many entries as layers it draws.
     */
    static int[] starColors =
    { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };
    /**
     * Two edge offsets per row, for 20 rows in each of 8 layers: 8 * 20 * 2 = 320 values, filled
     * by initStars.
     */
    static int[] starPositions = new int[320];
    /**
     * True until the first frame of a story page has frozen the level clock; set again when the
     * page sequence ends.
     */
    static boolean firstStoryFrame = true;
    static Font currentFont;

    /**
     * Last clock value shown, reused when now - elapsedTime is out of range.
     */
    static long lastClock = 0L;
    static byte[] intBuffer = new byte[4];
    /**
     * One player per sound resource 0 to 18; a slot stays null when its resource is missing or
     * fails to load, and playSound skips null slots.
     */
    static Player[] players = new Player[19];
    /**
     * Updated by playerUpdate from STARTED and END_OF_MEDIA events.
     */
    private static boolean soundStarted = false;
    private static int soundPlatform = -1;
    /**
     * Index of the player last started, or -1; stopSound clears it.
     */
    static int currentSound = -1;

    /**
     * Only fonts and full-screen mode are set here; images, sounds and the record wait for run and
     * initGame, and paint draws nothing until resourcesReady is set.
     */
    public GameCanvas(cMIDlet midlet)
    {
        this.midlet = midlet;
        plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        tinyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        plainFontHeight = (short) plainFont.getHeight();
        boldFontHeight = (short) boldFont.getHeight();
        loadStep = 0;
        resourcesReady = false;
        setFullScreenMode(true);
    }

    /**
     * Detects the control layout from the microedition.platform property, loads the menu images
     * and the saved record, creates the 19 players and builds creditsText, then opens the legal
     * screen with a menu item chosen from saved progress. resourcesReady is set last, so paint
     * skips frames while this runs.
     */
    void initGame()
    {
        String s = System.getProperty("microedition.platform");
        if (s.startsWith("Nokia3650"))
        {

            platformId = 1;
        }
        else if (s.startsWith("NokiaN-Gage"))
        {

            platformId = 2;

        }
        else if (s.startsWith("Nokia6600"))
        {
            // Two of the matched platforms also get platformSlow, which adds an input lock to page
            // turns.
            platformSlow = true;

            platformId = 3;
        }
        else if (s.startsWith("Nokia3660"))
        {
            platformSlow = true;

            platformId = 4;
        }
        else
        {

            platformId = 0;
        }
        // The null checks keep images that are already loaded.
        if (uiImages[1] == null)
        {
            loadUiImage(1, "/menu.png");
        }
        if (uiImages[2] == null)
        {
            loadUiImage(2, "/splash.png");
        }
        // Runs after detection, so a saved platformId replaces the detected one.
        loadRecord();

        // create players
        for (int i = 0; i < 19; i++)
        {
            // Each slot is created once here; loadSound picks MIDI or WAV from the resource's
            // first byte.
            loadSound(i);
            System.out.println(i);
        }
        soundCount = 19;
        selectedLevel = -1;
        // Shown on the about screen and after the ending.
        creditsText = infoText + versionPrefix
                + midlet.getAppProperty("MIDlet-Version")
                + creditsRoll;

        // 16 by 16 matches the default tile size; drawTiles copies a flipped tile here before
        // transforming it.
        tileBuffer = Image.createImage(16, 16);
        tileBufferGraphics = tileBuffer.getGraphics();

        // Replaces the intro image in slot 0 with the logo that drawHud mode 2 shows once the
        // legal text has ended.
        loadUiImage(0, "/ubilogo.png");
        pageScroll = 0;
        // State 13 shows the legal text; it leads to loading (14), then press-a-key (15), then the
        // main menu.
        uiState = 13;
        // With nothing finished the cursor starts on "Neues Spiel", with every level finished on
        // "Level", otherwise on "Weiter"; these match the items drawMenu hides.
        if (levelDone[0] == 0)
        {
            menuIndex = 1;
        }
        else if (levelDone[7] > 0)
        {
            menuIndex = 2;
        }
        else
        {
            menuIndex = 0;
        }

        // paint starts drawing from the next repaint.
        resourcesReady = true;
    }

    /**
     * Each row's two edge offsets are a random 0..49 plus 20 per layer plus the squared distance
     * of the row from row 10, so later layers and outer rows start further in from both edges.
     * Example: layer 2, row 0 gives 0..49 + 40 + 100, between 140 and 189.
     */
    static void initStars()
    {
        int i = 0;
        for (int r = 0; r < 8; r++)
        {
            for (int xi = 0; xi < 20; xi++)
            {
                int xx = xi - 10;
                if (xx < 0)
                    xx = -xx;
                int depth = xx * xx;
                // The % keeps the dividend's sign, so Math.abs brings the random part into 0..49.
                starPositions[i++] = (Math.abs(random.nextInt() % 50) + r * 20 + depth);
                starPositions[i++] = (Math.abs(random.nextInt() % 50) + r * 20 + depth);
            }
        }
    }

    /**
     * Draws a horizontal line at y 150 + row for each of 20 rows in each of the first layers
     * layers, between the stored offsets measured from the left and right edges; blur moves both
     * ends out by 10 pixels per unit. Example: offsets 60 and 80 with blur 4 give a line from x 20
     * to x 200.
     */
    static void drawStars(int layers, int blur)
    {
        int i = 0;
        for (int r = 0; r < layers; r++)
        {
            screenGraphics.setColor(starColors[r]);
            for (int yi = 0; yi < 20; yi++)
            {
                int leftX = starPositions[i++] - blur * 10;
                int rightX = 240 - starPositions[i++] + blur * 10;
                // Rows whose ends cross are not drawn.
                if (leftX < rightX)
                    screenGraphics.drawLine(leftX, 150 + yi, rightX, 150 + yi);
            }
        }
    }

    /**
     * Intro timeline: frame 10 blacks the screen and seeds the stars, frames 11 to 19 clear the
     * band y 140 to 179 first, frames 11 to 14 draw 2, 4, 6 and 8 layers with blur 14, 10, 6 and
     * 2, frames 15 to 18 draw 2, 4, 6 and 8 layers with blur equal to the layer count, and frame
     * 19 shows the image in slot 0 centred.
     */
    static void drawBackdrop()
    {
        if (introFrame == 10)
        {
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, 240, 320);
        }
        if (introFrame == 10)
        {

            initStars();

        }
        if (introFrame >= 11 && introFrame <= 19)
        {
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 140, 240, 40);
        }
        if (introFrame >= 11 && introFrame <= 14)
        {

            int layer = (introFrame - 10) * 2;
            drawStars(layer, (9 - layer) * 2);

        }
        if (introFrame >= 15 && introFrame <= 18)
        {

            int layer = (introFrame - 14) * 2;
            drawStars(layer, layer);

        }
        if (introFrame == 19)
        {

            screenGraphics.drawImage(uiImages[0], 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.VCENTER);

        }
    }

    /**
     * The first call plays the intro and runs initGame; after that it loops until running is 0,
     * doing one update and one synchronous repaint per frame while the canvas is shown.
     */
    public void run()
    {

        // resourcesReady is false only before initGame has run, so the intro plays once.
        if (!resourcesReady)
        {

            // Set for the intro so paint draws its frames, then cleared again before initGame so
            // paint skips frames while it builds state.
            resourcesReady = true;
            inputBlocked = true;
            // No update runs during the intro, so inputBlocked stays set and keys are dropped
            // until the main loop; resetInput afterwards clears anything left.
            uiState = 6;
            long time = System.currentTimeMillis();
            loadUiImage(0, "/gameloft.png");

            // Paints introFrame -1 through 37, 39 frames, each held at least 20 ms by yielding.
            while (introFrame < 38)
            {
                repaint();
                serviceRepaints();
                introFrame++;
                do

                {
                    Thread.yield();
                }
                while (System.currentTimeMillis() - time < 20);
                time = System.currentTimeMillis();
            }
            resourcesReady = false;
            initGame();
            try
            {

                Thread.sleep(1000);
            }
            catch (Exception e1)
            {
            }

            resetInput();
        }
        while (running != 0)
        {
            now = System.currentTimeMillis();

            if (isShown())
            { // isShown is true when the Canvas is shown to the user.
                update();
                repaint();
                serviceRepaints();
            }
            try
            {
                // Sleeps off the rest of frameDelay: with 80 ms and a 30 ms frame, it sleeps 50
                // ms, and after a frame measured at 0 ms the whole 80. A frame of at least
                // frameDelay gets no sleep, and frameDelay 0 disables sleeping.
                frameTime = System.currentTimeMillis() - now;
                if (frameTime >= 0 && frameTime < frameDelay)
                    Thread.sleep(frameDelay - frameTime);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Reached after shutdown sets running to 0.
        midlet.notifyDestroyed();
        midlet.destroyApp(true);

    }

    /**
     * Acts only during play: opens the pause menu on "Fortsetzen" and, unless a story page has
     * already frozen it, turns elapsedTime into a duration. hideNotify calls it, so hiding the
     * canvas pauses play.
     */
    void pauseGame()
    {

        if (uiState == 0)
        {
            pauseIndex = 0;
            uiState = 3;
            if (storyIndex < 0)
            {

                elapsedTime = now - elapsedTime;
            }
        }
    }

    /**
     * On success marks currentLevel finished, scores it, plays sound 8, saves and shows results
     * (5). On failure restores the progress snapshot and shows the failed screen (12) without
     * saving.
     */
    void endLevel(boolean success)
    {
        if (success)
        {
            levelDone[currentLevel] = 1;
            // Turns the start timestamp into whole seconds played, which holds only while the
            // clock runs, as it does during play.
            elapsedTime = (now - elapsedTime) / 1000;
            // Score = 500 - seconds - 30 per hit + the level's time limit, floored at 0. Example:
            // level 0 (limit 50) in 40 s with 2 hits gives 500 - 40 - 60 + 50 = 450.
            levelScores[currentLevel] = (short) (500 - elapsedTime - hitCount * 30 + levelTimeLimits[selectedLevel]);
            if (levelScores[currentLevel] < 0)
                levelScores[currentLevel] = 0;

            // Replaying a finished level restores the snapshot, so a replay leaves
            // SaveData.progress as it was before the level; levelScores is still overwritten.
            if (levelCleared)
            {
                System.out.println("khi gio 1");
                System.arraycopy(savedProgress, 0, SaveData.progress, 0, 10);
            }

            playSound(8, false);
            saveRecord();

            uiState = 5;
        }
        else
        {

            System.arraycopy(savedProgress, 0, SaveData.progress, 0, 10);

            if (savePending)
            {
                savePending = false;
            }

            uiState = 12;
        }
    }

    /**
     * Ages key states once per frame, after update has read them: a press seen for one frame
     * becomes held (1 to 2), a release becomes up (-1 to 0), and a queued change in keyPending
     * replaces the current state. Slots 5 to 7 are cleared every frame, so soft keys and select
     * count for a single update.
     */
    static void updateKeys()
    {
        stateTicks++;
        for (int i = 0; i <= 4; i++)
        {
            if (keyPending[i] == 0)
            {
                if (keyHeld[i] == 1)
                    keyHeld[i] = 2;
                else if (keyHeld[i] == -1)
                    keyHeld[i] = 0;
            }
            else
            {
                keyHeld[i] = keyPending[i];
                keyPending[i] = 0;
            }
        }
        keyHeld[5] = keyHeld[6] = keyHeld[7] = 0;
    }

    /**
     * Runs the handler for the current uiState, then updateKeys; that order lets each handler see
     * a fresh press as 1 for exactly one update.
     */
    void update()
    {
        // Reopens input for key events arriving from now on; states 4, 13 and 14 close it again
        // below.
        if (inputBlocked)
            inputBlocked = false;

        switch (uiState)
        {
            case 0:
                if (storyIndex < 0)
                {

                    // Either soft key pauses; input is cleared and locked so the same press does
                    // not also act in the pause menu.
                    if (keyHeld[6] >= 1 || keyHeld[7] >= 1)
                    {
                        resetInput();
                        lockInput();
                        pauseGame();
                    }
                    else
                    {
                        // Play advances only on frames with no pause request and no story page.
                        levelManager.update();
                    }
                }
                else
                {
                    // a story page is shown: the action keys turn to the next page
                    if (pageWaitUntil == 0 && (lastKey == 4 || lastKey == 6))
                    {
                        // Next page. Page turns wait while pageWaitUntil is non-zero; the branch
                        // below clears it once now passes it.
                        storyPage++;
                        // On slow platforms a page turn also blocks input and locks it for 300 ms.
                        if (platformSlow)
                        {
                            inputBlocked = true;
                            lockInput();
                        }
                    }
                    else if (now > pageWaitUntil)
                    {
                        pageWaitUntil = 0;
                    }
                    resetInput();
                }
                break;

            case 1:
                // The left soft key ("Nein") returns to the pause menu when the confirmation came
                // from there, else to the main menu; the right one restores the snapshot and shuts
                // down.
                if (keyHeld[5] >= 1)
                    uiState = pauseIndex >= 0 ? 3 : 2;
                else if (keyHeld[6] >= 1)
                {

                    System.arraycopy(savedProgress, 0, SaveData.progress, 0, 10);
                    if (savePending)
                    {
                        savePending = false;
                    }

                    shutdown();
                }
                break;

            case 2:
                if (keyHeld[6] >= 1)
                {

                    // Select performs the highlighted item; sound 14 and resetInput follow
                    // whatever the item did.
                    switch (menuIndex)
                    {
                        case 0:
                            // Continue starts the first unfinished level; with every level
                            // finished currentLevel is left as it was.
                            for (int i = 0; i < 8; i++)
                            {
                                if (levelDone[i] == 0)
                                {
                                    currentLevel = i;
                                    System.out.println(i);
                                    break;
                                }
                            }

                            uiState = 4;
                            stateTicks = 0;
                            break;

                        case 1:
                            // With progress saved, a new game asks first (state 7); otherwise it
                            // goes straight to the intro story, whose end resets progress and
                            // starts level 0.
                            if (levelDone[0] > 0)
                                uiState = 7;
                            else
                            {
                                pageScroll = 0;
                                uiState = 9;
                            }

                            break;

                        case 2:
                            // Highlights the last level of the leading run of finished ones before
                            // opening the list.
                            int j = 0;
                            for (; j < 8; j++)
                            {
                                if (levelDone[j] > 0)
                                {
                                    currentLevel = j;
                                }
                                else
                                {
                                    break;
                                }

                            }
                            uiState = 8;
                            break;

                        case 3:
                            // Options open with "Zuruck" highlighted.
                            optionIndex = 3;
                            uiState = 16;
                            break;

                        case 4:
                            pageScroll = 0;
                            uiState = 20;
                            break;

                        case 5:
                            pageScroll = 0;
                            uiState = 11;
                            break;

                        case 6:
                            uiState = 1;
                            break;
                    }
                    playSound(14, false);
                    resetInput();
                }
                else if (keyHeld[0] == 1 || keyHeld[2] == 1)
                {
                    playSound(9, false);
                    // Moving up wraps: (menuIndex + 6) % 7, so 0 goes to 6.
                    menuIndex = (menuIndex + 7 - 1) % 7;
                    // skip "Weiter" and "Level" when they are not available
                    if (menuIndex == 0 && (levelDone[7] > 0 || levelDone[0] == 0))
                    {
                        // Example: from "Neues Spiel" (1) with nothing finished, up gives 0, which
                        // is hidden, so the cursor lands on "Ende" (6).
                        menuIndex = 6;
                    }
                    if (menuIndex == 2 && levelDone[0] == 0)
                    {
                        menuIndex = 1;
                    }

                    lockInput();
                }
                else if (keyHeld[1] == 1 || keyHeld[3] == 1)
                {
                    playSound(9, false);
                    // Example: from 1 with nothing finished, down gives 2, which is hidden, so the
                    // cursor lands on 3.
                    menuIndex = (menuIndex + 1) % 7;
                    if (menuIndex == 0 && (levelDone[7] > 0 || levelDone[0] == 0))
                    {
                        menuIndex = 1;
                    }
                    if (menuIndex == 2 && levelDone[0] == 0)
                    {
                        menuIndex = 3;
                    }

                    lockInput();
                }

                break;

            case 3:
                if (keyHeld[6] >= 1)
                {

                    // Resume clears the input lock, returns to play and turns elapsedTime back
                    // into a start time unless a story page holds the clock.
                    switch (pauseIndex)
                    {
                        case 0:
                            inputLocked = false;
                            inputLockStart = 0;

                            pauseIndex = -1;
                            uiState = 0;
                            if (storyIndex < 0)
                            {
                                elapsedTime = now - elapsedTime;
                            }

                            fastMode = true;
                            break;

                        case 1:
                            pauseIndex = -1;

                            // Leaving for the menu restores the progress snapshot before the
                            // confirmation (21) is shown.
                            System.arraycopy(savedProgress, 0, SaveData.progress, 0, 10);

                            uiState = 21;
                            break;

                        case 2:
                            // Options opened from pause use state 17, which keeps the level drawn
                            // underneath.
                            optionIndex = 3;
                            uiState = 17;
                            break;

                        case 3:
                            uiState = 1;
                            break;
                    }
                    playSound(14, false);
                    resetInput();
                }
                else if (keyHeld[0] == 1 || keyHeld[2] == 1)
                {
                    playSound(9, false);
                    // Moving up wraps: (pauseIndex + 3) % 4, so 0 goes to 3.
                    pauseIndex = (pauseIndex + 3) % 4;

                    lockInput();

                }
                else if (keyHeld[1] == 1 || keyHeld[3] == 1)
                {

                    playSound(9, false);

                    pauseIndex = (pauseIndex + 1) % 4;

                    lockInput();

                }
                break;

            case 4:
                // Keys stay blocked throughout level loading.
                inputBlocked = true;
                // Entering this state needs stateTicks at 0: updateKeys raises it to 1, so the
                // setup runs on the next update, ticks 2 to 20 keep the loading screen up, and
                // play starts on tick 21.
                if (stateTicks == 1)
                {
                    levelManager.reset();
                    levelManager.init();
                    mapDirty = true;
                    if (currentLevel < 2)
                    {
                        tileSet = 0;
                    }
                    else if (currentLevel > 4)
                    {
                        tileSet = 2;
                    }
                    else
                    {
                        tileSet = 1;
                    }
                    // Needs the tile images, which advanceLoading loads before any level starts.
                    tilesPerRow = tileImages[tileSet].getWidth() / tileWidth;
                    loadStep = 0;
                    storyIndex = -1;
                    storyPage = -1;
                    pageWaitUntil = 0;
                    hitCount = 0;
                    // The level clock starts here; elapsedTime holds this start timestamp during
                    // play.
                    elapsedTime = now;
                    selectedLevel = currentLevel;
                    playSound(7, true);
                }
                else if (stateTicks > 20)
                {
                    lockInput();
                    resetInput();

                    uiState = 0;

                    // Snapshot of progress as play begins, restored if the run fails or is
                    // abandoned.
                    System.arraycopy(SaveData.progress, 0, savedProgress, 0, 10);

                    // A level already marked finished is treated as a replay.
                    levelCleared = (levelDone[selectedLevel] > 0);

                    if (levelCleared)
                    {
                        LevelManager.saveData.restoreLevel(selectedLevel);
                        System.out.println("here");
                    }
                    else
                    {
                        System.out.println("bm");
                    }

                }
                break;

            case 5:
                if (keyHeld[6] >= 1)
                {
                    // Select: a replay returns to the level list with the next level highlighted
                    // (level 7 stays highlighted); a first win of level 7 plays the ending with
                    // sound 13; any other first win loads the next level.
                    if (levelCleared)
                    {
                        if (selectedLevel != 7)
                        {
                            currentLevel = selectedLevel + 1;
                        }
                        uiState = 8;
                    }
                    else
                    {
                        if (selectedLevel == 7)
                        {
                            currentLevel = 0;
                            pageScroll = 0;
                            resetInput();

                            uiState = 10;

                            playSound(13, true);

                        }
                        else
                        {
                            currentLevel = selectedLevel + 1;

                            uiState = 4;

                        }

                    }

                }
                else if (keyHeld[5] >= 1)
                {
                    // The left soft key returns to the menu with the next level as currentLevel;
                    // after level 7 it acts only for a replay, matching paint, which hides the
                    // left label on a first win of level 7.
                    if (selectedLevel != 7)
                    {
                        currentLevel = selectedLevel + 1;

                        uiState = 2;

                    }
                    else if (levelCleared)
                    {
                        uiState = 2;

                    }
                }

                break;

            case 7:
                if (keyHeld[6] >= 1)
                {
                    pageScroll = 0;

                    uiState = 9;
                    resetInput();

                }
                else if (keyHeld[5] >= 1)
                {
                    uiState = 2;

                }

                break;

            case 8:
                // The left soft key returns to the menu; select starts the highlighted level only
                // when levelDone marks it finished.
                if (keyHeld[5] >= 1)
                {
                    playSound(14, false);

                    uiState = 2;
                }
                else if (keyHeld[6] >= 1)
                {
                    if (levelDone[currentLevel] > 0)
                    {
                        playSound(14, false);

                        uiState = 4;

                        stateTicks = 0;

                    }
                }
                else
                {
                    // Counts the leading run of finished levels; up and down cycle currentLevel
                    // within it.
                    int numLevels = 0;
                    for (; numLevels < 8; numLevels++)
                    {
                        if (levelDone[numLevels] == 0)
                            break;
                    }

                    if (numLevels > 0)
                    {

                        if (keyHeld[0] == 1)
                        {
                            playSound(9, false);

                            // Example: with 3 finished levels, up from level 0 gives (0 + 2) % 3 =
                            // 2.
                            currentLevel = (currentLevel + numLevels - 1) % numLevels;

                            lockInput();

                        }
                        else if (keyHeld[1] == 1)
                        {
                            playSound(9, false);

                            currentLevel = (currentLevel + 1) % numLevels;

                            lockInput();

                        }
                    }
                }

                break;


            case 9:
                // pageEnd comes from the previous paint; an action key after the last page resets
                // progress and level completion in memory, then loads level 0.
                if (pageEnd && (lastKey == 4 || lastKey == 6))
                {
                    resetRecord();

                    currentLevel = 0;

                    uiState = 4;

                    stateTicks = 0;

                }
                break;

            // After the last ending page, goes to the press-a-key screen, which waits for a new
            // key; menuIndex 2 highlights 'Level' when the menu returns.
            case 10:
                if (pageEnd && (lastKey == 4 || lastKey == 6))
                {
                    resetInput();
                    uiState = 15;
                    menuIndex = 2;
                }
                break;

            case 11:
                if (pageEnd && (lastKey == 4 || lastKey == 6))
                {
                    uiState = 2;

                }
                break;

            case 12:
                // Select retries the same level; the left soft key goes to the menu.
                if (keyHeld[6] >= 1)
                {
                    uiState = 4;

                    stateTicks = 0;

                }
                else if (keyHeld[5] >= 1)
                {
                    uiState = 2;
                    playSound(11, false);

                }
                break;

            case 13:
                // Keys are blocked; about every 20 frames the page advances, and once the last
                // page has been shown the state hands over to loading.
                inputBlocked = true;
                if (stateTicks > 20)
                {

                    stateTicks = 0;
                    if (pageEnd)
                    {
                        // The logo is dropped once shown, and frameDelay 0 lets loading steps run
                        // back to back.
                        uiImages[0] = null;
                        frameDelay = 0;
                        uiState = 14;

                    }
                    else
                    {
                        // scroll the legal text to its next page
                        lastKey = 4;
                    }

                }

                break;

            case 14:
                try
                {
                    inputBlocked = true;
                    // One loading step per frame, so paint can show progress between steps; an
                    // exception abandons loading and opens the menu.
                    advanceLoading();
                    break;
                }
                catch (Exception e)
                {
                    loadStep = 0;
                    uiState = 2;

                    break;
                }
            case 15:
                // lastKey is set by any mapped press; advanceLoading's final step locks input, so
                // presses within 300 ms of reaching this screen are ignored.
                if (lastKey != -1)
                {

                    playSound(11, false);

                    uiState = 2;

                    frameDelay = 80;

                }

                break;

            case 16:
            case 17:
                // Options are shared by 16 (from the menu) and 17 (from pause); only the return
                // targets differ.
                if (keyHeld[6] >= 1)
                {
                    switch (optionIndex)
                    {
                        case 0:
                            // Each change is saved at once.
                            tipsFlag = (byte) (1 - tipsFlag);
                            saveRecord();
                            break;

                        case 1:
                            try
                            {
                                // Cycles 0 to 3 and wraps: "Laut" (3) goes to "Aus" (0), after
                                // which playSound stays silent.
                                soundLevel = (byte) ((soundLevel + 1) % 4);
                                saveRecord();
                            }
                            catch (Exception e)
                            {
                                System.out.println("ex here");
                                e.printStackTrace();
                            }
                            break;

                        case 2:
                            // Controls open with "Back" highlighted.
                            helpIndex = 1;
                            if (uiState == 16)
                                uiState = 18;
                            else
                                uiState = 19;
                            break;

                        case 3:
                            optionIndex = -1;
                            if (uiState == 16)
                                uiState = 2;
                            else
                                uiState = 3;
                            break;
                    }
                    resetInput();

                }
                else if (keyHeld[0] == 1 || keyHeld[2] == 1)
                {
                    playSound(9, false);
                    optionIndex = (optionIndex + 3) % 4;
                }
                else if (keyHeld[1] == 1 || keyHeld[3] == 1)
                {
                    playSound(9, false);
                    optionIndex = (optionIndex + 1) % 4;
                }
                break;

            // Controls screen. Up and down move between its two items. Select on item 1 returns
            // to the options variant that opened it; item 0 cycles platformId through five
            // layouts.
            case 18:
            case 19:
                if (keyHeld[6] >= 1)
                {
                    switch (helpIndex)
                    {
                        case 0:
                            platformId = (byte) ((platformId + 1) % 5);
                            break;

                        case 1:
                            helpIndex = -1;
                            if (uiState == 18)
                                uiState = 16;
                            else
                                uiState = 17;
                            break;
                    }
                    playSound(14, false);
                    resetInput();
                }
                else if (keyHeld[0] == 1 || keyHeld[1] == 1 || keyHeld[2] == 1 || keyHeld[3] == 1)
                {
                    playSound(9, false);
                    // Any direction toggles between the two items.
                    helpIndex = (helpIndex + 1) % 2;
                }
                break;

            case 20:
                if (pageEnd && (lastKey == 4 || lastKey == 6))
                {
                    uiState = 2;
                }
                break;

            case 21:
                // The left soft key ("Nein") goes back to the pause menu on "Hauptmenü"; the right
                // one ("Ja") goes to the main menu.
                if (keyHeld[5] >= 1)
                {
                    uiState = 3;
                    pauseIndex = 1;
                }
                else if (keyHeld[6] >= 1)
                {
                    uiState = 2;
                    playSound(11, false);
                }
                break;

            default:
                break;
        }
        // Must run after the handler so a press is seen as 1 in exactly one update.
        updateKeys();

    }

    /**
     * Draws the screen for the uiState update left; a few cases also change state here, and
     * drawPage may scroll and reset input.
     */
    public void paint(Graphics g)
    {
        // Nothing is drawn before or during initGame.
        if (!resourcesReady || g == null)
        {
            return;
        }

        screenGraphics = g;

        switch (uiState)
        {
            case 2:
                // If every level is finished while "Weiter" is selected, the selection moves to
                // "Level", since "Weiter" is hidden then.
                if (menuIndex == 0 && levelDone[7] > 0)
                {
                    menuIndex = 2;
                }

                drawBackground(2);

                // The main menu starts lower when "Weiter" is hidden.
                if (levelDone[7] > 0 || levelDone[0] == 0)

                {
                    drawMenu(120, menuIndex, 0xFEFEFE);
                }
                else
                {
                    drawMenu(80, menuIndex, 0xFEFEFE);
                }

                drawHud(0);
                break;

            case 0:
            case 1:
            case 3:
            case 17:
            case 19:
            case 21:
                // From the main menu (pauseIndex -1) the exit confirmation shows over the menu
                // background; otherwise the level is drawn under the overlay.
                if (uiState == 1 && pauseIndex < 0)
                {
                    drawBackground(2);
                    System.out.println("exit");
                }
                else
                {
                    // The map view fills y 30 to 289; black bars with the HUD cover the top and
                    // bottom 30 rows.
                    updateView(LevelManager.viewX, LevelManager.viewY);

                    screenGraphics.setClip(0, 0, 240, 30);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 30);
                    drawHud(1);

                    // Level objects are drawn between the two bars, over the map.
                    levelManager.draw();

                    screenGraphics.setClip(0, 290, 240, 30);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 290, 240, 30);
                    drawHud(1);

                }
                if (uiState == 1)
                {
                    drawText("Spiel verlassen?", -1, (320 - 3 * plainFontHeight) / 2, 0xFEFEFE, 0, 1);
                    drawSoftKeys("Nein", "Ja");
                }
                else if (uiState == 21)
                {
                    drawText("ZUR\u00dcCK ZUM MEN\u00dc?", -1, (320 - 3 * plainFontHeight) / 2, 0xFEFEFE, 0, 1);

                    drawSoftKeys("Nein", "Ja");
                }
                else
                {
                    switch (uiState)
                    {
                        case 0:
                            if (storyIndex >= 0)
                            {
                                // The first frame of a story page freezes the level clock by
                                // turning elapsedTime into a duration; the finished branch below
                                // turns it back.
                                if (firstStoryFrame)
                                {
                                    elapsedTime = now - elapsedTime;
                                    firstStoryFrame = false;
                                }
                                // storyPage is the page number: page n shows lines 2n and 2n +
                                // 1.
                                boolean finished = drawStoryPage(decodeAccents(storyStrings[storyIndex]), storyPage);

                                if (storyIndex >= 19 && storyIndex <= 21)
                                {
                                    storyShown = true;
                                }

                                // When the pages run out, story indices 16 to 18 and 13 to 15 also
                                // set flags in SaveData before play resumes.
                                if (finished)
                                {
                                    firstStoryFrame = true;
                                    elapsedTime = now - elapsedTime;

                                    if (storyIndex >= 16 && storyIndex <= 18)
                                    {
                                        LevelManager.saveData.setValue(6, 1);
                                    }
                                    if (storyIndex >= 13 && storyIndex <= 15)
                                    {
                                        SaveData.storyFlag = true;
                                    }
                                    storyIndex = -1;
                                    storyPage = -1;
                                }

                            }
                            break;

                        case 3:
                            drawMenu(120, pauseIndex, 0xFEFEFE);
                            break;

                        case 17:
                            drawMenu(120, optionIndex, 0xFEFEFE);
                            break;

                        case 19:
                            drawMenu(60, helpIndex, 0xFEFEFE);
                            break;
                    }
                    drawHud(0);
                }

                break;

            case 4:
                drawBackground(2);

                drawText("\u00a9Brightplay 2004", -1, 298, 0xFEFE00, 0, 0);
                drawText("Level " + (currentLevel + 1), -1, 150, 0xFEFEFE, 0, 1);

                drawText("Laden...", -1, 150 + boldFontHeight, 0xFEFEFE, 0, 1);

                break;

            case 5:
                drawBackground(1);
                // elapsedTime holds whole seconds here, as endLevel left it.
                drawText("ZEIT:  " + elapsedTime + "s", -1, 100 - boldFontHeight, 0xFEFEFE, 0, 1);
                drawText("GETROFFEN:  " + hitCount, -1, 100, 0xFEFEFE, 0, 1);
                drawText("PUNKTE:  " + levelScores[selectedLevel], -1, 100 + boldFontHeight, 0xFEFEFE, 0, 1);
                // Example: a score of 450 gives rank 4, and 180 gives rank 1.
                int rank = levelScores[selectedLevel] / 100;
                if (rank > 4)
                    rank = 4;
                // The rank blinks, shown during 499 ms of every second.
                if (now % 1000 > 500)
                {
                    drawText(rankNames[rank], -1, 100 + boldFontHeight * 2, rankColors[rank], 0, 1);
                }

                // After a first win of level 7 there is no left label, matching update, which
                // ignores the left soft key then.
                if (levelCleared)
                {
                    drawSoftKeys("Menü", "Level");
                }
                else if (selectedLevel == 7)
                {
                    drawSoftKeys(null, "Nächstes");
                }
                else
                {
                    drawSoftKeys("Menü", "Nächstes");
                }
                break;

            case 6:
                drawBackdrop();
                break;

            case 7:
                drawBackground(2);

                drawText("Daten zur\u00fccksetzen?", -1, (320 - 3 * plainFontHeight) / 2, 0xFEFEFE, 0, 1);

                drawSoftKeys("Nein", "Ja");
                break;

            case 8:
                drawBackground(1);
                drawLevelList(39);
                drawSoftKeys("Menü", "Wählen");
                break;

            case 9:
                drawBackground(1);
                drawPage(storyIntro, 39, 12, 0xFFE45F);
                drawHud(0);
                break;

            case 10:
                drawBackground(1);
                drawPage(storyEnding + "^^^^^^^^^^^"
                        + creditsText, 39, 12, 0xFFE45F);
                drawHud(0);
                break;

            case 11:
                drawBackground(1);
                drawPage(creditsText, 39, 12, 0xFFE45F);
                drawHud(0);
                break;

            case 12:
                drawBackground(1);
                drawText("Level gescheitert", -1, 70, 0xFEFEFE, 0, 0);

                drawSoftKeys("Menü", "Nochmal");
                break;

            case 13:
                drawBackground(0);
                drawPage("^\u00a9 Brightplay 2004.^Based on Prince of Persia^created by Elliot Marsh.^All Rights Reserved.^" +
                        "Brightplay and^the Brightplay logo^are trademarks of Brightplay^in the US and/or^other countries.^^^Prince of Persia^ The Sandsof Time is a^trademark of Elliot Marsh^used under license by Brightplay.^"
                        + "Available on PlayStation 2,^PC CD-ROM^and GameBoyAdvance^www.hero-quest.example^", 39, 12, 0xFFE45F);

                if (pageEnd)

                {
                    drawHud(2);
                }
                break;

            case 14:
                drawBackground(2);
                drawText("\u00a9Brightplay 2004", -1, 298, 0xFEFE00, 0, 0);
                if (loadStep < 30)
                {
                    // Example: step 15 shows 50%; the text and bar disappear at step 30.
                    drawText("Laden (" + (loadStep * 100) / 30 + "%)", -1, 150 + plainFontHeight, 0xFEFEFE, 0, 0);

                    // Measured against 31 steps: step 15 fills 15 * 208 / 31 = 100 pixels.
                    drawProgress(loadStep, 31);
                }
                break;

            case 15:
                drawBackground(2);
                drawText("\u00a9Brightplay 2004", -1, 298, 0xFEFE00, 0, 0);
                // Blinks 100 ms on, 100 ms off.
                if (System.currentTimeMillis() % 200 < 100)
                {

                    drawText("Drücke eine Taste", -1, 150, 0xFFE45F, 0, 1);

                }
                break;

            case 16:
                drawBackground(2);
                drawMenu(120, optionIndex, 0xFEFEFE);

                drawHud(0);

                break;
            case 18:
                drawBackground(2);

                drawMenu(60, helpIndex, 0xFEFEFE);

                drawHud(0);
                break;
            case 20:
                drawBackground(1);

                drawPage(introText, 39, 7, 0xFFE45F);
                drawHud(0);

                break;
        }
        // The helpers must not draw outside paint.
        screenGraphics = null;

    }

    /**
     * Draws text with a TOP | LEFT anchor; x -1 centres it on the 240-pixel screen. bold 0
     * selects plainFont and any other value boldFont. bgcolor >= 0 adds a one-pixel outline in that
     * colour, and -1 draws none. The clip is reset to the full screen, so a caller's clip does not
     * survive.
     */
    static void drawText(String text, int x, int y, int color, int bgcolor, int bold)
    {
        if (bold == 0)
        {
            currentFont = plainFont;
        }
        else
        {
            currentFont = boldFont;
        }
        if (x == -1)
        {
            // Example: a 100-pixel-wide string is centred at x 70.
            x = (240 - currentFont.stringWidth(text)) / 2;
        }
        screenGraphics.setFont(currentFont);
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.clipRect(0, 0, 240, 320);
        if (bgcolor >= 0)
        {
            // outline in the background color
            screenGraphics.setColor(bgcolor);
            screenGraphics.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
            screenGraphics.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
            screenGraphics.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
            screenGraphics.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
        }
        screenGraphics.setColor(color);
        screenGraphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);

    }

    /**
     * Mode 0 is plain black, mode 1 the full-screen image in slot 0, mode 2 black with the slot 2
     * image at y 30 and the slot 1 image over it at y 13, both centred; other modes draw nothing.
     */
    private void drawBackground(int mode)
    {

        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.clipRect(0, 0, 240, 320);
        switch (mode)
        {
            case 0:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                break;

            case 1:
                screenGraphics.drawImage(uiImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
                break;

            case 2:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);

                screenGraphics.drawImage(uiImages[2], 240 / 2, 26 + 4, Graphics.HCENTER | Graphics.TOP);

                screenGraphics.drawImage(uiImages[1], 240 / 2, 13, Graphics.HCENTER | Graphics.TOP);

                break;
            default:
                break;
        }
    }

    /**
     * Only narrows the clip to the top 240 by 260 pixels; drawText resets it to the full screen
     * before each string.
     */
    void clearPanel(int x, int y, int width, int height)
    {
        screenGraphics.setClip(0, 0, 240, 240 + 20);
        screenGraphics.clipRect(0, 0, 240, 320);
    }

    private void drawMenu(int y, int selection, int color)
    {
        if (uiState != 3 && uiState != 17)
        {
            if (uiState != 19)
            {
                drawText("\u00a9Brightplay 2004", -1, 298, 0xFEFE00, 0, 0);
            }
        }
        String[] menuItems = null;
        String controlInfo = "";

        switch (uiState)
        {
            case 2:
                // Hidden-item flags follow the same rules update uses for cursor moves.
                boolean noLoad = levelDone[0] == 0;

                boolean continueHidden = (levelDone[7] > 0 || levelDone[0] == 0);

                int menuHeight = 0;
                if (continueHidden && noLoad)
                {
                    menuHeight = 6 * boldFontHeight;
                }
                else if (!continueHidden && !noLoad)
                {
                    menuHeight = 8 * boldFontHeight;
                }
                else
                {
                    menuHeight = 7 * boldFontHeight;
                }
                clearPanel(40, 120 - (plainFontHeight >> 1), 160, menuHeight);

                selection = (selection + 7) % 7;
                for (int i = 0; i < 7; i++)
                {
                    // "Weiter" and "Level" are hidden when not available
                    if ((i == 0 && continueHidden) || (i == 2 && noLoad))
                    {
                        continue;
                    }
                    if (i == selection)
                    {
                        drawText(mainMenuItems[i], -1, y, 0xFFE45F, 0, 1);
                    }
                    else
                    {
                        drawText(mainMenuItems[i], -1, y, color, 0, 1);
                    }

                    // Hidden items take no space, so visible items stay evenly spaced.
                    y += boldFontHeight;
                }
                break;
            case 3:

                clearPanel(40, 120 - (plainFontHeight >> 1), 160, 5 * plainFontHeight);

                menuItems = pauseMenuItems;

                selection = (selection + 4) % 4;

                for (int i = 0; i < 4; i++)
                {
                    String item = menuItems[i];

                    if (i == selection)
                    {
                        drawText(item, -1, y, 0xFFE45F, 0, 1);
                    }
                    else
                    {
                        drawText(item, -1, y, color, 0, 1);
                    }

                    // Pause and option rows step by plainFontHeight although they are drawn in
                    // boldFont.
                    y += plainFontHeight;
                }
                break;
            case 17:
            case 16:

                clearPanel(40, 120 - (plainFontHeight >> 1), 160, 5 * plainFontHeight);

                menuItems = optionItems;

                selection = (selection + 4) % 4;
                for (int i = 0; i < 4; i++)
                {
                    String item = menuItems[i];

                    if (i == 0)
                    {
                        // Shows "An" or "Aus" for tipsFlag.
                        item = item + (tipsFlag != 0 ? "An" : "Aus");
                    }
                    else if (i == 1)
                    {
                        try
                        {
                            // soundLevel values outside 0 to 3 leave the label bare.
                            switch (soundLevel)
                            {
                                case 0:
                                    item = item + "Aus";
                                    break;
                                case 1:
                                    item = item + "Leise";
                                    break;
                                case 2:
                                    item = item + "Mittel";
                                    break;
                                case 3:
                                    item = item + "Laut";
                                    break;
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    if (i == selection)
                    {
                        drawText(item, -1, y, 0xFFE45F, 0, 1);
                    }
                    else
                    {
                        drawText(item, -1, y, color, 0, 1);
                    }

                    y += plainFontHeight;
                }
                break;
            case 19:
            case 18:
                clearPanel(40, 60 - (plainFontHeight >> 1), 160, 10 * plainFontHeight);

                selection = (selection + 2) % 2;

                // Builds "Type <name>" from platformId; values outside 0 to 4 show the name used
                // for 0.
                controlInfo = controlItems[0] + "<";
                switch (platformId)
                {
                    case 0:
                        controlInfo += "7650";
                        break;
                    case 1:
                        controlInfo += "3650";
                        break;
                    case 2:
                        controlInfo += "N-Gage";
                        break;
                    case 3:
                        controlInfo += "6600";
                        break;
                    case 4:
                        controlInfo += "3660";
                        break;
                    default:
                        controlInfo += "7650";
                        break;
                }

                controlInfo += ">";

                for (int i = 0; i < 2; i++)
                {
                    drawText(i == 0 ? controlInfo : controlItems[1], -1, y, i == selection ? 0xFFE45F : color, 0, 1);
                    y += plainFontHeight;
                }
                y += plainFontHeight;
                // Splits the help text at '^', one plainFont line per boldFontHeight; a trailing
                // '^' gives a final empty line.
                int textAt = 0;
                String help = controlHelp[platformId];
                while (true)
                {

                    int lineEnd = help.indexOf('^', textAt);
                    if (lineEnd == -1)
                        lineEnd = help.length();
                    String s = help.substring(textAt, lineEnd);
                    drawText(s, -1, y, color, 0, 0);

                    y += boldFontHeight;
                    textAt = lineEnd + 1;
                    // Returns from inside the loop once the text is used up, which also ends
                    // drawMenu.
                    if (textAt > help.length())
                        return;
                }
            default:
                break;
        }

    }

    /**
     * Lists the unbroken run of finished levels from level 0, one plainFont line each, highlighting
     * currentLevel; stops at the first unfinished level.
     */
    private void drawLevelList(int startY)
    {
        for (int i = 0; i < levelDone.length; i++)
        {

            if (levelDone[i] != 0)
            {
                if (i == currentLevel)
                    drawText("Level " + (i + 1), -1, startY + plainFontHeight * i, 0xFFE45F, 0, 0);
                else
                    drawText("Level " + (i + 1), -1, startY + plainFontHeight * i, 0xFEFEFE, 0, 0);
            }
            else
            {
                return;
            }
        }
    }

    /**
     * Labels the soft keys on the bottom row in boldFont: left at x 3, right ending 2 pixels from
     * the right edge; a null label is not drawn.
     */
    private static void drawSoftKeys(String leftLabel, String rightLabel)
    {
        if (leftLabel != null)
            drawText(leftLabel, 3, 320 - boldFontHeight, 0xFEFEFE, 0, 1);
        if (rightLabel != null)
            drawText(rightLabel, 240 - boldFont.stringWidth(rightLabel) - 2, 320 - boldFontHeight, 0xFEFEFE, 0, 1);
    }

    /**
     * Mode 0 draws the soft-key hint, mode 1 the play HUD icon and level clock, and mode 2 the
     * logo in slot 0 when present.
     */
    private static void drawHud(int mode)
    {
        switch (mode)
        {
            case 0:
                // draw the soft key hint
                if (storyIndex >= 0 && uiState == 0)
                    break;
                // The 14 by 8 clip at (224, 310) with the sheet drawn at (124, 286) shows the part
                // of miscImage starting at sheet point (100, 24).
                screenGraphics.setClip(224, 310, 14, 8);
                screenGraphics.clipRect(224, 310, 14, 8);

                screenGraphics.drawImage(miscImage, 124, 286, Graphics.LEFT | Graphics.TOP);
                break;
            case 1:
                // draw the HUD icon and the game timer
                screenGraphics.setClip(2, 4, 18, 22);
                screenGraphics.clipRect(2, 4, 18, 22);
                // Same technique: the 18 by 22 window at (2, 4) shows miscImage from sheet point
                // (110, 91).
                screenGraphics.drawImage(miscImage, -108, -87, Graphics.LEFT | Graphics.TOP);

                screenGraphics.setClip(190, 2, 50, clockImage.getHeight());
                screenGraphics.clipRect(190, 2, 50, clockImage.getHeight());
                screenGraphics.drawImage(clockImage, 240 - clockImage.getWidth() - 2, 5, Graphics.LEFT | Graphics.TOP);
                // time is the level clock. While elapsedTime holds a duration (paused or
                // on a story page), now - elapsedTime is epoch-sized, so anything above 1,000,000
                // ms shows the last value instead.
                long time = now - elapsedTime;
                if (time > 1000000L)
                    time = lastClock;
                lastClock = time;

                // Example: 125,000 ms gives 125 s, shown as "2:05".
                time /= 1000L;
                String text = ":";
                if (time % 60 < 10L)
                    text = text + "0";
                text = text + time % 60;
                text = "" + (time / 60) + text;
                // The text is right-aligned just left of the clock image and roughly centred on it
                // vertically.
                drawText(text, 240 - clockImage.getWidth() - boldFont.stringWidth(text) - 5, (clockImage.getHeight() - boldFont.getHeight()) / 2 + 4, 0xffffff, 0, 1);

                break;

            case 2:

                    if (uiImages[0] != null)
                    {
                        screenGraphics.setClip(0, 0, 240, 320);
                        screenGraphics.clipRect(0, 0, 240, 320);
                        screenGraphics.drawImage(uiImages[0],
                        240 / 2, 300, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                break;
            default:
                break;
        }
    }

    /**
     * Outlines a 208 by 5 bar under the loading text and fills progress / total of its width.
     */
    private void drawProgress(int progress, int total)
    {
        screenGraphics.setClip(16, 150 + plainFontHeight * 2, 208, 5);
        screenGraphics.clipRect(16, 150 + plainFontHeight * 2, 208, 5);
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawRect(16, 150 + plainFontHeight * 2, 208, 5);
        if (progress > 0)
            screenGraphics.fillRect(16, 150 + plainFontHeight * 2, progress * 208 / total, 5);
    }

    /**
     * Draws up to 12 lines of '^'-separated text from y 39, with a line pitch of plainFontHeight +
     * 1, scrolled by pageScroll lines. pageEnd is set once the last line is drawn. When the
     * page is full, a pending select or attack scrolls 12 lines and clears input, so paging
     * happens during paint.
     */
    void drawPage(String text, int left, int top, int color)
    {
        int lineStart = 0;
        int maxLines = 12;
        // Example: with pageScroll 12, the first line starts 12 pitches above 39, so lines
        // 0..11 are skipped and line 12 is drawn at the top.
        int y = 39 - pageScroll * (plainFontHeight + 1);
        pageEnd = false;

        for (;;)
        {
            // Stops once y reaches 12 line pitches below 39.
            if (y >= 39 + (plainFontHeight + 1) * maxLines)
                break;
            int lineEnd = text.indexOf('^', lineStart);
            if (lineEnd == -1)
                lineEnd = text.length();

            String line = text.substring(lineStart, lineEnd);
            // Lines scrolled above the top are not drawn but still counted.
            if (y >= 39)
            {
                // shadow first, then the text itself
                drawText(line, (240 - plainFont.stringWidth(line)) / 2 + 1, y + 1, 0x444444, -1, 0);

                drawText(line, -1, y, color, -1, 0);
            }
            y += plainFontHeight + 1;
            lineStart = lineEnd + 1;
            if (lineStart > text.length())
            {
                pageEnd = true;
                return;
            }
        }

        // page is full: the action keys scroll to the next page
        if (lastKey == 6 || lastKey == 4)
        {
            pageScroll += maxLines;
            if (platformSlow)
            {
                lockInput();
            }
            resetInput();
        }
    }

    /**
     * Rebuilds text with '~' turned into an inverted exclamation mark and doubled accent marks
     * merged into the letter before them; single marks stay. Example: "Mu**nchen" becomes
     * "München".
     */
    static String decodeAccents(String text)
    {
        String result = "";
        int i = 0;
        while (i < text.length())
        {
            char ch = text.charAt(i);
            // The character after '~' is dropped as well.
            if (ch == '~')
            {
                result = result + "\u00a1";
                i += 2;
            }
            else if (ch == '*' || ch == '\'' || ch == '`')
            {
                // a doubled accent mark changes the previous letter
                if (text.charAt(i + 1) == ch)
                {
                    // Text must not end in a mark or start with a doubled one, since the next
                    // character and the previous letter are read unchecked.
                    if (result.length() == 1)
                        result = "" + accentChar(result.charAt(0), ch);
                    else
                        result = result.substring(0, result.length() - 1) + accentChar(result.charAt(result.length() - 1), ch);
                    i += 2;
                }
                else
                {
                    result = result + ch;
                    i++;
                }
            }
            else
            {
                result = result + ch;
                i++;
            }
        }
        return result;
    }

    /**
     * '*' gives the diaeresis form, '\'' the acute and '`' the grave, for A, E, I, O and U in both
     * cases; any other letter or mark comes back unchanged.
     */
    static char accentChar(char c, char accent)
    {
        switch (c)
        {
            case 'A':
                if (accent == '*')
                    return '\u00c4';
                if (accent == '\'')
                    return '\u00c1';
                if (accent == '`')
                    return '\u00c0';
                break;
            case 'E':
                if (accent == '*')
                    return '\u00cb';
                if (accent == '\'')
                    return '\u00c9';
                if (accent == '`')
                    return '\u00c8';
                break;
            case 'I':
                if (accent == '*')
                    return '\u00cf';
                if (accent == '\'')
                    return '\u00cd';
                if (accent == '`')
                    return '\u00cc';
                break;
            case 'O':
                if (accent == '*')
                    return '\u00d6';
                if (accent == '\'')
                    return '\u00d3';
                if (accent == '`')
                    return '\u00d2';
                break;
            case 'U':
                if (accent == '*')
                    return '\u00dc';
                if (accent == '\'')
                    return '\u00da';
                if (accent == '`')
                    return '\u00d9';
                break;
            case 'a':
                if (accent == '*')
                    return '\u00e4';
                if (accent == '\'')
                    return '\u00e1';
                if (accent == '`')
                    return '\u00e0';
                break;
            case 'e':
                if (accent == '*')
                    return '\u00eb';
                if (accent == '\'')
                    return '\u00e9';
                if (accent == '`')
                    return '\u00e8';
                break;
            case 'i':
                if (accent == '*')
                    return '\u00ef';
                if (accent == '\'')
                    return '\u00ed';
                if (accent == '`')
                    return '\u00ec';
                break;
            case 'o':
                if (accent == '*')
                    return '\u00f6';
                if (accent == '\'')
                    return '\u00f3';
                if (accent == '`')
                    return '\u00f2';
                break;
            case 'u':
                if (accent == '*')
                    return '\u00fc';
                if (accent == '\'')
                    return '\u00fa';
                if (accent == '`')
                    return '\u00f9';
                break;
            default:
                return c;
        }
        return c;
    }

    /**
     * Counts '^'-separated lines until it reaches the first line of the requested page, draws it
     * and the next line just above the bottom edge with the page hint, and returns false; if the
     * text runs out first it returns true, which paint treats as the end of the story. Example:
     * "A^B^C" on page 1 draws only "C", and page 2 returns true.
     */
    static boolean drawStoryPage(String text, int startIndex)
    {
        int lineStart = 0;
        int pageNum = 0;
        for (;;)
        {
            int lineEnd = text.indexOf('^', lineStart);
            if (lineEnd == -1)
                lineEnd = text.length();

            // each page shows two lines
            if (pageNum == startIndex * 2)
            {
                drawText(text.substring(lineStart, lineEnd), -1, 320 - plainFontHeight * 2 - 1, 16777215, 0, 0);
                screenGraphics.setClip(224, 310, 14, 8);
                screenGraphics.clipRect(224, 310, 14, 8);
                screenGraphics.drawImage(miscImage, 124, 286, Graphics.LEFT | Graphics.TOP);
                // A second line is drawn only if text follows the first line's separator.
                if (lineEnd + 1 < text.length())
                {
                    int secondEnd = text.indexOf('^', lineEnd + 1);
                    if (secondEnd == -1)
                        secondEnd = text.length();
                    drawText(text.substring(lineEnd + 1, secondEnd), -1, 320 - plainFontHeight - 1, 16777215, 0, 0);
                }
                return false;
            }
            lineStart = lineEnd + 1;
            if (lineStart > text.length())
                break;
            pageNum++;
        }

        return true;
    }

    /**
     * A failed load leaves the slot unchanged and returns false.
     */
    static boolean loadUiImage(int slot, String path)
    {
        try
        {
            uiImages[slot] = Image.createImage(path);

            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Advances loadStep by one and runs that step: 1 creates the LevelManager, 3 loads strings, 4
     * level entries, 5 to 14 one image each, 15 to 22 call loadLevelData, 23 to 30 loadScripts,
     * and 31 returns to 0 and opens the press-a-key screen; step 2 does nothing.
     */
    void advanceLoading()
    {
        int step = ++loadStep;
        switch (step)
        {
            case 1:
                levelManager = new LevelManager();
                break;
            case 3:
                loadStrings();
                break;
            case 4:
                loadLevelEntries();
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                loadImageStep();
                break;
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                loadLevelData();
                break;
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                loadScripts();
                break;
            case 31:
                // Input is locked for 300 ms and cleared before the press-a-key screen appears.
                loadStep = 0;
                lockInput();
                resetInput();
                uiState = 15;
                break;
        }

    }

    /**
     * Reads the single 50-byte record: bytes 0..9 are SaveData.progress, 10..17 levelDone, 20
     * soundLevel, 21 tipsFlag, 22 platformId, and 30..45 levelScores as little-endian 16-bit
     * values. The store is created if missing. A missing record, or one of another length, resets
     * progress and levelDone but keeps the current settings. Exceptions are swallowed and leave
     * the in-memory values unchanged.
     */
    static synchronized void loadRecord()
    {
        try
        {
            // Creates the store if missing, so saveRecord, which opens without creating, finds it
            // later.
            RecordStore rs = RecordStore.openRecordStore("POP2RECORD", true);
            // getRecord returns the byte count, so only a 50-byte record 1 is read.
            if (rs.getNumRecords() > 0 && rs.getRecord(1, recordBuffer, 0) == 50)
            {
                for (int i = 0; i < 10; i++)
                {
                    SaveData.progress[i] = recordBuffer[i];
                }
                for (int i = 0; i < 8; i++)
                {
                    levelDone[i] = recordBuffer[i + 10];
                }
                soundLevel = recordBuffer[20];
                tipsFlag = recordBuffer[21];
                platformId = recordBuffer[22];
                for (int i = 0; i < 8; i++)
                {
                    // Example: bytes 0xC2 and 0x01 give 194 + 256 = 450.
                    levelScores[i] = (short) ((recordBuffer[i * 2 + 30] & 0xff) + (recordBuffer[i * 2 + 31] << 8));
                }
            }
            else
            {
                resetRecord();
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Clears progress and level completion in memory only. Settings and levelScores are kept, and
     * nothing is written until saveRecord runs.
     */
    static void resetRecord()
    {
        for (int i = 0; i < 10; i++)
        {
            SaveData.progress[i] = 0;
        }
        for (int i = 0; i < 8; i++)
        {
            levelDone[i] = 0;
        }
    }

    /**
     * Writes the layout loadRecord reads into record 1, adding the record when the store is empty;
     * on an error it prints the exception and closes the store.
     */
    static synchronized void saveRecord()
    {
        RecordStore rs = null;
        try
        {
            // Opens without creating; loadRecord in initGame creates the store first.
            rs = RecordStore.openRecordStore("POP2RECORD", false);
            for (int i = 0; i < 10; i++)
            {
                recordBuffer[i] = SaveData.progress[i];
            }
            for (int i = 0; i < 8; i++)
            {
                recordBuffer[i + 10] = levelDone[i];
            }
            recordBuffer[20] = soundLevel;
            recordBuffer[21] = tipsFlag;
            recordBuffer[22] = platformId;
            // Example: 450 is stored as 0xC2 then 0x01.
            for (int i = 0; i < 8; i++)
            {
                recordBuffer[i * 2 + 30] = (byte) levelScores[i];
                recordBuffer[i * 2 + 31] = (byte) (levelScores[i] >> 8);
            }

            if (rs.getNumRecords() > 0)
            {
                rs.setRecord(1, recordBuffer, 0, 50);

            }
            else
            {
                rs.addRecord(recordBuffer, 0, 50);
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            System.out.println("Save Record Exception: " + e);
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Exception closeFailed)
                {
                }
            }
        }
    }

    /**
     * Reads a big-endian unsigned 16-bit value: 0x01, 0x2C gives 300. Resource files use this
     * order, unlike the little-endian scores in the record.
     */
    final static int readShort(byte[] array, int offset)
    {
        int result = 0;
        result = (array[offset++] >= 0) ? array[offset - 1] : 256 + array[offset - 1];
        result = (result << 8) + ((array[offset] >= 0) ? array[offset] : 256 + array[offset]);
        return result;
    }

    /**
     * Big-endian 32-bit: 0x00, 0x00, 0x03, 0x2A gives 810.
     */
    final static int readInt(byte[] array, int offset)
    {
        int result = 0;
        for (int i = 0; i < 4; i++)
        {
            result = result << 8;
            result += (array[offset] >= 0) ? array[offset] : 256 + array[offset];
            offset++;
        }
        return result;

    }

    /**
     * Reads a big-endian 16-bit count. At end of stream read returns -1, stored as 0xFF, so the
     * result is 65535; -1 comes back only when an exception is thrown, such as for a null stream.
     */
    static int readCount(InputStream is)
    {
        try
        {
            for (int i = 0; i < 2; i++)
            {
                intBuffer[i] = (byte) is.read();
            }
            return GameCanvas.readShort(intBuffer, 0);
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Returns the next byte, or -1 at end of stream or on an exception.
     */
    static int readByte(InputStream is)
    {
        try
        {
            return is.read();
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Fills length bytes and returns length; bytes past the end of the stream become 0xFF.
     */
    static int readBytes(InputStream is, byte[] data, int offset, int length)
    {
        try
        {
            for (int i = 0; i < length; i++)
            {
                data[offset + i] = (byte) is.read();
            }
            return length;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    static int skipBytes(InputStream is, int length)
    {
        try
        {
            for (int i = 0; i < length; i++)
            {
                is.read();
            }
            return -1;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * s.bin holds a 16-bit count, count 4-byte entries that are skipped, then each string as a
     * 16-bit length and its bytes, decoded with the platform's default encoding. Each string must
     * fit the 256-byte buffer, and the array is allocated only on the first call.
     */
    int loadStrings()
    {
        try
        {
            int count, pos = 0;
            InputStream is = getClass().getResourceAsStream("/s.bin");
            count = GameCanvas.readCount(is);
            GameCanvas.skipBytes(is, count * 4);
            pos += 2 + count * 4;
            int i, size;
            byte[] buf = new byte[256];
            if (storyStrings == null)
            {
                storyStrings = new String[count];
            }
            for (i = 0; i < count; i++)
            {
                size = GameCanvas.readCount(is);
                GameCanvas.readBytes(is, buf, 0, size);
                storyStrings[i] = new String(buf, 0, size);
                pos += size;
            }
            is.close();
            is = null;

            buf = null;
            return pos;
        }
        catch (Exception e)
        {
            return 0;
        }

    }

    /**
     * p.bin holds a 16-bit count, a table of 4-byte cumulative end offsets, then per level a
     * 10-byte header of five 16-bit values followed by the tile bytes. Up to 8 levels fit the
     * arrays.
     */
    int loadLevelData()
    {
        try
        {
            int count, pos = 0;
            byte[] offsets = null;
            InputStream is = this.getClass().getResourceAsStream("/p.bin");
            count = GameCanvas.readCount(is);
            offsets = new byte[count * 4];
            GameCanvas.readBytes(is, offsets, 0, offsets.length);
            pos += offsets.length + 2;
            for (int i = 0; i < count; i++)
            {
                int offset, size;
                if (i > 0)
                    offset = GameCanvas.readInt(offsets, (i - 1) * 4);
                else
                    offset = 0;
                // Example: end offsets 810 and 1620 give level 1 a size of 810, of which the 800
                // bytes after the header are tiles, 400 cells such as 20 by 20.
                size = (GameCanvas.readInt(offsets, i * 4)) - offset;

                // The count, tile width and tile height are taken from every header, so the last
                // level's values remain.
                levelCount = GameCanvas.readCount(is);
                levelWidths[i] = GameCanvas.readCount(is); // width in tiles
                levelHeights[i] = GameCanvas.readCount(is); // height in tiles
                tileWidth = GameCanvas.readCount(is); // tile width
                tileHeight = GameCanvas.readCount(is); // tile height
                pos += 10;
                size -= 10;
                tileData[i] = new byte[size];
                pos += GameCanvas.readBytes(is, tileData[i], 0, size);

            }
            is.close();
            is = null;

            offsets = null;
            return pos;
        }
        catch (Exception e)
        {
            return 0;
        }

    }

    /**
     * c.bin uses the same offset table as p.bin; each level's script of size bytes goes to
     * LevelManager.readScript with currentLevel set to its id, which stays at the last id
     * afterwards.
     */
    int loadScripts()
    {
        try
        {
            int count = 0, size = 0;
            InputStream is = null;
            byte[] offsets = null;
            int offset, end = 0;
            is = this.getClass().getResourceAsStream("/c.bin");
            count = GameCanvas.readCount(is);
            offsets = new byte[count * 4];
            GameCanvas.readBytes(is, offsets, 0, offsets.length);
            end = 2 + count * 4;
            for (int id = 0; id < count; id++)
            {
                currentLevel = id;
                if (id > 0)
                    offset = GameCanvas.readInt(offsets, (id - 1) * 4);
                else
                    offset = 0;
                size = (GameCanvas.readInt(offsets, id * 4)) - offset;

                end += levelManager.readScript(is, size);

            }
            is.close();
            is = null;

            offsets = null;
            return end;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * a.bin holds a 16-bit count, then per entry a 16-bit size field followed by the body that
     * LevelEntry.load reads; LevelManager.entries is replaced by the new array.
     */
    int loadLevelEntries()
    {
        try
        {
            InputStream is = getClass().getResourceAsStream("/a.bin");
            LevelEntry entry;
            int end = 0, count, size;
            count = GameCanvas.readCount(is);
            end += 2;
            LevelManager.entries = new LevelEntry[count];
            for (int i = 0; i < count; i++)
            {
                size = GameCanvas.readCount(is); // entry size
                end += 2;
                entry = new LevelEntry();
                LevelManager.entries[i] = entry;
                end += entry.load(is);
            }
            is.close();
            is = null;
            return end;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Maps loadStep 5 to 14 onto cases 0 to 9; images already loaded are kept, and a failed load
     * is swallowed, leaving that image null.
     */
    static void loadImageStep()
    {
        try
        {
            switch (loadStep - 5)
            {
                case 0:
                    // With 16-pixel tiles: (240 + 32) & ~15 = 272 and (260 + 32) & ~15 = 288, room
                    // for 17 columns and 18 rows of tiles.
                    bufferWidth = (240 + tileWidth * 2) & ~(tileWidth - 1);
                    bufferHeight = (260 + tileHeight * 2) & ~(tileHeight - 1);
                    mapBuffer = Image.createImage(bufferWidth, bufferHeight);
                    mapBufferGraphics = mapBuffer.getGraphics();
                    break;
                case 1: // story.png
                    if (uiImages[0] == null)
                    {
                        loadUiImage(0, "/story.png");
                    }
                    break;
                case 2: // misc.png
                    if (miscImage == null)
                        miscImage = Image.createImage("/misc.png");
                    if (clockImage == null)
                        clockImage = Image.createImage("/clp.png");
                    break;
                case 3: // prince.png
                    if (princeImage == null)
                        princeImage = Image.createImage("/prince.png");
                    break;
                case 4: // sandman.png
                    if (sandmanImage == null)
                        sandmanImage = Image.createImage("/sandman.png");
                    break;
                case 5: // level1_tile.png
                    if (tileImages[0] == null)
                        tileImages[0] = Image.createImage("/level1_tile.png");
                    break;
                case 6: // level2_tile.png
                    if (tileImages[1] == null)
                    {
                        tileImages[1] = Image.createImage("/level2_tile.png");
                    }
                    break;
                case 7: // level3_tile.png
                    if (tileImages[2] == null)
                        tileImages[2] = Image.createImage("/level3_tile.png");
                    break;
                case 8:
                    if (fireImage == null)
                        fireImage = Image.createImage("/fire.png");
                    break;
                case 9:
                    if (waterImage == null)
                        waterImage = Image.createImage("/water.png");
                    break;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Loads /<index>.s into players[index]. A file starting with 'M', as MIDI files do, gets a
     * MIDI player, and anything else a WAV player. After peeking at the first byte the resource
     * is opened again for the player, since resource streams cannot rewind; an IOException leaves
     * the slot null.
     */
    static void loadSound(int index)
    {
        try
        {
            InputStream is = cMIDlet.canvas.getClass().getResourceAsStream("/" + index + ".s");

            if (is != null)
            {
                int firstByte = is.read();
                is.close();
                is = cMIDlet.canvas.getClass().getResourceAsStream("/" + index + ".s");
                if (firstByte == 'M')
                {
                    // MIDI
                    players[index] = Manager.createPlayer(is, "audio/midi");
                }
                else
                {
                    // WAV
                    players[index] = Manager.createPlayer(is, "audio/x-wav");
                }
                players[index].addPlayerListener(cMIDlet.canvas);
            }
        }
        catch (IOException ioe)
        {
        }
        catch (MediaException me)
        {
        }
        catch (OutOfMemoryError oom)
        {
            oom.printStackTrace();
        }
        currentSound = -1;
    }

    /**
     * The event string is compared with the interface constants by reference.
     */
    public synchronized void playerUpdate(Player p, String event, Object eventData)
    {
        if (event == PlayerListener.STARTED)
            soundStarted = true;
        else if (event == PlayerListener.END_OF_MEDIA)
            soundStarted = false;
    }

    /**
     * When soundLevel is 0 every call returns at once. Index -1 stops the current sound, and
     * indices outside -1..18 are ignored, as are sounds that failed to load. Asking for the
     * current sound stops and starts it again; switching stops and deallocates the previous sound
     * first.
     */
    public static void playSound(int index, boolean ignored)
    {
        if (soundLevel == 0)
        {
            return;
        }
        if (index < -1 || index >= 19 || index >= 0 && players[index] == null)
        {
            return;
        }
        if (index == -1)
        {
            stopSound();
            return;
        }
        // Asking for the current sound restarts it: stop if started, then start again with the
        // volume reapplied.
        if (currentSound == index)
        {
            if (players[currentSound].getState() == Player.STARTED)
            {
                try
                {
                    players[currentSound].stop();
                }
                catch (Exception e)
                {
                }
            }
            try
            {
                players[currentSound].start();
                setVolume(players[currentSound]);
                System.out.println("playSound " + currentSound + " " + soundLevel);
            }
            catch (Exception e)
            {
            }
            return;
        }
        // Switching stops and deallocates the previous sound, then realizes the new one if it is
        // still unrealized.
        if (currentSound >= 0 && currentSound < 19)
        {
            stopSound();

            if (players[index].getState() == Player.UNREALIZED)
            {
                try
                {
                    players[index].realize();
                }
                catch (Exception e)
                {
                }
            }
        }
        try
        {
            players[index].prefetch();
        }
        catch (Exception e)
        {
        }
        // currentSound changes before start, so a failed start still leaves this index current.
        currentSound = index;
        try
        {
            players[index].start();
            setVolume(players[currentSound]);
            System.out.println("playSound " + currentSound + " " + soundLevel);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stops a started sound and deallocates a prefetched one; nothing happens when no sound is
     * current.
     */
    public static void stopSound()
    {
        if (currentSound >= 0 && currentSound < 19)
        {
            if (players[currentSound].getState() == Player.STARTED)
            {
                try
                {
                    players[currentSound].stop();
                }
                catch (Exception e)
                {
                }
            }
            if (players[currentSound].getState() == Player.PREFETCHED)
            {
                players[currentSound].deallocate();
            }

            currentSound = -1;
        }
    }

    /**
     * Sets the player's VolumeControl, when it has one, to soundLevel times 27 or 31. Example:
     * soundLevel 3 gives 81 when soundPlatform is 0 or 12, otherwise 93.
     */
    static void setVolume(Player p)
    {
        try
        {

            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            int volume;
            if (soundPlatform == 0 || soundPlatform == 12)
                volume = soundLevel * 27;
            else
                volume = soundLevel * 31;

            if (vc != null)
                vc.setLevel(volume);
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

    /**
     * Brings mapBuffer up to date for the view at (viewX, viewY) in level pixels and copies the
     * 240 by 260 window to the screen at y 30.
     */
    void updateView(int viewX, int viewY)
    {
        Graphics g = mapBufferGraphics;
        // With 16-pixel tiles the range spans 17 columns (tx0 to tx0 + 16) and 18 rows (ty0 to ty0
        // + 17), exactly the buffer, so a newly drawn edge overwrites the one scrolled out.
        int tx0 = viewX / tileWidth;
        int tx1 = tx0 + 240 / tileWidth + 1;
        int ty0 = viewY / tileHeight;
        int ty1 = ty0 + 260 / tileHeight + 1;

        if (mapDirty)
        {
            mapDirty = false;
            drawTiles(g, tx0, ty0, tx1, ty1);
            mapTileX0 = tx0;
            mapTileY0 = ty0;
            mapTileX1 = tx1;
            mapTileY1 = ty1;
        }
        // redraw only the tile columns and rows that scrolled into view
        if (mapTileX0 != tx0)
        {
            int x0, x1;
            // Example: tx0 going from 3 to 4 redraws column 20 only, at buffer x 20 * 16 % 272 =
            // 48, where column 3 was.
            if (mapTileX0 < tx0)
            {
                x0 = mapTileX1 + 1;
                x1 = tx1;
            }
            else
            {
                x0 = tx0;
                x1 = mapTileX0 - 1;
            }
            drawTiles(g, x0, ty0, x1, ty1);
            mapTileX0 = tx0;
            mapTileX1 = tx1;
        }
        if (mapTileY0 != ty0)
        {
            int y0, y1;
            if (mapTileY0 < ty0)
            {
                y0 = mapTileY1 + 1;
                y1 = ty1;
            }
            else
            {
                y0 = ty0;
                y1 = mapTileY0 - 1;
            }
            drawTiles(g, tx0, y0, tx1, y1);
            mapTileY0 = ty0;
            mapTileY1 = ty1;
        }
        // the buffer wraps around, so the view may need up to four blits
        int srcX, srcY, srcX1, srcY1;
        // Example: viewX 100 gives srcX 100 and srcX1 340 % 272 = 68, so the view splits into 172
        // pixels from buffer x 100 at screen x 0 and 68 pixels from buffer x 0 at screen x 172.
        srcX = viewX % bufferWidth;
        srcY = viewY % bufferHeight;
        srcX1 = (viewX + 240) % bufferWidth;
        srcY1 = (viewY + 260) % bufferHeight;
        if (srcX1 > srcX)
        {
            if (srcY1 > srcY)
            {
                blitMap(srcX, srcY, 240, 260, 0, 30);
            }
            else
            {
                blitMap(srcX, srcY, 240, 260 - srcY1, 0, 30);
                blitMap(srcX, 0, 240, srcY1, 0, 260 + 30 - srcY1);
            }
        }
        else
        {
            if (srcY1 > srcY)
            {
                blitMap(srcX, srcY, 240 - srcX1, 260, 0, 30);
                blitMap(0, srcY, srcX1, 260, 240 - srcX1, 30);
            }
            else
            {
                blitMap(srcX, srcY, 240 - srcX1, 260 - srcY1, 0, 30);
                blitMap(srcX, 0, 240 - srcX1, srcY1, 0, 260 + 30 - srcY1);
                blitMap(0, srcY, srcX1, 260 - srcY1, 240 - srcX1, 30);
                blitMap(0, 0, srcX1, srcY1, 240 - srcX1, 260 + 30 - srcY1);
            }
        }
    }

    /**
     * Draws tiles tx0..tx1 by ty0..ty1 of currentLevel into the buffer at positions wrapped by the
     * buffer size, one clipped cell at a time, using tileSet and tilesPerRow from level start.
     */
    void drawTiles(Graphics g, int tx0, int ty0, int tx1, int ty1)
    {
        int levelId = currentLevel;
        int bufY = ty0 * tileHeight % bufferHeight;
        for (int ty = ty0; ty <= ty1; ty++)
        {
            int bufX = tx0 * tileWidth % bufferWidth;
            for (int tx = tx0; tx <= tx1; tx++)
            {
                int offset = tileOffset(tx, ty);
                g.setClip(bufX, bufY, tileWidth, tileHeight);
                g.clipRect(bufX, bufY, tileWidth, tileHeight);
                byte attr;
                // Cells outside the map or with attribute -1 are filled black.
                if (offset < 0 || (attr = tileData[levelId][offset]) == -1)
                {
                    g.setColor(0);
                    g.fillRect(bufX, bufY, tileWidth, tileHeight);
                }
                else
                {
                    // Example: attribute 0x41 and index byte 0x05 give 5 + 256 = 261; with 10
                    // tiles per row the source is at (16, 416), and bit 0x40 alone selects a
                    // mirror.
                    int tileIndex = (tileData[levelId][offset + 1] & 0xFF) + ((attr & 1) << 8);
                    int tileY = tileIndex / tilesPerRow * tileHeight;
                    int tileX = (tileIndex % tilesPerRow) * tileWidth;
                    if ((attr & 0xC0) == 0)
                    {
                        g.drawImage(tileImages[tileSet], bufX - tileX, bufY - tileY, Graphics.LEFT | Graphics.TOP);
                    }
                    else
                    {
                        // flipped tiles are copied to a small buffer and drawn transformed
                        tileBufferGraphics.drawImage(tileImages[tileSet], -tileX, -tileY, Graphics.LEFT | Graphics.TOP);
                        int transform = 0;
                        // 0x40 alone mirrors, 0x80 alone mirrors and turns 180 degrees (a vertical
                        // flip), and both together turn 180 degrees.
                        if ((attr & 0x40) != 0)
                        {
                            if ((attr & 0x80) != 0)
                                transform |= Sprite.TRANS_ROT180;
                            else
                                transform |= Sprite.TRANS_MIRROR;
                        }
                        else if ((attr & 0x80) != 0)
                            transform |= Sprite.TRANS_MIRROR_ROT180;

                        g.drawRegion(tileBuffer, 0, 0, tileBuffer.getWidth(),

                        tileBuffer.getHeight(), transform, bufX, bufY, Graphics.LEFT | Graphics.TOP);
                    }
                }
                // Buffer x wraps the same way as the blit offsets in updateView.
                bufX += tileWidth;
                if (bufX >= bufferWidth)
                    bufX -= bufferWidth;
            }
            bufY += tileHeight;
            if (bufY >= bufferHeight)
                bufY -= bufferHeight;
        }
    }

    /**
     * Index of a cell's attribute byte in tileData, with the index byte after it; -1 outside the
     * map. Example: width 20, cell (3, 2) gives (2 * 20 + 3) * 2 = 86.
     */
    int tileOffset(int tx, int ty)
    {
        int levelId = currentLevel;
        if (tx < 0 || tx >= levelWidths[levelId] || ty < 0 || ty >= levelHeights[levelId])
            return -1;
        return (ty * levelWidths[levelId] + tx) * 2;
    }

    /**
     * Returns the cell type from attribute bits 1 to 5, with raw 2 read as 1 and raw 1 as 3; cells
     * outside the map give 3. Example: attribute 0x04 has raw type 2 and returns 1.
     */
    static byte tileType(int tx, int ty)
    {
        int levelId = currentLevel;
        if (tx < 0 || tx >= levelWidths[levelId] || ty < 0 || ty >= levelHeights[levelId])
            return 3;
        byte type = (byte) ((tileData[levelId][(ty * levelWidths[levelId] + tx) * 2] & 0x3E) >> 1);
        switch (type)
        {
            case 2:
                return 1;
            case 1:
                return 3;
            default:
                return type;
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer shifted so buffer point (srcX,
     * srcY) lands on (screenX, screenY); only the clipped window shows.
     */
    void blitMap(int srcX, int srcY, int w, int h, int screenX, int screenY)
    {
        screenGraphics.setClip(screenX, screenY, w, h);
        screenGraphics.clipRect(screenX, screenY, w, h);
        screenGraphics.drawImage(mapBuffer, screenX - srcX, screenY - srcY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Clears every key slot, the pending queue, lastKey and stateTicks, so no earlier press acts
     * on the next screen.
     */
    static void resetInput()
    {
        stateTicks = 0;
        lastKey = -1;
        for (int i = 0; i < 8; i++)
        {
            keyHeld[i] = 0;
            keyPending[i] = 0;
        }

    }

    /**
     * keyPressed drops presses for the next 300 ms; used after menu moves and state changes.
     */
    void lockInput()
    {
        inputLockStart = System.currentTimeMillis();

        inputLocked = true;
    }

    /**
     * Pauses when the canvas is hidden, but only while playing.
     */
    protected void hideNotify()
    {
        pauseGame();

    }

    protected void showNotify()
    {

    }

    /**
     * Translates a device key code into a logical slot of keyHeld: 0 jump/up, 1 down, 2 left, 3
     * right, 4 attack, 5 left soft key, 6 right soft key or select. Negative codes are the pad and
     * soft keys labelled in the cases. platformId picks one of three layouts.
     */
    protected void keyPressed(int key)
    {
        if (inputBlocked)
            return;
        // Once more than 300 ms have passed, the lock lifts and this press is handled.
        if (inputLocked)
        {
            if (System.currentTimeMillis() - inputLockStart > 300)
            {
                inputLocked = false;
                inputLockStart = 0;
            }
            else
            {
                return;
            }
        }
        int newKeyVal = -1;

        // Runs before the key is mapped, so every accepted press decays cheatDelta, including the
        // cheat keys themselves.
        if (cheatEnabled)
        {
            if (cheatDelta > 0)
                cheatDelta--;
            else if (cheatDelta < 0)
                cheatDelta++;
        }

        switch (platformId)
        {
            case 0:
            case 3 :
            case 4 :
                switch (key)
                {
                    case -1 :
                    case KEY_NUM2 :
                        newKeyVal = 0; // jump
                        break;

                    case -2 :
                    case KEY_NUM8 :
                        newKeyVal = 1; // down
                        break;

                    case -3 :
                    case KEY_NUM4 :
                        newKeyVal = 2; // left
                        break;

                    case -4 :
                    case KEY_NUM6 :
                        newKeyVal = 3; // right
                        break;

                    case -5 :
                    case KEY_NUM5 :
                        lastKey = -1;
                        // Select and key 5 map to select (6) on screens and to attack (4) in play.
                        newKeyVal = uiState != 0 ? 6 : 4;
                        break;

                    case -6 :
                        newKeyVal = 5; // left softkey
                        break;

                    case -7 :
                        newKeyVal = 6; // right softkey
                        break;

                    case KEY_POUND :
                        if (keyCheatsEnabled)
                        {
                            cheatCycleB = (cheatCycleB + 1) % 3;
                        }
                        break;

                    case KEY_STAR :
                        if (keyCheatsEnabled)
                        {
                            cheatCycleA = (cheatCycleA + 1) % 3;
                        }
                        break;

                    case KEY_NUM0 :
                        if (keyCheatsEnabled)
                        {
                            cheatCycleC = (cheatCycleC + 1) % 5;
                        }
                        break;

                    case KEY_NUM1 :
                        if (cheatEnabled && cheatDelta < 5)
                        {
                            cheatDelta = 5;
                        }
                        // Runs on every key 1 press in these layouts, whether or not cheatEnabled
                        // is set.
                        LevelManager.saveData.markLevel(currentLevel);
                        break;

                    case KEY_NUM3 :
                        if (cheatEnabled && cheatDelta > -5)
                        {
                            cheatDelta -= 2;
                        }
                        // Example with cheatEnabled from 0: four presses of 3 go 0 to -2, then -1
                        // to -3, -2 to -4 and -3 to -5 (decay, then subtract), and the fourth ends
                        // the level as won during play.
                        if (cheatEnabled && cheatDelta == -5 && uiState == 0)
                        {
                            endLevel(true);
                            cheatDelta = 0;
                        }
                        break;

                    // Checked after the decay step: 9 moves 1 to 3 and 6 to 7, and 7 moves 2 to 4
                    // and 7 to 8.
                    case KEY_NUM7 :
                        if (cheatEnabled && cheatDelta == 2)
                        {
                            cheatDelta = 4;
                        }
                        else if (cheatEnabled && cheatDelta == 7)
                        {
                            cheatDelta = 8;
                        }
                        break;

                    case KEY_NUM9 :
                        if (cheatEnabled && cheatDelta == 1)
                        {
                            cheatDelta = 3;
                        }
                        else if (cheatEnabled && cheatDelta == 6)
                        {
                            cheatDelta = 7;
                        }
                        break;

                }
                break;

            // Layout 1: every digit and select act as attack or select, and star, pound or up
            // jump.
            case 1:
                switch (key)
                {
                    case -5 :
                    case KEY_NUM0 :
                    case KEY_NUM1 :
                    case KEY_NUM2 :
                    case KEY_NUM3 :
                    case KEY_NUM4 :
                    case KEY_NUM5 :
                    case KEY_NUM6 :
                    case KEY_NUM7 :
                    case KEY_NUM8 :
                    case KEY_NUM9 :
                        lastKey = -1;
                        newKeyVal = uiState != 0 ? 6 : 4;
                        break;

                    case -1 :
                    case KEY_POUND :
                    case KEY_STAR :
                        newKeyVal = 0; // jump
                        break;

                    case -2 :
                        newKeyVal = 1;
                        break;

                    case -3 :
                        newKeyVal = 2;
                        break;

                    case -4 :
                        newKeyVal = 3;
                        break;

                    case -6 :
                        newKeyVal = 5;
                        break;

                    case -7 :
                        newKeyVal = 6;
                        break;

                    default :
                        newKeyVal = -1;
                        break;
                }
                break;

            // Layout 2: digits other than 5 and select act as attack or select; 5 jumps in play
            // and selects on screens.
            case 2:
                switch (key)
                {
                    case -5 :
                    case KEY_NUM0 :
                    case KEY_NUM1 :
                    case KEY_NUM2 :
                    case KEY_NUM3 :
                    case KEY_NUM4 :
                    case KEY_NUM6 :
                    case KEY_NUM7 :
                    case KEY_NUM8 :
                    case KEY_NUM9 :
                        lastKey = -1;
                        newKeyVal = uiState != 0 ? 6 : 4;
                        break;

                    case -1 :
                        newKeyVal = 0;
                        break;

                    case -2 :
                        newKeyVal = 1;
                        break;

                    case -3 :
                        newKeyVal = 2;
                        break;

                    case -4 :
                        newKeyVal = 3;
                        break;

                    case KEY_NUM5 :
                        newKeyVal = uiState != 0 ? 6 : 0;
                        break;

                    case -6 :
                        newKeyVal = 5;
                        break;

                    case -7 :
                        newKeyVal = 6;
                        break;

                    default :
                        newKeyVal = -1;
                        break;
                }
                break;

        }

        if (newKeyVal > -1)
        {
            // a quick second press of left or right in game is a double tap
            if (uiState == 0 && lastKey == newKeyVal && (lastKey == 2 || lastKey == 3) && stateTicks <= 4)
            {
                // A second left or right press in play within 4 frames of the first marks a double
                // tap (3) without resetting lastKey or stateTicks; at 80 ms frames that is about
                // 320 ms.
                keyHeld[newKeyVal] = 3;
            }
            else
            {
                lastKey = (byte) newKeyVal;

                stateTicks = 0;
                // The release of the previous press has not been aged yet, so the new press waits
                // in keyPending.
                if (keyHeld[newKeyVal] == -1)
                {
                    keyPending[newKeyVal] = 1;
                }
                else
                {
                    keyHeld[newKeyVal] = 1;
                    keyPending[newKeyVal] = 0;
                }
            }
        }
    }

    /**
     * Mirrors keyPressed's mapping for releases, with more digits releasing attack in layouts 0, 3
     * and 4; off-play action key releases are ignored, and slot 6 is cleared by updateKeys every
     * frame in any case.
     */
    protected void keyReleased(int key)
    {
        if (inputBlocked)
            return;
        int newKeyVal = -1;
        switch (platformId)
        {
            case 0:
            case 3 :
            case 4 :
                switch (key)
                {
                    case -1 :
                    case KEY_NUM2 :
                        newKeyVal = 0; // jump
                        break;

                    case -2 :
                    case KEY_NUM8 :
                        newKeyVal = 1; // down
                        break;

                    case -3 :
                    case KEY_NUM4 :
                        newKeyVal = 2; // left
                        break;

                    case -4 :
                    case KEY_NUM6 :
                        newKeyVal = 3; // right
                        break;

                    case KEY_NUM5 :
                    case KEY_NUM0 :
                    case KEY_NUM1 :
                        newKeyVal = uiState == 0 ? 4 : -1;
                        break;

                    case -5 :
                    case KEY_NUM3 :
                    case KEY_NUM7 :
                    case KEY_NUM9 :
                        newKeyVal = uiState == 0 ? 4 : -1;
                        break;

                    default :
                        newKeyVal = -1;
                        break;
                }
                break;

            case 1:
                switch (key)
                {
                    case -1 :
                    case KEY_POUND :
                    case KEY_STAR :
                        newKeyVal = 0; // jump
                        break;

                    case -2 :
                        newKeyVal = 1;
                        break;

                    case -3 :
                        newKeyVal = 2;
                        break;

                    case -4 :
                        newKeyVal = 3;
                        break;

                    case KEY_NUM0 :
                    case KEY_NUM1 :
                    case KEY_NUM2 :
                    case KEY_NUM3 :
                    case KEY_NUM4 :
                    case KEY_NUM5 :
                    case KEY_NUM6 :
                    case KEY_NUM7 :
                    case KEY_NUM8 :
                    case KEY_NUM9 :
                        newKeyVal = uiState == 0 ? 4 : -1;
                        break;

                    case -5 :
                        newKeyVal = uiState == 0 ? 4 : -1;
                        break;

                    default :
                        newKeyVal = -1;
                        break;
                }
                break;

            case 2:
                switch (key)
                {
                    case -1 :
                        newKeyVal = 0; // jump
                        break;

                    case -2 :
                        newKeyVal = 1; // down
                        break;

                    case -3 :
                        newKeyVal = 2; // left
                        break;

                    case -4 :
                        newKeyVal = 3; // right
                        break;

                    case KEY_NUM0 :
                    case KEY_NUM1 :
                    case KEY_NUM2 :
                    case KEY_NUM3 :
                    case KEY_NUM4 :
                    case KEY_NUM6 :
                    case KEY_NUM7 :
                    case KEY_NUM8 :
                    case KEY_NUM9 :
                        newKeyVal = uiState == 0 ? 4 : -1;
                        break;

                    case -5 :
                        newKeyVal = uiState == 0 ? 4 : -1;
                        break;

                    case KEY_NUM5 :
                        newKeyVal = uiState == 0 ? 0 : -1;
                        break;

                    default :
                        newKeyVal = -1;
                        break;
                }
                break;

        }
        if (newKeyVal > -1)
        {
            // If the press has not been aged yet (still 1), the release waits in keyPending so
            // update sees one frame of 1 first.
            if (keyHeld[newKeyVal] == 1)
            {
                keyPending[newKeyVal] = -1;
            }
            else
            {
                keyHeld[newKeyVal] = -1;
                keyPending[newKeyVal] = 0;

            }
        }

    }

    /**
     * Restores the snapshot if still pending, saves the record, drops images and the level
     * manager, stops and closes every player, then sets running to 0 so run's loop ends and the
     * MIDlet is destroyed.
     */
    void shutdown()
    {
        if (savePending)
        {
            System.arraycopy(savedProgress, 0, SaveData.progress, 0, 10);
            savePending = false;
        }

        saveRecord();

        for (int i = 0; i < 3; i++)
        {
            uiImages[i] = null;
        }
        levelManager = null;
        for (int i = 0; i < 19; i++)
        {
            stopSound();
        }
        for (int i = 0; i < soundCount; ++i)
        {
            if (players[i] != null)
            {

                try
                {
                    players[i].close();
                }
                catch (Exception e)
                {

                }
                players[i] = null;
            }
        }
        System.gc();

        running = 0;
    }

}
