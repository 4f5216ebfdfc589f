/*
 * Draws every screen of a fixed 240x320 MIDP display as static helpers over shared state.
 * loadResources fills resources from /st.dat, and text screens pick entries by fixed index.
 * loadHelpText or loadAboutText wrap one entry into lines and set dirty. drawTextList and
 * drawPagedList then paint the full page once and clear dirty. Frame, header, box, scrollbar and
 * corner helpers cut pieces from the sprite sheet, so loadSpriteSheet must run before them.
 * loadImages must run before drawTabs.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenRenderer
{
    /**
     * Passed as the color table to BitmapFont text calls, which decide how the entries are used.
     */
    public static final int[] gradientTopColors = {
        16773420, 16773420, 16773420, 16770860, 16767020, 16763180,
        16759596, 16757292, 16757292, 16757292, 16757292, 16757292
    };
    public static final int[] gradientBottomColors = {
        14090227, 14090227, 14090227, 12386294, 10158078, 7600127,
        4845311, 2090735, 56830, 51174, 51174, 51174
    };
    /**
     * Each five-entry table gives one color per row of the five-row bars: row i of a bar uses
     * entry i.
     */
    public static final int[] emptyBarColors = {
        4671045, 7566194, 5394768, 4473666, 4671045
    };
    public static final int[] dangerBarColors = {
        14383616, 14876517, 16627200, 13801216, 14383616
    };
    public static final int[] midBarColors = {
        56073, 6684620, 64818, 6926604, 4557335
    };
    public static final int[] lowBarColors = {
        19419, 5303255, 1536394, 829617, 1536394
    };
    public static final int[] highBarColors = {
        14364928, 16771173, 12386376, 16605184, 10551331
    };

    /**
     * Filled by loadResources, and read by fixed index throughout.
     */
    public static byte[][] resources;
    /**
     * The two list screens repaint their page only while this is true and then clear it, so a new
     * scroll or page index shows only after it is set again.
     */
    public static boolean dirty;

    /**
     * Shared by loadImages, loadBackground and every screen that draws it; releaseImages drops it
     * but keeps spriteSheet.
     */
    private static Image background;
    private static Image[] tabIcons;
    private static Image spriteSheet;

    public static byte[][] lines;
    /**
     * For help text this is the number of wrapped lines; for about text it is the page count
     * passed to GameUtil.ceilDiv with 19 lines per page.
     */
    public static int lineCount;

    /**
     * Loads lazily, so repeated calls reuse the images. Atlas group 4 holds the background at
     * index 1 and the six tab icons at indices 2 to 7.
     */
    public static void loadImages()
    {
        if (tabIcons == null)
        {
            tabIcons = new Image[6];
            for (int i = 0; i < 6; i++)
            {
                tabIcons[i] = SpriteAtlas.loadImage(4, i + 2);
            }
        }
        if (background == null)
        {
            background = SpriteAtlas.loadImage(4, 1);
        }
    }

    public static void releaseImages()
    {
        background = null;
        tabIcons = null;
    }

    /**
     * Icons sit in diagonal slots, each spacing px right and 13 px down from the last. With
     * 40-px-wide icons, spacing = (240 - 40 - 8) / 8 + 1 = 25. Icons before the selected one use
     * slot i, and icons after it use slot i + 2. The selected icon takes slot selected + 1, with
     * an empty slot on each side, and is drawn last so it overlaps its neighbours. Anchor 20 is
     * TOP|LEFT.
     */
    public static void drawTabs(Graphics g, int selected)
    {
        g.drawImage(background, 0, 0, 20);
        int spacing = (240 - tabIcons[0].getWidth() - 8) / 8 + 1;
        for (int i = 0; i < selected; i++)
        {
            g.drawImage(tabIcons[i],
                        4 + spacing * i,
                        210 + 13 * i,
                        20);
        }
        for (int i = 5; i > selected; i--)
        {
            g.drawImage(tabIcons[i],
                        4 + spacing * (i + 2),
                        210 + 13 * (i + 2),
                        20);
        }
        // This rounded rectangle, offset 3 px right and 2 px down, is painted before the selected
        // icon so it lies beneath it.
        g.setColor(0x222222);
        g.fillRoundRect(4 + spacing * (selected + 1) + 3,
                        210 + 13 * (selected + 1) + 2,
                        tabIcons[0].getWidth() - 4,
                        tabIcons[0].getHeight(),
                        8, 8);
        g.drawImage(tabIcons[selected],
                    4 + spacing * (selected + 1),
                    210 + 13 * (selected + 1),
                    20);
    }

    /**
     * The file is a short entry count, then for each entry a short n followed by 2n bytes. Any
     * exception is caught and ignored, so entries not yet read remain null.
     */
    public static void loadResources()
    {
        DataInputStream dis = new DataInputStream("/st.dat".getClass().getResourceAsStream("/st.dat"));
        try
        {
            resources = new byte[dis.readShort()][];
            for (int i = 0; i < resources.length; i++)
            {
                resources[i] = new byte[dis.readShort() * 2];
                dis.readFully(resources[i]);
            }
            dis.close();
            System.gc();
        }
        catch (Exception e) {}
    }

    /**
     * Reloads unconditionally, unlike loadImages.
     */
    public static void loadBackground()
    {
        background = SpriteAtlas.loadImage(4, 1);
    }

    /**
     * The clip is reset first because drawHeader leaves a narrowed clip. After tick 20 the text
     * blinks, visible while ticks % 16 < 8: tick 21 gives 5 (shown) and tick 29 gives 13 (hidden).
     */
    public static void drawHintScreen(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        g.drawImage(background, 0, 0, 20);
        g.setColor(0xFF0000);
        if (Clock.ticks > 20 && (Clock.ticks % 16) < 8)
        {
            BitmapFont.drawTextWithColor(g, resources[3], 120, 298, null, 2);
        }
    }

    public static void drawSoundOptions(Graphics g)
    {
        drawDialog(g, 0, 0, 240, 320, 0x584F7A);
        drawHeader(g, 76, 7, 87);
        // drawHeader left the clip on the header strip, so the full screen is restored before
        // drawing the box and text.
        g.setClip(0, 0, 240, 320);
        drawBox(g, 11, 33, 218, 268);
        g.setClip(0, 0, 240, 320);
        BitmapFont.drawTextLine(g, resources[80], 96, 11, gradientTopColors);
        BitmapFont.drawTextWithColor(g, resources[9], 120, 160, gradientBottomColors, 1);
        // The label text sits at x 132, and Clock.soundOn chooses resource 10 or 11.
        if (Clock.soundOn)
        {
            BitmapFont.drawTextLine(g, resources[10], 132, 160, gradientBottomColors);
        }
        else
        {
            BitmapFont.drawTextLine(g, resources[11], 132, 160, gradientBottomColors);
        }
    }

    public static void loadHelpText()
    {
        dirty = true;
        // Wrapped at width 192. drawTextList scrolls line by line, so lineCount is the raw line
        // total.
        lines = BitmapFont.wrapLines(resources[2], 192);
        lineCount = lines.length;
    }

    public static void loadAboutText()
    {
        dirty = true;
        // Wrapped at width 204 for the paged screen.
        lines = BitmapFont.wrapLines(resources[1], 204);
        lineCount = GameUtil.ceilDiv(lines.length, 19);
    }

    public static void fillScreen(Graphics g, int color)
    {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    public static void clearLines()
    {
        lines = null;
    }

    public static void drawSplash(Graphics g)
    {
        fillScreen(g, 0);
        BitmapFont.drawTextWithColor(g, resources[15], 120, 160, gradientTopColors, 2);
        BitmapFont.drawTextLine(g, resources[12], 4, 304, gradientTopColors);
        BitmapFont.drawTextLine(g, resources[13], 225, 304, gradientTopColors);
    }

    public static void drawTextList(Graphics g, int scrollIndex)
    {
        if (dirty)
        {
            drawDialog(g, 0, 0, 240, 320, 0x584F7A);
            drawHeader(g, 76, 7, 87);
            g.setClip(0, 0, 240, 320);
            drawBox(g, 13, 33, 207, 268);
            g.setClip(0, 0, 240, 320);
            BitmapFont.drawTextWithColor(g, resources[57], 120, 11, gradientTopColors, 2);
            g.setColor(0xFFFFFF);
            int end = scrollIndex + 19;
            end = Math.min(lines.length, end);
            for (int i = scrollIndex; i < end; i++)
            {
                BitmapFont.drawTextOffsetByTag(g, lines[i], 18, 36 + (i - scrollIndex) * 14, null);
            }
            // The scrollbar gets lineCount - 18 positions: 30 lines give 12 positions, indices 0
            // to 11.
            drawScrollbar(g, 227, 33, 269, scrollIndex, lineCount - 19 + 1);
            dirty = false;
        }
    }

    /**
     * Page p shows lines p*19 to p*19+18. The footer and body repaint only while dirty, but the
     * two arrow texts animate on every call.
     */
    public static void drawPagedList(Graphics g, int pageIndex)
    {
        if (dirty)
        {
            drawDialog(g, 0, 0, 240, 320, 0x584F7A);
            drawHeader(g, 76, 7, 87);
            g.setClip(0, 0, 240, 320);
            drawBox(g, 11, 33, 218, 268);
            g.setClip(0, 0, 240, 320);
            BitmapFont.drawTextWithColor(g, resources[81], 120, 11, gradientTopColors, 2);
            g.setColor(0xFFFFFF);
            int end = pageIndex * 19 + 19;
            end = Math.min(lines.length, end);
            for (int i = pageIndex * 19; i < end; i++)
            {
                BitmapFont.drawTextOffsetByTag(g, lines[i], 18, 36 + (i - pageIndex * 19) * 14, null);
            }
            // The footer joins the 1-based page number, the first 6 bytes of resources[6] and
            // lineCount. Page 0 of 3 reads "1", then the slice, then "3".
            byte[] countBytes = BitmapFont.encodeNumber(lineCount);
            byte[] prefix = BitmapFont.encodeNumber(pageIndex + 1);
            prefix = BitmapFont.appendSlice(prefix, resources[6], 0, 6);
            prefix = BitmapFont.appendSlice(prefix, countBytes, 0, countBytes.length);
            BitmapFont.drawTextWithColor(g, prefix, 120, 304, gradientTopColors, 2);
            dirty = false;
        }
        // Erases the previous arrow frames, then redraws them moved outward by ticks % 8, which is
        // 0 to 7 px.
        g.setColor(0x584F7A);
        g.fillRect(89, 305, 13, 12);
        g.fillRect(138, 305, 13, 12);
        BitmapFont.drawTextLine(g, resources[7], 96 - (Clock.ticks % 8), 305, gradientTopColors);
        BitmapFont.drawTextLine(g, resources[8], 138 + (Clock.ticks % 8), 305, gradientTopColors);
    }

    // Loads the images once without keeping them
    public static void preloadImages()
    {
        SpriteAtlas.loadImage(4, 0);
        SpriteAtlas.loadImage(4, 20);
    }

    public static void drawLoading(Graphics g)
    {
        fillScreen(g, 0);
        g.setColor(0xFFFFFF);
        // Anchor 33 is BOTTOM|HCENTER, so the text's bottom edge rests at y 316, centred on x 120.
        g.drawString("Loading...", 120, 316, 33);
    }

    public static void drawStartScreen(Graphics g)
    {
        fillScreen(g, 0);
        g.setColor(0xFFFFFF);
        BitmapFont.drawTextLine(g, resources[16], 102, 306, null);
    }

    /**
     * A 100x50 image lands at ((240-100)/2, (320-50)/2) = (70, 135).
     */
    public static void drawCenteredImage(Graphics g, Image img, int bgColor)
    {
        fillScreen(g, bgColor);
        g.drawImage(img,
                    (240 - img.getWidth()) / 2,
                    (320 - img.getHeight()) / 2,
                    20);
    }

    /**
     * Required before any helper that calls SpriteAtlas.drawClipped with spriteSheet.
     */
    public static void loadSpriteSheet()
    {
        spriteSheet = SpriteAtlas.loadImage(2, 0);
    }

    /**
     * drawRect covers w+1 by h+1 pixels, so the outer outline spans x..x+w. The fill covers
     * x+3..x+w-3, just inside the innermost outline at x+w-2.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int bgColor)
    {
        g.setColor(0x38284D);
        g.drawRect(x, y, w, h);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(0xC7783D);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(bgColor);
        g.fillRect(x + 3, y + 3, w - 5, h - 5);
    }

    /**
     * The outline spans x..x+w, and the fill covers x+1..x+w-1 inside it.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int bgColor)
    {
        g.setColor(0xC7783D);
        g.drawRect(x, y, w, h);
        g.setColor(bgColor);
        g.fillRect(x + 1, y + 1, w - 1, h - 1);
    }

    /**
     * Decrementing w and h makes the footprint exactly w by h, since drawRect spans one extra
     * pixel: 240x320 covers columns 0..239. With 15 passed as the piece size, the 14-px inset puts
     * the right and bottom pieces flush with the last column and row.
     */
    public static void drawDialog(Graphics g, int x, int y, int w, int h, int bgColor)
    {
        h--;
        w--;
        drawFrame(g, x, y, w, h, bgColor);
        SpriteAtlas.drawClipped(g, spriteSheet, 16, 19, 15, 15, 0, x, y);
        SpriteAtlas.drawClipped(g, spriteSheet, 16, 19, 15, 15, 1, x + w - 14, y);
        SpriteAtlas.drawClipped(g, spriteSheet, 16, 19, 15, 15, 2, x, y + h - 14);
        SpriteAtlas.drawClipped(g, spriteSheet, 16, 19, 15, 15, 3, x + w - 14, y + h - 14);
    }

    /**
     * The top line starts at x+15 and the left line at y+11, leaving the top-left corner for the
     * 15x11 sprite piece.
     */
    public static void drawTitleBar(Graphics g, int x, int y, int w, int h, int bgColor)
    {
        g.setColor(0x6F60A4);
        g.drawLine(x + 15, y, x + w - 1, y);
        g.drawLine(x, y + 11, x, y + h - 1);
        g.setColor(bgColor);
        g.fillRect(x + 1, y + 1, w - 1, h - 1);
        SpriteAtlas.drawClipped(g, spriteSheet, 1, 38, 15, 11, 0, x, y);
    }

    /**
     * Six one-pixel vertical stripes run between the two 11-px end caps. The thumb's y is
     * y+1+index*(h-8)/(total-1), multiplied before the integer division. Index 0 gives y+1, the
     * last index gives y+h-7, and h 269, total 12, index 5 gives y+1+1305/11 = y+119. The end
     * positions use a different sprite than the middle ones.
     */
    public static void drawScrollbar(Graphics g, int x, int y, int h, int index, int total)
    {
        g.setColor(0x431646);
        g.drawLine(x, y + 11, x, y + h - 11);
        g.setColor(0xA66545);
        g.drawLine(x + 1, y + 11, x + 1, y + h - 11);
        g.drawLine(x + 4, y + 11, x + 4, y + h - 11);
        g.setColor(0x4D2021);
        g.drawLine(x + 2, y + 11, x + 2, y + h - 11);
        g.setColor(0x221636);
        g.drawLine(x + 3, y + 11, x + 3, y + h - 11);
        g.setColor(0x35183A);
        g.drawLine(x + 5, y + 11, x + 5, y + h - 11);
        SpriteAtlas.drawClipped(g, spriteSheet, 25, 34, 6, 11, 2, x, y);
        SpriteAtlas.drawClipped(g, spriteSheet, 25, 34, 6, 11, 0, x, y + h - 11);
        // With one or no positions there is no thumb, and total-1 is never used as a divisor.
        if (total > 1)
        {
            if (index == 0 || index == total - 1)
            {
                SpriteAtlas.drawClipped(g, spriteSheet, 16, 42, 4, 6, 0, x + 1, y + 1 + index * (h - 8) / (total - 1));
            }
            else
            {
                SpriteAtlas.drawClipped(g, spriteSheet, 16, 35, 4, 6, 0, x + 1, y + 1 + index * (h - 8) / (total - 1));
            }
        }
    }

    /**
     * Three lines give 3*17-6 = 45 px of text, a 65-px box and boxY = (320-65)/2 = 127. The
     * 156-wide frame at x 42 spans 42..198, centred on 120 like the text.
     */
    public static void drawTextBlock(Graphics g, int color)
    {
        int textHeight = lines.length * 17 - 6;
        int boxHeight = 20 + textHeight;
        int boxY = (320 - boxHeight) / 2;
        g.setClip(0, 0, 240, 320);
        drawFrame(g, 42, boxY, 156, boxHeight, 0x3C2956);
        g.setColor(color);
        for (int i = 0; i < lines.length; i++)
        {
            BitmapFont.drawTextWithColor(g, lines[i], 120, boxY + 10 + i * 17, null, 2);
        }
    }

    /**
     * Fills w+1 by h+1 to match the extent of drawRect, then places 3x3 corner pieces inset by 2.
     */
    public static void drawBox(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(0x3C2956);
        g.fillRect(x, y, w + 1, h + 1);
        SpriteAtlas.drawClipped(g, spriteSheet, 28, 45, 3, 3, 0, x, y);
        SpriteAtlas.drawClipped(g, spriteSheet, 28, 45, 3, 3, 1, x + w - 2, y);
        SpriteAtlas.drawClipped(g, spriteSheet, 28, 45, 3, 3, 2, x, y + h - 2);
        SpriteAtlas.drawClipped(g, spriteSheet, 28, 45, 3, 3, 3, x + w - 2, y + h - 2);
    }

    /**
     * The clip is left set to this 19-row strip, so callers must reset it afterwards. The rules
     * and the fill run from x+15 to x+w-15, between the two 15-px end pieces.
     */
    public static void drawHeader(Graphics g, int x, int y, int w)
    {
        g.setClip(x, y, w, 19);
        g.setColor(0x35183A);
        g.drawLine(x + 15, y, x + w - 15, y);
        g.setColor(0xDFC9A6);
        g.drawLine(x + 15, y + 1, x + w - 15, y + 1);
        g.setColor(0x221636);
        g.drawLine(x + 15, y + 2, x + w - 15, y + 2);
        g.setColor(0x35183A);
        g.drawLine(x + 15, y + 3, x + w - 15, y + 3);
        g.setColor(0x35183A);
        g.drawLine(x + 15, y + 15, x + w - 15, y + 15);
        g.setColor(0xA66545);
        g.drawLine(x + 15, y + 16, x + w - 15, y + 16);
        g.setColor(0x221636);
        g.drawLine(x + 15, y + 17, x + w - 15, y + 17);
        g.setColor(0x3B235A);
        g.drawLine(x + 15, y + 18, x + w - 15, y + 18);
        g.setColor(0x3C2956);
        g.fillRect(x + 15, y + 4, w - 29, 11);
        SpriteAtlas.drawClipped(g, spriteSheet, 0, 19, 15, 19, 0, x, y);
        SpriteAtlas.drawClipped(g, spriteSheet, 0, 19, 15, 19, 1, x + w - 15, y);
    }

    /**
     * Row h spans x-|h|..x+|h|, so the rows widen into a triangle: height 3 draws widths 1, 3 and
     * 5. A negative height grows upward, and 0 draws nothing.
     */
    public static void drawHorizontalLines(Graphics g, int x, int y, int height)
    {
        int direction = height > 0 ? 1 : -1;
        for (int h = 0; h != height; h += direction)
        {
            g.drawLine(x + Math.abs(h), y + h, x - Math.abs(h), y + h);
        }
    }

    /**
     * The same top strip and body as drawInfoPanel, but the strip uses drawFrame without corner
     * pieces.
     */
    public static void drawHelpPanel(Graphics g)
    {
        drawFrame(g, 32, 45, 176, 27, 3942742);
        g.setClip(0, 0, 240, 320);
        drawDialog(g, 32, 72, 176, 203, 5787514);
        g.setClip(0, 0, 240, 320);
    }

    public static void drawFramePanel(Graphics g, int x, int y, int w)
    {
        drawFrame(g, x, y, w, 19, 5787514);
    }

    public static void drawInfoPanel(Graphics g)
    {
        drawDialog(g, 32, 45, 176, 27, 3942742);
        g.setClip(0, 0, 240, 320);
        drawDialog(g, 32, 72, 176, 203, 5787514);
        g.setClip(0, 0, 240, 320);
    }

    public static void drawCorner(Graphics g, int x, int y)
    {
        SpriteAtlas.drawClipped(g, spriteSheet, 0, 0, 31, 19, 0, x, y);
    }

    /**
     * The 5-px pieces sit just outside the span: the left one at x-5, the right one at x+w, both
     * one row up.
     */
    public static void drawArrows(Graphics g, int x, int y, int w)
    {
        SpriteAtlas.drawClipped(g, spriteSheet, 20, 34, 5, 7, 0, x - 5, y - 1);
        SpriteAtlas.drawClipped(g, spriteSheet, 20, 34, 5, 7, 1, x + w, y - 1);
    }

    /**
     * fill is in pixels. With width 50 and fill 20, rows x..x+19 take colors[i] and x+20..x+49
     * take the empty colors. Each branch is skipped when its part is empty, and colors needs at
     * least five entries.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int width, int fill, int[] colors)
    {
        g.setColor(0x8C2F28);
        g.fillRect(x, y - 1, 1, 1);
        g.fillRect(x + width - 1, y - 1, 1, 1);
        if (fill > 0)
        {
            for (int i = 0; i < 5; i++)
            {
                g.setColor(colors[i]);
                g.drawLine(x, y + i, x + fill - 1, y + i);
            }
        }
        if (fill < width)
        {
            for (int i = 0; i < 5; i++)
            {
                g.setColor(emptyBarColors[i]);
                g.drawLine(x + fill, y + i, x + width - 1, y + i);
            }
        }
        g.setColor(0x261838);
        g.drawLine(x, y + 5, x + width - 1, y + 5);
    }

    /**
     * With seg1 20, seg2 40, width 60 and fill 30: low colors cover 0..19, mid colors 20..29 and
     * empty 30..59. Math.max keeps the end at or past the segment start when fill equals it, and
     * the empty pass drawn next paints over that column.
     */
    public static void drawSegmentedBar(Graphics g, int x, int y, int width, int fill, int seg1, int seg2)
    {
        g.setColor(0x8C2F28);
        g.fillRect(x, y - 1, 1, 1);
        g.fillRect(x + width - 1, y - 1, 1, 1);
        if (fill > 0)
        {
            if (fill < seg1)
            {
                for (int i = 0; i < 5; i++)
                {
                    g.setColor(lowBarColors[i]);
                    g.drawLine(x, y + i, x + fill - 1, y + i);
                }
            }
            else if (fill < seg2)
            {
                for (int i = 0; i < 5; i++)
                {
                    g.setColor(lowBarColors[i]);
                    g.drawLine(x, y + i, x + seg1 - 1, y + i);
                    g.setColor(midBarColors[i]);
                    g.drawLine(x + seg1, y + i, Math.max(x + seg1, x + fill - 1), y + i);
                }
            }
            else
            {
                for (int i = 0; i < 5; i++)
                {
                    g.setColor(lowBarColors[i]);
                    g.drawLine(x, y + i, x + seg1 - 1, y + i);
                    g.setColor(midBarColors[i]);
                    g.drawLine(x + seg1, y + i, x + seg2 - 1, y + i);
                    g.setColor(highBarColors[i]);
                    g.drawLine(x + seg2, y + i, Math.max(x + seg2, x + fill - 1), y + i);
                }
            }
        }
        if (fill < width)
        {
            for (int i = 0; i < 5; i++)
            {
                g.setColor(emptyBarColors[i]);
                g.drawLine(x + fill, y + i, x + width - 1, y + i);
            }
        }
        // The dividers are drawn last so they show over both filled and empty rows.
        g.setColor(0x3C2956);
        g.drawLine(x + seg1, y, x + seg1, y + 4);
        g.drawLine(x + seg2, y, x + seg2, y + 4);
        g.setColor(0x261838);
        g.drawLine(x, y + 5, x + width - 1, y + 5);
    }
}
