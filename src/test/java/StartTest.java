import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The start, run by the game's own thread, and the sounds that initGame loads.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest
{
    @BeforeAll
    static void startGame() throws Exception
    {
        Emulator.start(false);
    }

    @Test
    @Order(2)
    void introLegalTextAndLoadingLeadToTheMenuOnAnyKey()
    {
        assertTrue(Emulator.statesSeen.contains(6), "intro animation");
        assertEquals(38, GameCanvas.introFrame);
        assertTrue(Emulator.statesSeen.contains(13) && Emulator.legalScroll > 0, "legal text paged by itself");
        assertTrue(Emulator.statesSeen.contains(14), "loading");
        assertEquals(22, GameCanvas.storyStrings.length);
        for (int level = 0; level < 8; level++)
        {
            assertEquals(10 + 40 * 24 * 2, GameCanvas.tileData[level].length + 10);
            assertNotNull(GameCanvas.levelManager.scripts[level]);
        }
        assertEquals(40, LevelManager.entries.length);
        assertNotNull(GameCanvas.waterImage, "the last image loaded");

        Emulator.waitUnlocked();
        cMIDlet.canvas.keyPressed(Emulator.KEY_5);
        Emulator.waitFor(() -> GameCanvas.uiState == 2, 5000);
        assertEquals(80L, GameCanvas.frameDelay);
    }

    /**
     * run() sleeps off the rest of each 80 ms frame, also after a frame that took no measurable
     * time, as frames here mostly do.
     */
    @Test
    @Order(3)
    void framesComeEveryEightyMilliseconds()
    {
        int ticks = GameCanvas.stateTicks;
        Emulator.sleep(1000);
        int frames = (byte) (GameCanvas.stateTicks - ticks);
        assertTrue(frames > 0 && frames <= 14, frames + " frames in a second");
    }

    /**
     * Runs first: the host closes a WAV player once it has played to its end.
     */
    @Test
    @Order(1)
    void allSoundsLoadAsMidiOrWavAndPlay()
    {
        for (int i = 0; i < 19; i++)
        {
            assertNotNull(GameCanvas.players[i], "player " + i);
            String type = i == 7 || i == 13 ? "audio/midi" : "audio/x-wav";
            assertEquals(type, GameCanvas.players[i].getContentType(), "player " + i);
        }
        // the host's players report no state, so a listener waits for each one to play to its end
        final Set<Player> played = ConcurrentHashMap.newKeySet();
        for (int i = 0; i < 19; i++)
        {
            GameCanvas.players[i].addPlayerListener((player, event, data) ->
            {
                if (PlayerListener.END_OF_MEDIA.equals(event))
                    played.add(player);
            });
            GameCanvas.playSound(i, false);
            assertEquals(i, GameCanvas.currentSound);
            Player player = GameCanvas.players[i];
            Emulator.waitFor(() -> played.contains(player), 5000);
        }
    }
}
