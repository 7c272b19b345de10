/**
 * The player's progress flags, bytes 0..9 of the saved record.
 */
public class SaveData
{
    static byte[] progress = new byte[10];
    static boolean storyFlag;

    void setValue(int index, int value)
    {
        progress[index] = (byte) value;
    }

    /**
     * A replayed level starts from the progress the player had when first reaching it, which is
     * that level's row of GameCanvas.levelStartProgress.
     */
    void restoreLevel(int level)
    {
        System.arraycopy(GameCanvas.levelStartProgress[level], 0, progress, 0, 10);
    }

    void markLevel(int level)
    {
        GameCanvas.levelDone[level] = 1;
    }
}
