/*
 * Renders text held as arrays of two-byte big-endian glyph codes, using a bitmap font that
 * loadFont reads once into a shared static array. Every measuring and drawing method reads that
 * array, so loadFont must run first. Each glyph takes 18 bytes of font data, the first 12 being
 * 8-bit pixel rows, and its advance comes from its rightmost lit pixel, so glyphWidth and
 * drawGlyph always agree. Text flows from wrapLines, which splits lines on control codes and break
 * glyphs, through the block and clipped-line drawers, then drawAligned and drawRange down to
 * drawGlyph, while drawColoredText switches row color tables on inline markers.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{

    /**
     * Length-prefixed font resource contents; glyph n starts at byte n * 18.
     */
    private static byte[] fontData;

    /**
     * Reads a 16-bit length, then exactly that many bytes; any exception is caught and ignored, so
     * callers get no signal that loading failed.
     */
    public static void loadFont()
    {
        String name = "/f.dat";
        DataInputStream in = new DataInputStream(name.getClass().getResourceAsStream(name));
        try
        {
	        fontData = new byte[in.readShort()];
                in.readFully(fontData);
	        in.close();
	        System.gc();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * pos counts glyphs, not bytes: glyph pos is bytes 2*pos and 2*pos+1, high byte first, so
     * codes range over 0..65535.
     */
    private static int readGlyphIndex(byte[] text, int pos)
    {
	    return ((text[pos * 2] & 0xFF) << 8) + (text[pos * 2 + 1] & 0xFF);
    }

    /**
     * Sums the advances of glyphs start (inclusive) to end (exclusive), both glyph indices.
     */
    public static int measureWidth(byte[] text, int start, int end)
    {
	    int width = 0;
	    for (int i = start; i < end; i++)
	    {
		    width += glyphWidth(text, i);
	    }
	    return width;
    }

    /**
     * Builds glyph codes for a decimal integer clamped to ±99999: an optional 0xD code, then digit
     * d as code 0x10 + d, with high bytes left 0. For -305 the length is 3*2+2 = 8 and the bytes
     * are 0,0xD,0,0x13,0,0x10,0,0x15.
     */
    public static byte[] encodeNumber(int value)
    {
	    if (value > 99999)
	    {
		    value = 99999;
	    }
	    else if (value < -99999)
	    {
		    value = -99999;
	    }
	    boolean negative;
	    if (negative = (value < 0))
	    {
		    value = -value;
	    }

	    byte[] result = new byte[GameUtil.digitCount(value) * 2 + (negative ? 2 : 0)];

	    // Only odd indices, the low bytes, are written, so pos steps by 2.
	    int pos = 1;
	    if (negative)
	    {
		    result[pos] = 0xD;
		    pos += 2;
	    }

	    boolean leadingZero = true;
	    // Divides by 10000 down to 1 and skips zeros until the first nonzero digit; place == 1
	    // still emits 0x10, so zero yields one digit.
	    for (int place = 10000; place > 0; place /= 10)
	    {
		    int digit = value / place;
		    if (digit > 0)
		    {
			    leadingZero = false;
			    result[pos] = (byte)(0x10 + digit);
			    value -= digit * place;
			    pos += 2;
		    }
		    else if (!leadingZero || place == 1)
		    {
			    result[pos] = 0x10;
			    pos += 2;
		    }
	    }
	    return result;
    }

    /**
     * Offsets and lengths are in bytes. With no prefix and the whole array requested it returns
     * source itself, so the caller shares that array.
     */
    public static byte[] appendSlice(byte[] prefix, byte[] source, int offset, int length)
    {
	    if (prefix == null)
	    {
		    if (offset == 0 && length == source.length)
		    {
			    return source;
		    }
		    byte[] result = new byte[length];
		    System.arraycopy(source, offset, result, 0, length);
		    return result;
	    }
	    byte[] result = new byte[prefix.length + length];
	    System.arraycopy(prefix, 0, result, 0, prefix.length);
	    System.arraycopy(source, offset, result, prefix.length, length);
	    return result;
    }

    /**
     * Compares only the first glyph code; text must hold at least two bytes.
     */
    public static boolean matchesTag(byte[] text, int tag)
    {
	    if (readGlyphIndex(text, 0) == tag)
	    {
		    return true;
	    }
	    return false;
    }

    /**
     * Compares byte by byte over prefix's length; text shorter than prefix throws
     * ArrayIndexOutOfBoundsException, and an empty prefix always matches.
     */
    public static boolean startsWith(byte[] text, byte[] prefix)
    {
	    for (int i = 0; i < prefix.length; i++)
	    {
		    if (text[i] != prefix[i])
		    {
			    return false;
		    }
	    }
	    return true;
    }

    /**
     * The advance is at least 4, otherwise two past the rightmost lit column in the 12 rows: a
     * pixel in column 5 (bit 0x04) gives 7.
     */
    private static int glyphWidth(byte[] text, int pos)
    {
        int offset = readGlyphIndex(text, pos);
        int glyphIdx = offset * 18;
        int width = 4;

        for (int row = 0; row < 12; row++)
        {
            byte bitRow = fontData[glyphIdx + row];
            for (int col = 0; col < 8; col++)
            {
                if ((bitRow & (128 >> col)) != 0 && col > width - 2)
                {
                    width = col + 2;
                }
            }
        }
        return width;
    }

    /**
     * Splits text into lines no wider than maxWidth, treating glyph 0 as a tag: code 6 is kept as
     * a prefix and reserves 32 pixels, code 4 is dropped, and any other code is copied onto the
     * first line. Inside the text, code 4 ends a line, code 6 ends a line and starts the next with
     * the 6 tag and 32 pixels reserved, and code 0 marks where an overflowing line may break.
     */
    public static byte[][] wrapLines(byte[] text, int maxWidth)
    {
	    // Glyph indices; scanning starts at 1 because glyph 0 was consumed as the tag.
	    int lineStart = 1;
	    int usedWidth = 0;
	    // lastBreakPos 0 is below lineStart, so no break point counts as being on the current line
	    // until a code 0 appears.
	    int lastBreakPos = 0;
	    int lastBreakWidth = 0;
	    byte[] prefix = null;

	    Vector lines = new Vector();

	    int tag = readGlyphIndex(text, 0);
	    if (tag == 6)
	    {
		    prefix = new byte[] { 0, 6 };
		    usedWidth = 32;
	    }
	    else if (tag != 4)
	    {
		    prefix = appendSlice(null, text, 0, 2);
	    }

        for (int i = 1; i < text.length / 2; i++)
        {
	        int code = readGlyphIndex(text, i);
	        if (code == 4)
	        {
		        lines.addElement(appendSlice(prefix, text, lineStart * 2, (i - lineStart) * 2));
		        lineStart = i + 1;
		        usedWidth = 0;
		        prefix = null;
	        }
	        else if (code == 6)
	        {
		        lines.addElement(appendSlice(prefix, text, lineStart * 2, (i - lineStart) * 2));
		        lineStart = i + 1;
		        usedWidth = 32;
		        prefix = new byte[] { 0, 6 };
	        }
	        else
	        {
		        int width = glyphWidth(text, i);
                if (code == 0)
                {
			        lastBreakPos = i;
			        // Width before the break glyph; subtracting it later carries over only the
			        // width measured from the break glyph onward.
			        lastBreakWidth = usedWidth;
                }
		        if (usedWidth + width > maxWidth)
		        {
			        // A break inside the current line wins: the line ends before it, the break
			        // glyph is dropped, and the glyphs after it move to the next line.
			        if (code != 0 && lastBreakPos >= lineStart)
			        {
				        lines.addElement(appendSlice(prefix, text, lineStart * 2, (lastBreakPos - lineStart) * 2));
				        lineStart = lastBreakPos + 1;
				        usedWidth -= lastBreakWidth;
			        }
			        else if (code != 0) // no space on this line: the word breaks before this glyph
			        {
				        lines.addElement(appendSlice(prefix, text, lineStart * 2, (i - lineStart) * 2));
				        lineStart = i;
				        usedWidth = width;
			        }
			        else
			        {
                        // An overflowing code 0 itself ends the line and is dropped, so no line
                        // starts with it.
                        lines.addElement(appendSlice(prefix, text, lineStart * 2, (i - lineStart) * 2));
				        lineStart = i + 1;
				        usedWidth = 0;
			        }
			        // Only the first line after a tag or a code 6 carries the prefix.
			        prefix = null;
		        }
		        else
		        {
			        usedWidth += width;
		        }
	        }
	    }
	    // The rest of the text always becomes a final line, even when empty, so the result has at
	    // least one line.
	    lines.addElement(appendSlice(prefix, text, lineStart * 2, text.length - lineStart * 2));
	    byte[][] result = new byte[lines.size()][];
	    for (int i = 0; i < result.length; i++)
	    {
		    result[i] = (byte[])lines.elementAt(i);
	    }
	    return result;
    }

    /**
     * Uses the same width rule as glyphWidth and draws one 1x1 fillRect per lit pixel; with colors
     * it sets colors[row] for each row, so 12 entries are needed, otherwise the Graphics' current
     * color is used.
     */
    private static int drawGlyph(Graphics g, byte[] text, int pos, int x, int y, int[] colors)
    {
        int offset = readGlyphIndex(text, pos);
        int glyphIdx = offset * 18;
        int width = 4;

        for (int row = 0; row < 12; row++)
        {
            byte bitRow = fontData[glyphIdx + row];
            if (colors != null)
            {
                g.setColor(colors[row]);
            }
            for (int col = 0; col < 8; col++)
            {
                if ((bitRow & (128 >> col)) != 0)
                {
                    if (col > width - 2)
                    {
                        width = col + 2;
                    }
                    g.fillRect(x + col, y + row, 1, 1);
                }
            }
        }
        return width;
    }

    /**
     * from and the returned position are glyph indices; returns -1 when the code is absent.
     */
    public static int indexOfCode(byte[] text, int code, int from)
    {
	    for (int i = from; i < text.length / 2; i++)
	    {
		    if (readGlyphIndex(text, i) == code)
		    {
			    return i;
		    }
	    }
	    return -1;
    }

    public static void drawText(Graphics g, byte[] text, int x, int y)
    {
        drawColoredText(g, text, x, y, 0);
    }

    /**
     * Shifts x left by half of (width - 27): a 47-pixel string moves 10 pixels left.
     */
    public static void drawTextCentered(Graphics g, byte[] text, int x, int y)
    {
	    x -= (measureWidth(text, 0, text.length / 2) - 27) / 2;
        drawColoredText(g, text, x, y, 0);
    }

    // A '>' code followed by a selector code switches the colors for the text after it
    private static void drawColoredText(Graphics g, byte[] text, int x, int y, int pos)
    {
	    int end;
	    int[] cachedColors = null;

	    // Each segment uses the colors chosen by the previous marker; text before the first marker
	    // gets null, i.e. the current Graphics color. pos then skips both the '>' and the selector
	    // glyphs.
	    while (!((end = indexOfCode(text, '>', pos)) < 0))
	    {
            drawRange(g, text, x, y, cachedColors, pos, end);
		    // Advancing by measureWidth lines up with drawGlyph's advance because both use the
		    // same width rule.
		    x += measureWidth(text, pos, end);

		    pos = end + 2;
		    // 'Y' selects ScreenRenderer.gradientTopColors and 'B' gradientBottomColors as per-row
		    // colors; any other selector falls back to plain white.
		    switch (readGlyphIndex(text, end + 1))
		    {
		    case 'Y':
			    cachedColors = ScreenRenderer.gradientTopColors;
			    continue;
		    case 'B':
			    cachedColors = ScreenRenderer.gradientBottomColors;
			    continue;
		    default:
			    cachedColors = null;
                g.setColor(0xFFFFFF);
			    continue;
		    }
	    }
        drawRange(g, text, x, y, cachedColors, pos, text.length / 2);
    }

    /**
     * Text that fits is drawn aligned by flags. Wider text scrolls as a marquee inside a clip box,
     * where flags only place the box: bit 1 makes x the right edge, bit 2 the centre, and bit 4 or
     * neither leaves x as the left edge.
     */
    public static void drawClippedLine(Graphics g, byte[] text, int x, int y, int width, int height, int[] colors, int flags, int offset)
    {
        int textWidth;
	    if ((textWidth = measureWidth(text, 0, text.length >> 1)) > width)
	    {
            if ((flags & 4) == 0)
            {
                if ((flags & 1) != 0)
                {
                    x -= width;
                }
                else if ((flags & 2) != 0)
                {
                    x -= width >> 1;
                }
            }
            g.setClip(x, y, width, height);
	        // Two copies spaced textWidth + 32 apart scroll left by offset modulo that period, so
	        // the second fills the gap as the first leaves; textWidth 100 and offset 150 place
	        // them at x - 18 and x + 114.
	        drawTextWithColor(g, text, x - offset % (textWidth + 32), y, colors, 4);
            drawTextWithColor(g, text, x - offset % (textWidth + 32) + textWidth + 32, y, colors, 4);
            g.setClip(0, 0, 240, 320);
	    }
	    else
	    {
            drawTextWithColor(g, text, x, y, colors, flags);
	    }
    }

    /**
     * Wraps text to width. If the lines fit in visibleLines they are centred vertically on y;
     * otherwise they scroll upward through a clip box visibleLines rows tall, driven by offset.
     */
    public static void drawWrappedBlock(Graphics g, byte[] text, int x, int y, int width, int lineHeight, int visibleLines, int[] colors, int flags, int offset)
    {
	    byte[][] lines;
	    if ((lines = wrapLines(text, width)).length > visibleLines)
	    {
		    if ((flags & 4) == 0)
		    {
			    if ((flags & 1) != 0)
			    {
				    x -= width;
			    }
			    else if ((flags & 2) != 0)
			    {
				    x -= width >> 1;
			    }
		    }
		    // offset is quartered to slow the scroll. Until it reaches totalHeight the first line
		    // rests at y; after that offset % cycle moves the block from below the box until it
		    // leaves the top. With lineHeight 10, 3 visible and 5 lines, totalHeight is 30 and
		    // cycle 80, and a quartered offset of 50 puts the first line at y - 20.
		    offset >>= 2;
		    int totalHeight = lineHeight * visibleLines;
		    int cycle = (lines.length + visibleLines) * lineHeight;
            g.setClip(x, y, width, totalHeight);
		    for (int i = 0; i < lines.length; i++)
		    {
                drawTextWithColor(g, lines[i], x, y + i * lineHeight + totalHeight - (offset < totalHeight ? totalHeight : offset % cycle), colors, 4);
		    }
            g.setClip(0, 0, 240, 320);
	    }
	    else
	    {
		    for (int i = 0; i < lines.length; i++)
		    {
                // Line i sits (i - (n-1)/2) rows from y, so three lines land at y - lineHeight, y
                // and y + lineHeight.
                drawTextWithColor(g, lines[i], x, y + (i - (lines.length - 1 >> 1)) * lineHeight, colors, flags);
		    }
	    }
    }

    /**
     * Flag 8 drops the vertical centring so lines run downward from y; the flags also go to
     * drawAligned for horizontal placement. Returns the number of lines drawn.
     */
    public static int drawBlockLines(Graphics g, byte[] text, int x, int y, int width, int lineHeight, int[] colors, int flags)
    {
	    int direction = 1;
	    if ((flags & 8) != 0)
	    {
		    direction = 0;
	    }
	    byte[][] lines = wrapLines(text, width);
	    for (int i = 0; i < lines.length; i++)
	    {
            drawTextWithColor(g, lines[i], x, y + (i - direction * (lines.length - 1 >> 1)) * lineHeight, colors, flags);
	    }
	    return lines.length;
    }

    public static void drawTextWithColor(Graphics g, byte[] text, int x, int y, int[] colors, int flags)
    {
        drawAligned(g, text, x, y, colors, 0, text.length / 2, flags);
    }

    /**
     * Bit 4 draws from x; otherwise bit 1 makes x the right edge and any other value centres on x,
     * so a 30-pixel string with flags 0 starts at x - 15.
     */
    private static void drawAligned(Graphics g, byte[] text, int x, int y, int[] colors, int start, int end, int flags)
    {
	    if ((flags & 4) == 0)
	    {
		    int width = measureWidth(text, start, end);
		    if ((flags & 1) != 0)
		    {
			    x -= width;
		    }
		    else
		    {
			    x -= width / 2;
		    }
	    }
        drawRange(g, text, x, y, colors, start, end);
    }

    public static void drawTextLine(Graphics g, byte[] text, int x, int y, int[] colors)
    {
        drawRange(g, text, x, y, colors, 0, text.length / 2);
    }

    /**
     * Draws glyphs start..end-1 (glyph indices) left to right, each advancing x by its own width.
     */
    public static void drawRange(Graphics g, byte[] text, int x, int y, int[] colors, int start, int end)
    {
        for (int i = start; i < end; i++)
        {
            x += drawGlyph(g, text, i, x, y, colors);
        }
    }

    /**
     * A leading code 6 is skipped and replaced by a 32-pixel indent, matching the width wrapLines
     * reserves for it.
     */
    public static void drawTextOffsetByTag(Graphics g, byte[] text, int x, int y, int[] colors)
    {
	    int pos = 0;
	    if (matchesTag(text, 6))
	    {
		    pos = 1;
		    x += 32;
	    }
        drawRange(g, text, x, y, colors, pos, text.length / 2);
    }

    /**
     * Same tag handling as drawTextOffsetByTag, but the colors come from the inline markers read
     * by drawColoredText.
     */
    public static void drawTextTagged(Graphics g, byte[] text, int x, int y)
    {
	    int pos = 0;
	    if (matchesTag(text, 6))
	    {
		    pos = 1;
		    x += 32;
	    }
        drawColoredText(g, text, x, y, pos);
    }

}
