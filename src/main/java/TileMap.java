/*
 * Loads a stage map into static arrays that getCell and hasSolidCell read for collisions, and
 * keeps a camera clamped to the map. paint draws the tiles visible through a 240x283 view, then
 * merges actors and spells so the nearer ones are drawn over the farther ones. A short shake moves
 * the view sideways while shakeTimer counts down. The minimap draws every cell at 4 pixels with
 * blinking markers and hero, around an offset that computeMinimapOffset centers on the hero.
 * loadLevel must run before collisions or drawing, and unload empties the map again.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The stage's map and camera. A map file /mN.dat holds its width and height in cells, then a
// tile byte per cell (a 16x16 piece of the tile image /50.p), then a collision byte per cell:
// 0 free, 1 solid, 2..5 the half cells that ActorBase.probeDistance reads.
public final class TileMap
{
    public static int cameraX;
    public static int cameraY;
    public static int shakeTimer;
    private static int columns;
    private static int rows;
    private static byte[] tiles;
    private static byte[] cells;
    private static final int[] cellColors = { 0x2E5E2A, 0xB8A888, 0x8A7A60, 0x8A7A60, 0x8A7A60, 0x8A7A60 };
    private Image tileImage;
    private byte[] markers;
    private int markerMode;
    public int worldWidth;
    public int worldHeight;
    public int minimapOffsetX;
    public int minimapOffsetY;

    public void loadLevel(int map)
    {
        try
        {
            // Map 3, for example, is read from /m3.dat.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer("/m").append(map).append(".dat").toString()));
            columns = in.readUnsignedByte();
            rows = in.readUnsignedByte();
            tiles = new byte[columns * rows];
            cells = new byte[columns * rows];
            in.readFully(tiles);
            in.readFully(cells);
            in.close();
        }
        catch (Exception e)
        {
            // After a failed read the map is 0x0, so getCell reports every cell as solid and no
            // tile is drawn.
            columns = 0;
            rows = 0;
        }
        // Sizes in minimap pixels, at 4 pixels per cell.
        worldWidth = columns * 4;
        worldHeight = rows * 4;
        shakeTimer = 0;
    }

    public static int getCell(int column, int row)
    {
        if (column < 0 || row < 0 || column >= columns || row >= rows)
        {
            // Cells outside the map count as solid.
            return 1;
        }
        return cells[row * columns + column];
    }

    public static boolean hasSolidCell(int x1, int y1, int x2, int y2)
    {
        // Pixels become cells by division: x 20..40 covers columns 1..2. Division truncates toward
        // zero, so x -5 also maps to column 0.
        for (int row = y1 / 16; row <= y2 / 16; row++)
        {
            for (int column = x1 / 16; column <= x2 / 16; column++)
            {
                if (getCell(column, row) == 1)
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static int targetX(int x)
    {
        // Centers the view on x, clamped to the map. With 30 columns (480 px), x 100 gives 0 and x
        // 400 gives 280, clamped to 240.
        return GameUtil.clamp(x - 120, 0, Math.max(0, columns * 16 - 240));
    }

    private static int targetY(int y)
    {
        // The view is 283 pixels high, so 141 is about half of it.
        return GameUtil.clamp(y - 141, 0, Math.max(0, rows * 16 - 283));
    }

    public static boolean isCameraAt(int x, int y)
    {
        return cameraX == targetX(x) && cameraY == targetY(y);
    }

    public static void followTarget(int x, int y)
    {
        cameraX = targetX(x);
        cameraY = targetY(y);
    }

    // Glides a quarter of the way toward the focus each frame
    public static void easeCamera(int x, int y)
    {
        int dx = targetX(x) - cameraX;
        int dy = targetY(y) - cameraY;
        // Moves a quarter of the remaining distance, or the whole of it once a quarter rounds to
        // 0: 10 pixels away moves 2, 3 pixels away moves 3.
        cameraX += dx / 4 != 0 ? dx / 4 : dx;
        cameraY += dy / 4 != 0 ? dy / 4 : dy;
    }

    public void centerOn(int x, int y)
    {
        followTarget(x, y);
    }

    public void update()
    {
        if (shakeTimer > 0)
        {
            shakeTimer--;
        }
    }

    public void loadTileImage()
    {
        tileImage = SpriteAtlas.loadImage(5, 0);
    }

    public void unload()
    {
        tileImage = null;
        tiles = null;
        cells = null;
        markers = null;
        columns = 0;
        rows = 0;
    }

    public void paint(Graphics g)
    {
        // Shaking moves the view 2 pixels right on odd timer values and 2 pixels left on even
        // ones.
        int viewX = cameraX + (shakeTimer > 0 ? (shakeTimer % 2) * 4 - 2 : 0);
        int viewY = cameraY;
        g.setClip(0, 0, 240, 283);
        g.setColor(0);
        g.fillRect(0, 0, 240, 283);
        for (int row = viewY / 16; row <= (viewY + 282) / 16 && row < rows; row++)
        {
            for (int column = viewX / 16; column <= (viewX + 239) / 16 && column < columns; column++)
            {
                // The tile byte selects a 16-pixel column of the tile strip: tile 5 is read from x
                // 80.
                SpriteAtlas.drawClipped(g, tileImage, tiles[row * columns + column] * 16, 0, 16, 16, 0, column * 16 - viewX, row * 16 - viewY);
            }
        }
        // the active actors are sorted by y, the spell pool by depth: draw both back to front
        int spell = 0;
        int spellCount = Spell.pool == null ? 0 : Spell.pool.length;
        for (int i = 0; i <= GameEngine.objectCount; i++)
        {
            // The extra final pass, at depth Integer.MAX_VALUE, draws any spells still left. A
            // spell at the same depth as an actor is drawn first, beneath it.
            int depth = i < GameEngine.objectCount ? GameEngine.objects[i].getPosY() : Integer.MAX_VALUE;
            while (spell < spellCount && Spell.pool[spell].getDepth() <= depth)
            {
                g.setClip(0, 0, 240, 283);
                Spell.pool[spell++].draw(g, viewX, viewY);
            }
            if (i < GameEngine.objectCount)
            {
                g.setClip(0, 0, 240, 283);
                GameEngine.objects[i].paint(g, viewX, viewY);
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    public void loadMarkers(int mode)
    {
        if (GameEngine.slotData != null)
        {
            // The markers share GameEngine's slot data and keep their previous value when that
            // data is null. markerMode selects the marker pair that blinks.
            markers = GameEngine.slotData;
        }
        markerMode = mode;
    }

    public void computeMinimapOffset()
    {
        // Puts the hero at the middle of the 150x154 window (75, 77), clamped from -25 to the
        // world size minus 125 or 129. A hero at x 400 gives 100 - 75 = 25.
        minimapOffsetX = GameUtil.clamp(GameEngine.hero.posX / 4 - 75, -25, Math.max(-25, worldWidth - 125));
        minimapOffsetY = GameUtil.clamp(GameEngine.hero.posY / 4 - 77, -25, Math.max(-25, worldHeight - 129));
    }

    public void resetView()
    {
        computeMinimapOffset();
    }

    // The whole map at 4 pixels a cell, with the markers and the hero
    public void paintMinimap(Graphics g, boolean focused)
    {
        g.setClip(0, 0, 240, 320);
        ScreenRenderer.drawFrame(g, 42, 88, 156, 162, focused ? 0x3C2956 : 0x261838);
        g.setClip(45, 91, 150, 154);
        int left = 45 - minimapOffsetX;
        int top = 91 - minimapOffsetY;
        for (int row = 0; row < rows; row++)
        {
            for (int column = 0; column < columns; column++)
            {
                // Colors are indexed by the collision value 0..5.
                g.setColor(cellColors[cells[row * columns + column]]);
                g.fillRect(left + column * 4, top + row * 4, 4, 4);
            }
        }
        for (int i = 0; markers != null && i + 1 < markers.length; i += 2)
        {
            // The selected marker flashes white for 4 of every 8 frames; the others stay red.
            g.setColor(i / 2 == markerMode && Clock.ticks % 8 < 4 ? 0xFFFFFF : 0xFF3030);
            g.fillRect(left + markers[i] * 4 - 1, top + markers[i + 1] * 4 - 1, 6, 6);
        }
        // The hero's dot shows for 4 of every 6 frames.
        if (Clock.ticks % 6 < 4)
        {
            g.setColor(0xFFFF00);
            g.fillRect(left + GameEngine.hero.posX / 4 - 2, top + GameEngine.hero.posY / 4 - 2, 5, 5);
        }
        g.setClip(0, 0, 240, 320);
    }
}
