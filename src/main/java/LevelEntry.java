import java.io.InputStream;

/**
 * One object placed in a level, read from /a.bin: level, kind, tile x, tile y and one parameter
 * (a potion's progress flag). The object stands on the bottom of its tile.
 */
public class LevelEntry
{
    static final int PRINCE = 0;
    static final int EXIT = 1;
    static final int GUARD = 2;
    static final int FIRE = 3;
    static final int POTION = 4;

    int level;
    int kind;
    int tileX;
    int tileY;
    int parameter;

    /**
     * Reads the body: level and kind as bytes, tile x, tile y and the parameter as big-endian
     * 16-bit values. Returns the 8 bytes read.
     */
    int load(InputStream is)
    {
        level = GameCanvas.readByte(is);
        kind = GameCanvas.readByte(is);
        tileX = GameCanvas.readCount(is);
        tileY = GameCanvas.readCount(is);
        parameter = GameCanvas.readCount(is);
        return 8;
    }
}
