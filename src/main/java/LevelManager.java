import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Play of one level: places the prince and the objects of GameCanvas.currentLevel from entries,
 * moves them one frame per update and draws them into the map window. GameCanvas.tileType reads
 * 3 for a wall (and outside the map), 1 for a ledge, and anything else is open.
 */
public class LevelManager
{
    static LevelEntry[] entries;
    static int viewX;
    static int viewY;
    static SaveData saveData = new SaveData();

    /**
     * Object heights in pixels by LevelEntry kind; every object, the prince too, is 16 wide.
     */
    static final int[] kindHeights = { 32, 32, 32, 16, 16 };
    static final int objectWidth = 16;

    /**
     * Each level's script from /c.bin: a 16-bit trigger count, then for each trigger its tile x,
     * tile y and the index of the text it shows, all 16-bit.
     */
    byte[][] scripts = new byte[8][];
    boolean[] triggerShown;

    /**
     * The prince's top-left in level pixels, vertical speed, facing (1 right, -1 left).
     */
    int princeX;
    int princeY;
    int speedY;
    int facing;
    boolean onGround;

    /**
     * The level's objects with their top-left, walking direction and strikes taken; gone once
     * taken or beaten.
     */
    LevelEntry[] objects;
    int[] objectX;
    int[] objectY;
    int[] objectDir;
    int[] objectHits;
    boolean[] objectGone;

    /**
     * Keeps the block as the script of GameCanvas.currentLevel and returns the bytes read.
     */
    int readScript(InputStream is, int size)
    {
        scripts[GameCanvas.currentLevel] = new byte[size];
        return GameCanvas.readBytes(is, scripts[GameCanvas.currentLevel], 0, size);
    }

    void reset()
    {
        objects = new LevelEntry[0];
        triggerShown = new boolean[0];
        speedY = 0;
        facing = 1;
        onGround = false;
    }

    void init()
    {
        int level = GameCanvas.currentLevel;
        int count = 0;
        for (int i = 0; i < entries.length; i++)
        {
            if (entries[i].level == level && entries[i].kind != LevelEntry.PRINCE)
                count++;
        }
        objects = new LevelEntry[count];
        objectX = new int[count];
        objectY = new int[count];
        objectDir = new int[count];
        objectHits = new int[count];
        objectGone = new boolean[count];
        count = 0;
        for (int i = 0; i < entries.length; i++)
        {
            LevelEntry entry = entries[i];
            if (entry.level != level)
                continue;
            // an object stands on the bottom of its tile
            int x = entry.tileX * GameCanvas.tileWidth;
            int y = (entry.tileY + 1) * GameCanvas.tileHeight - kindHeights[entry.kind];
            if (entry.kind == LevelEntry.PRINCE)
            {
                princeX = x;
                princeY = y;
            }
            else
            {
                objects[count] = entry;
                objectX[count] = x;
                objectY[count] = y;
                objectDir[count] = 1;
                count++;
            }
        }
        triggerShown = new boolean[GameCanvas.readShort(scripts[level], 0)];
        followPrince();
    }

    /**
     * One frame: keys, walls and ledges, gravity, guards, the other objects, text triggers and
     * the view.
     */
    void update()
    {
        byte[] keys = GameCanvas.keyHeld;
        int dx = 0;
        // 3 is a double tap of left or right: the prince runs
        if (keys[2] > 0)
        {
            facing = -1;
            dx = keys[2] == 3 ? -8 : -4;
        }
        else if (keys[3] > 0)
        {
            facing = 1;
            dx = keys[3] == 3 ? 8 : 4;
        }
        princeX = moveX(princeX, princeY, 32, dx);

        if (onGround && keys[0] == 1)
        {
            speedY = -14;
        }
        else if (onGround && keys[1] == 1 && !solidRow(tileOf(princeY + 32, GameCanvas.tileHeight), false))
        {
            // one pixel down puts the feet below the ledge's top, so the fall passes it
            princeY++;
        }
        moveY();
        speedY = Math.min(speedY + 2, 12);
        if (princeY >= GameCanvas.levelHeights[GameCanvas.currentLevel] * GameCanvas.tileHeight)
        {
            cMIDlet.canvas.endLevel(false);
            return;
        }

        if (keys[4] == 1)
        {
            strike();
        }
        for (int i = 0; i < objects.length; i++)
        {
            if (objectGone[i])
                continue;
            switch (objects[i].kind)
            {
                case LevelEntry.GUARD:
                    int x = objectX[i] + objectDir[i] * 2;
                    objectX[i] = moveX(objectX[i], objectY[i], 32, objectDir[i] * 2);
                    if (objectX[i] != x)
                        objectDir[i] = -objectDir[i];
                    if (touches(i))
                    {
                        // the prince is pushed back and the guard turns away from him
                        GameCanvas.hitCount++;
                        int away = princeX < objectX[i] ? -1 : 1;
                        princeX = moveX(princeX, princeY, 32, away * 16);
                        objectDir[i] = -away;
                    }
                    break;

                case LevelEntry.FIRE:
                    if (touches(i))
                    {
                        cMIDlet.canvas.endLevel(false);
                        return;
                    }
                    break;

                case LevelEntry.POTION:
                    if (touches(i))
                    {
                        objectGone[i] = true;
                        saveData.setValue(objects[i].parameter, 1);
                    }
                    break;

                case LevelEntry.EXIT:
                    if (touches(i))
                    {
                        cMIDlet.canvas.endLevel(true);
                        return;
                    }
                    break;
            }
        }
        // "Tipps" on: a trigger's text shows once per run, when the prince's feet enter its tile
        if (GameCanvas.tipsFlag != 0)
        {
            byte[] script = scripts[GameCanvas.currentLevel];
            int tx = tileOf(princeX + objectWidth / 2, GameCanvas.tileWidth);
            int ty = tileOf(princeY + 31, GameCanvas.tileHeight);
            for (int t = 0; t < triggerShown.length; t++)
            {
                int at = 2 + t * 6;
                if (!triggerShown[t] && GameCanvas.readShort(script, at) == tx && GameCanvas.readShort(script, at + 2) == ty)
                {
                    triggerShown[t] = true;
                    GameCanvas.storyIndex = GameCanvas.readShort(script, at + 4);
                    GameCanvas.storyPage = 0;
                    GameCanvas.pageWaitUntil = GameCanvas.now + 500;
                }
            }
        }
        followPrince();
    }

    /**
     * Rising, walls stop the head and ledges are passed; falling, a wall or a ledge under the
     * feet lands him. Rows below the map hold nothing, so a pit leads out of it.
     */
    void moveY()
    {
        int height = GameCanvas.tileHeight;
        onGround = false;
        if (speedY < 0)
        {
            for (int row = tileOf(princeY - 1, height); row >= tileOf(princeY + speedY, height); row--)
            {
                if (solidRow(row, false))
                {
                    princeY = (row + 1) * height;
                    speedY = 0;
                    return;
                }
            }
        }
        else
        {
            int feet = princeY + 32;
            for (int row = tileOf(feet + height - 1, height); row <= tileOf(feet + speedY, height); row++)
            {
                if (row < GameCanvas.levelHeights[GameCanvas.currentLevel] && solidRow(row, true))
                {
                    princeY = row * height - 32;
                    speedY = 0;
                    onGround = true;
                    return;
                }
            }
        }
        princeY += speedY;
    }

    /**
     * True when the tile row holds a wall (or, with ledges, a ledge) in the prince's columns.
     */
    boolean solidRow(int row, boolean ledges)
    {
        int width = GameCanvas.tileWidth;
        for (int column = tileOf(princeX, width); column <= tileOf(princeX + objectWidth - 1, width); column++)
        {
            int type = GameCanvas.tileType(column, row);
            if (type == 3 || (ledges && type == 1))
                return true;
        }
        return false;
    }

    /**
     * Moves something 16 wide and height tall at (x, y) by dx and returns its new x; a wall in
     * the way stops it against the wall.
     */
    static int moveX(int x, int y, int height, int dx)
    {
        int width = GameCanvas.tileWidth;
        int top = tileOf(y, GameCanvas.tileHeight);
        int bottom = tileOf(y + height - 1, GameCanvas.tileHeight);
        if (dx > 0)
        {
            for (int column = tileOf(x + objectWidth - 1, width) + 1; column <= tileOf(x + objectWidth - 1 + dx, width); column++)
            {
                if (wallInRows(column, top, bottom))
                    return column * width - objectWidth;
            }
        }
        else if (dx < 0)
        {
            for (int column = tileOf(x - 1, width); column >= tileOf(x + dx, width); column--)
            {
                if (wallInRows(column, top, bottom))
                    return (column + 1) * width;
            }
        }
        return x + dx;
    }

    static boolean wallInRows(int column, int top, int bottom)
    {
        for (int row = top; row <= bottom; row++)
        {
            if (GameCanvas.tileType(column, row) == 3)
                return true;
        }
        return false;
    }

    /**
     * The tile holding a pixel, rounding down for pixels left of or above the map.
     */
    static int tileOf(int pixel, int size)
    {
        return pixel >= 0 ? pixel / size : (pixel + 1) / size - 1;
    }

    boolean touches(int i)
    {
        return princeX < objectX[i] + objectWidth && objectX[i] < princeX + objectWidth
                && princeY < objectY[i] + kindHeights[objects[i].kind] && objectY[i] < princeY + 32;
    }

    /**
     * Strikes the first guard that the prince faces within 16 pixels; the second strike removes
     * it.
     */
    void strike()
    {
        for (int i = 0; i < objects.length; i++)
        {
            if (objectGone[i] || objects[i].kind != LevelEntry.GUARD || princeY >= objectY[i] + 32 || objectY[i] >= princeY + 32)
                continue;
            int gap = facing > 0 ? objectX[i] - (princeX + objectWidth) : princeX - (objectX[i] + objectWidth);
            if (gap >= -objectWidth && gap <= 16)
            {
                objectHits[i]++;
                objectGone[i] = objectHits[i] >= 2;
                return;
            }
        }
    }

    /**
     * Centres the 240x260 map window on the prince, kept inside the map.
     */
    void followPrince()
    {
        int level = GameCanvas.currentLevel;
        viewX = Math.max(0, Math.min(princeX + objectWidth / 2 - 120, GameCanvas.levelWidths[level] * GameCanvas.tileWidth - 240));
        viewY = Math.max(0, Math.min(princeY + 16 - 130, GameCanvas.levelHeights[level] * GameCanvas.tileHeight - 260));
    }

    /**
     * Draws the objects and the prince into the map window, screen y 30..289. The exit, which
     * has no image, is a white frame.
     */
    void draw()
    {
        Graphics g = GameCanvas.screenGraphics;
        g.setClip(0, 30, 240, 260);
        for (int i = 0; i < objects.length; i++)
        {
            if (objectGone[i])
                continue;
            int x = objectX[i] - viewX;
            int y = objectY[i] - viewY + 30;
            Image image = null;
            switch (objects[i].kind)
            {
                case LevelEntry.GUARD:
                    image = GameCanvas.sandmanImage;
                    break;
                case LevelEntry.FIRE:
                    image = GameCanvas.fireImage;
                    break;
                case LevelEntry.POTION:
                    image = GameCanvas.waterImage;
                    break;
            }
            if (image != null)
            {
                g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                g.setColor(0xFFFFFF);
                g.drawRect(x, y, objectWidth - 1, kindHeights[LevelEntry.EXIT] - 1);
            }
        }
        g.drawImage(GameCanvas.princeImage, princeX - viewX, princeY - viewY + 30, Graphics.LEFT | Graphics.TOP);
    }
}
