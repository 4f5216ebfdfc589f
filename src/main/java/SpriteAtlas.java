/*
 * Loads sprite animation tables from the bundled resource "/res.dat" into static arrays, then
 * draws animation frames and tests collision boxes against them. load reads a table of sheet sizes
 * and walks the stream once. For sheets below 48 it keeps only the requested animations and the
 * cells they use, skipping the rest. Sheets from 48 on are kept whole when selected. finishLoad
 * must follow load, since it builds the image array from the image indices recorded while reading
 * sheet headers. Drawing runs drawFrame, drawCell, drawClipped, drawImageRegion: frameTable picks
 * a cell by tick, cellData lists that cell's parts, and frameData gives each part's source
 * rectangle.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAtlas
{
    /**
     * Per sheet, one record per frame: source x and y (one byte each, or two when the sheet's
     * wide-frame flags are set), then width and height as one unsigned byte each.
     */
    private static byte[][]   frameData;
    /**
     * Per sheet and cell: offset x and y (one or two bytes by the wide-cell flags), width and
     * height as two bytes each, then per part a frame index, a transform, x and y; sheets above 89
     * append 16 bytes of box data. Cells that load did not read stay null.
     */
    private static byte[][][] cellData;
    /**
     * Per sheet and animation, pairs of (end tick, cell index) as unsigned bytes; the end tick of
     * the last pair is the animation's length in ticks. Unrequested animations stay null.
     */
    public static byte[][][]  frameTable;
    /**
     * Two bytes per sheet: the even byte holds flags (bit 0 wide frame x, bit 1 wide frame y, bit
     * 2 wide cell x, bit 3 wide cell y), the odd byte the sheet's image index.
     */
    private static byte[]     sheetInfo;
    /**
     * Indexed by the image index from sheetInfo; slots for indices no loaded sheet referenced stay
     * null.
     */
    private static Image[]    images;
    /**
     * Highest image index seen during load, or -1 when none; finishLoad adds one to turn it into
     * an array length.
     */
    private static int        imageCount;
    /**
     * Image indices referenced by the sheets read; it only lives between load and finishLoad.
     */
    private static BitArray   loadedSet;
    /**
     * Three colours in the order drawShadowCircle and drawShadowBar read them: index 0 for the
     * body and the ellipse, 1 for the inner bands, 2 for the outer edges.
     */
    public static final int[] barColors    = { 16316927, 13369599, 6684842 };
    public static final int[] shadowColors = { 657423, 4066034, 10259684 };
    
    /**
     * Drops the references to the loaded tables; any draw or collision call after this needs load
     * and finishLoad again.
     */
    public static void clearAll() {
        frameData = null;
        cellData = null;
        frameTable = null;
        sheetInfo = null;
        images = null;
    }
    
    /**
     * animations holds global animation indices, numbered across all sheets; lastAnimation[s] is
     * the global index of sheet s's last animation; wholeSheets selects sheets from 48 on. Any
     * exception is swallowed, leaving the tables filled only up to the failure.
     */
    public static void load(final BitArray animations, final byte[] lastAnimation, final BitArray wholeSheets) {
        SpriteAtlas.loadedSet = new BitArray(256);
        SpriteAtlas.imageCount = -1;
        int offset = 0;
        int sheet = -1;
        animations.resetCursor();
        final BitArray usedCells = new BitArray(256);
        try {
            // The resource is read sequentially once, so every sheet must be either parsed or
            // skipped by its exact size to keep the stream aligned.
            final DataInputStream in = new DataInputStream("/res.dat".getClass().getResourceAsStream("/res.dat"));
            final int sheetCount = in.readUnsignedByte();
            in.skip(2L);
            final int[] sizes = new int[sheetCount];
            for (int i = 0; i < sheetCount; i++) {
                // The header stores each sheet's end offset, so subtracting the running offset
                // gives the size; for example, ends 100 and 250 give sizes 100 and 150.
                sizes[i] = GameUtil.readUShort(in) - offset;
                offset += sizes[i];
            }
            SpriteAtlas.frameTable = new byte[sheetCount][][];
            SpriteAtlas.cellData = new byte[sheetCount][][];
            SpriteAtlas.frameData = new byte[sheetCount][];
            SpriteAtlas.sheetInfo = new byte[sheetCount * 2];
            // Requested animations arrive in ascending order, and the loop ends once the bit set
            // yields a negative index.
            int animation = animations.nextSetBit();
            while (animation >= 0) {
                // After a sheet is parsed the stream sits at the start of the next one, so
                // advancing sheet here matches the stream position.
                ++sheet;
                int skipped = 0;
                // Skips whole sheets whose last animation is below the requested one; for example,
                // with lastAnimation {4, 9} and animation 6, sheet 0 is skipped and sheet 1 is
                // parsed.
                while (lastAnimation[sheet] < animation) {
                    skipped += sizes[sheet++];
                }
                if (skipped > 0) {
                    in.skip(skipped);
                }
                SpriteAtlas.imageCount = readSheetHeader(in, sheet, SpriteAtlas.loadedSet, SpriteAtlas.imageCount);
                final boolean wideFrameX = (SpriteAtlas.sheetInfo[sheet * 2] & 0x1) != 0x0;
                final boolean wideFrameY = (SpriteAtlas.sheetInfo[sheet * 2] & 0x2) != 0x0;
                final boolean wideCellX = (SpriteAtlas.sheetInfo[sheet * 2] & 0x4) != 0x0;
                final boolean wideCellY = (SpriteAtlas.sheetInfo[sheet * 2] & 0x8) != 0x0;
                final int animationCount = GameUtil.readUByte(in);
                // Sized for all of the sheet's animations, but only the requested ones get arrays.
                SpriteAtlas.frameTable[sheet] = new byte[animationCount][];
                // usedCells is per sheet, because cell indices are local to a sheet.
                usedCells.clearAll();
                for (int j = 0; j < animationCount; j++) {
                    final byte entryCount = GameUtil.readSignedByte(in);
                    // Turns the local index j into a global one by adding the first global index
                    // of this sheet; after a match the next requested animation may again fall in
                    // this sheet.
                    if (j + ((sheet == 0) ? 0 : (lastAnimation[sheet - 1] + 1)) == animation) {
                        SpriteAtlas.frameTable[sheet][j] = new byte[entryCount * 2];
                        in.readFully(SpriteAtlas.frameTable[sheet][j]);
                        for (int k = 0; k < entryCount; ++k) {
                            // The second byte of each pair is the cell index, so only those cells
                            // are stored below.
                            usedCells.setBit(SpriteAtlas.frameTable[sheet][j][k * 2 + 1] & 0xFF);
                        }
                        animation = animations.nextSetBit();
                    }
                    else {
                        in.skip(entryCount * 2);
                    }
                }
                final int cellCount = GameUtil.readUByte(in);
                SpriteAtlas.cellData[sheet] = new byte[cellCount][];
                for (int cell = 0; cell < cellCount; ++cell) {
                    final byte partCount = GameUtil.readSignedByte(in);
                    if (usedCells.getBit(cell)) {
                        readCellData(in, sheet, cell, partCount, wideCellX, wideCellY, false);
                    }
                    else {
                        // Cell not referenced by a requested animation: consume its data without storing it
                        if (wideCellX) {
                            GameUtil.readPackedSignedShort(in);
                        }
                        else {
                            in.skip(1L);
                        }
                        if (wideCellY) {
                            GameUtil.readPackedSignedShort(in);
                        }
                        else {
                            in.skip(1L);
                        }
                        // Width and height are present in every cell whatever the flags.
                        GameUtil.readPackedShort(in);
                        GameUtil.readPackedShort(in);
                        // Each part is a frame byte and a transform byte, then x and y; packed
                        // values are read rather than skipped because their byte length varies.
                        for (int part = 0; part < partCount; ++part) {
                            in.skip(2L);
                            if (wideCellX) {
                                GameUtil.readPackedSignedShort(in);
                            }
                            else {
                                in.skip(1L);
                            }
                            if (wideCellY) {
                                GameUtil.readPackedSignedShort(in);
                            }
                            else {
                                in.skip(1L);
                            }
                        }
                    }
                }
                // Frames are always read in full for a parsed sheet, since any kept part may point
                // at any frame.
                readFrameData(in, sheet, wideFrameX, wideFrameY);
            }
            // Skips the sheets after the last parsed one up to index 47; for example, if the last
            // parsed sheet is 10, sizes 11 to 47 are summed and sheet ends at 48.
            int skipped = 0;
            while (++sheet < 48) {
                skipped += sizes[sheet];
            }
            if (skipped > 0) {
                in.skip(skipped);
            }
            // Sheets from index 48 on are loaded whole when selected
            while (sheet < sheetCount) {
                // A selected sheet is parsed completely; otherwise its bytes are skipped by its
                // size.
                if (wholeSheets.getBit(sheet)) {
                    SpriteAtlas.imageCount = readSheetHeader(in, sheet, SpriteAtlas.loadedSet, SpriteAtlas.imageCount);
                    final boolean wideFrameX = (SpriteAtlas.sheetInfo[sheet * 2] & 0x1) != 0x0;
                    final boolean wideFrameY = (SpriteAtlas.sheetInfo[sheet * 2] & 0x2) != 0x0;
                    final boolean wideCellX = (SpriteAtlas.sheetInfo[sheet * 2] & 0x4) != 0x0;
                    final boolean wideCellY = (SpriteAtlas.sheetInfo[sheet * 2] & 0x8) != 0x0;
                    // Sheets above 89 carry 16 extra bytes of box data per cell, which drawFrame
                    // must leave out when it counts parts.
                    final boolean hasBoxes = sheet > 89;
                    final int animationCount = GameUtil.readUByte(in);
                    SpriteAtlas.frameTable[sheet] = new byte[animationCount][];
                    for (int j = 0; j < animationCount; ++j) {
                        final byte entryCount = GameUtil.readSignedByte(in);
                        SpriteAtlas.frameTable[sheet][j] = new byte[entryCount * 2];
                        in.readFully(SpriteAtlas.frameTable[sheet][j]);
                    }
                    final int cellCount = GameUtil.readUByte(in);
                    SpriteAtlas.cellData[sheet] = new byte[cellCount][];
                    for (int cell = 0; cell < cellCount; ++cell) {
                        // Every cell is kept here, so any animation of a whole sheet can be drawn.
                        readCellData(in, sheet, cell, GameUtil.readSignedByte(in), wideCellX, wideCellY, hasBoxes);
                    }
                    readFrameData(in, sheet, wideFrameX, wideFrameY);
                }
                else {
                    in.skip(sizes[sheet]);
                }
                ++sheet;
            }
            in.close();
            // Asks the VM to reclaim the stream's buffers and the temporary bit sets.
            System.gc();
        }
        catch (final Exception ex) {}
    }
    

    /**
     * The increment turns the highest index into a count; for example, a highest index of 3 gives
     * a 4-slot array, loading only the marked slots, such as "/03.p" for index 3.
     */
    public static void finishLoad() {
        if (++SpriteAtlas.imageCount > 0) {
            SpriteAtlas.images = new Image[SpriteAtlas.imageCount];
            for (int i = 0; i < SpriteAtlas.imageCount; ++i) {
                if (SpriteAtlas.loadedSet.getBit(i)) {
                    SpriteAtlas.images[i] = loadImage(0, i);
                }
            }
        }
        // Releases the set; calling this again without another load would find it null.
        SpriteAtlas.loadedSet = null;
    }
    
    /**
     * The record size grows by one byte for each wide axis; for example, with both axes wide, 10
     * frames take 60 bytes. Wide values are stored high byte first, as drawCell reads them with
     * GameUtil.readShortAt.
     */
    private static void readFrameData(final DataInputStream in, final int sheet, final boolean wideX, final boolean wideY) throws Exception {
        final int frameCount = GameUtil.readUByte(in);
        SpriteAtlas.frameData[sheet] = new byte[frameCount * (4 + (wideX ? 1 : 0) + (wideY ? 1 : 0))];
        int pos = 0;
        for (int i = 0; i < frameCount; ++i) {
            if (wideX) {
                final short x = GameUtil.readPackedShort(in);
                SpriteAtlas.frameData[sheet][pos++] = (byte)(x >> 8);
                SpriteAtlas.frameData[sheet][pos++] = (byte)x;
            }
            else {
                SpriteAtlas.frameData[sheet][pos++] = GameUtil.readSignedByte(in);
            }
            if (wideY) {
                final short y = GameUtil.readPackedShort(in);
                SpriteAtlas.frameData[sheet][pos++] = (byte)(y >> 8);
                SpriteAtlas.frameData[sheet][pos++] = (byte)y;
            }
            else {
                SpriteAtlas.frameData[sheet][pos++] = GameUtil.readSignedByte(in);
            }
            SpriteAtlas.frameData[sheet][pos++] = GameUtil.readSignedByte(in);
            SpriteAtlas.frameData[sheet][pos++] = GameUtil.readSignedByte(in);
        }
    }
    
    /**
     * Reads the image index byte and the flags byte, records both in sheetInfo, marks the index in
     * the given bit set (not the Image array field), and returns the larger of lastImage and this
     * index.
     */
    private static int readSheetHeader(final DataInputStream in, final int sheet, final BitArray images, final int lastImage) throws Exception {
        final int image = GameUtil.readUByte(in);
        images.setBit(image);
        int last = lastImage;
        if (image > lastImage) {
            last = image;
        }
        SpriteAtlas.sheetInfo[sheet * 2 + 1] = (byte)image;
        SpriteAtlas.sheetInfo[sheet * 2] = GameUtil.readSignedByte(in);
        return last;
    }
    
    /**
     * The header is always two bytes longer than one part record, which gives the length formula.
     * For example, narrow axes with 3 parts give 4 * 4 + 2 = 18 bytes (6 header, 12 parts), and
     * wide axes give 6 * 4 + 2 = 26.
     */
    private static void readCellData(final DataInputStream in, final int sheet, final int cell, final int partCount, final boolean wideX, final boolean wideY, final boolean hasBoxes) throws Exception {
        SpriteAtlas.cellData[sheet][cell] = new byte[(4 + (wideX ? 1 : 0) + (wideY ? 1 : 0)) * (partCount + 1) + 2 + (hasBoxes ? 16 : 0)];
        int pos = 0;
        if (wideX) {
            final short x = GameUtil.readPackedSignedShort(in);
            SpriteAtlas.cellData[sheet][cell][pos++] = (byte)(x >> 8);
            SpriteAtlas.cellData[sheet][cell][pos++] = (byte)x;
        }
        else {
            SpriteAtlas.cellData[sheet][cell][pos++] = GameUtil.readSignedByte(in);
        }
        if (wideY) {
            final short y = GameUtil.readPackedSignedShort(in);
            SpriteAtlas.cellData[sheet][cell][pos++] = (byte)(y >> 8);
            SpriteAtlas.cellData[sheet][cell][pos++] = (byte)y;
        }
        else {
            SpriteAtlas.cellData[sheet][cell][pos++] = GameUtil.readSignedByte(in);
        }
        final short width = GameUtil.readPackedShort(in);
        SpriteAtlas.cellData[sheet][cell][pos++] = (byte)(width >> 8);
        SpriteAtlas.cellData[sheet][cell][pos++] = (byte)width;
        final short height = GameUtil.readPackedShort(in);
        SpriteAtlas.cellData[sheet][cell][pos++] = (byte)(height >> 8);
        SpriteAtlas.cellData[sheet][cell][pos++] = (byte)height;
        for (int i = 0; i < partCount; ++i) {
            SpriteAtlas.cellData[sheet][cell][pos++] = GameUtil.readSignedByte(in);
            SpriteAtlas.cellData[sheet][cell][pos++] = GameUtil.readSignedByte(in);
            if (wideX) {
                final short x = GameUtil.readPackedSignedShort(in);
                SpriteAtlas.cellData[sheet][cell][pos++] = (byte)(x >> 8);
                SpriteAtlas.cellData[sheet][cell][pos++] = (byte)x;
            }
            else {
                SpriteAtlas.cellData[sheet][cell][pos++] = GameUtil.readSignedByte(in);
            }
            if (wideY) {
                final short y = GameUtil.readPackedSignedShort(in);
                SpriteAtlas.cellData[sheet][cell][pos++] = (byte)(y >> 8);
                SpriteAtlas.cellData[sheet][cell][pos++] = (byte)y;
            }
            else {
                SpriteAtlas.cellData[sheet][cell][pos++] = GameUtil.readSignedByte(in);
            }
        }
        // Eight 16-bit values, which the collision methods read as two boxes of left, top, right
        // and bottom, offsets from the actor's position: the first box starts 16 bytes from the
        // end, the second 8.
        if (hasBoxes) {
            for (int j = 0; j < 8; ++j) {
                final short edge = GameUtil.readPackedSignedShort(in);
                SpriteAtlas.cellData[sheet][cell][pos++] = (byte)(edge >> 8);
                SpriteAtlas.cellData[sheet][cell][pos++] = (byte)edge;
            }
        }
    }
    
    /**
     * Builds the path as "/" + group + index + ".p"; any failure, such as a missing resource,
     * yields null instead of throwing.
     */
    public static Image loadImage(final int group, final int index) {
        try {
            return Image.createImage(new StringBuffer("/").append(group).append(index).append(".p").toString());
        }
        catch (final Exception ex) {
            return null;
        }
    }
    
    /**
     * Transforms above 3 include a 90-degree rotation, so the on-screen width and height swap. The
     * clip stays set after return, so later drawing that needs a wider clip must set its own.
     */
    public static void drawClipped(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y) {
        if (transform > 3) {
            graphics.setClip(x, y, height, width);
        }
        else {
            graphics.setClip(x, y, width, height);
        }
        drawImageRegion(graphics, image, srcX, srcY, width, height, transform, x, y);
    }
    
    /**
     * With no transform the whole image is drawn shifted so the wanted region lands at x, y, and
     * the clip from drawClipped hides the rest; 20 is the TOP|LEFT anchor.
     */
    private static void drawImageRegion(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y) {
        if (transform == 0) {
            graphics.drawImage(image, x - srcX, y - srcY, 20);
        }
        else {
            graphics.drawRegion(image, srcX, srcY, width, height, transformCode(transform), x, y, 20);
        }
    }
    
    /**
     * Reads the cell header, mirrors its offsets by flip, culls the cell if its box misses the
     * screen, and then draws each part from its frame's source rectangle.
     */
    private static void drawCell(final Graphics graphics, final int sheet, final int cell, final int x, final int y, int flip, final boolean wideFrameX, final boolean wideFrameY, final boolean wideCellX, final boolean wideCellY, final boolean hasBoxes) {
        int pos = 0;
        final int frameSize = 4 + (wideFrameX ? 1 : 0) + (wideFrameY ? 1 : 0);
        int cellX;
        if (wideCellX) {
            cellX = GameUtil.readShortAt(SpriteAtlas.cellData[sheet][cell], 0);
            pos += 2;
        }
        else {
            cellX = SpriteAtlas.cellData[sheet][cell][pos++];
        }
        int cellY;
        if (wideCellY) {
            cellY = GameUtil.readShortAt(SpriteAtlas.cellData[sheet][cell], pos);
            pos += 2;
        }
        else {
            cellY = SpriteAtlas.cellData[sheet][cell][pos++];
        }
        final int cellWidth = GameUtil.readShortAt(SpriteAtlas.cellData[sheet][cell], pos);
        pos += 2;
        final int cellHeight = GameUtil.readShortAt(SpriteAtlas.cellData[sheet][cell], pos);
        pos += 2;
        // Mirroring maps the span x..x+width to -(x+width)..-x; for example, x 5 with width 10
        // becomes -15.
        if ((flip & 0x1) != 0x0) {
            cellX = -cellX - cellWidth;
        }
        if ((flip & 0x2) != 0x0) {
            cellY = -cellY - cellHeight;
        }
        // Culling uses only the cell's box; parts are not tested one by one.
        if (overlapsScreen(cellX + x, cellY + y, cellWidth, cellHeight) && cellWidth > 0 && cellHeight > 0) {
            // The part count comes from the bytes left after the header, minus any box data; for
            // example, an 18-byte narrow cell gives (18 - 6) / 4 = 3 parts.
            final int partCount = (SpriteAtlas.cellData[sheet][cell].length - pos - (hasBoxes ? 16 : 0)) / (4 + (wideCellX ? 1 : 0) + (wideCellY ? 1 : 0));
            for (int i = 0; i < partCount; ++i) {
                // The frame index is unsigned (0 to 255), while the transform keeps its sign and
                // is used as bit flags below.
                final int frame = SpriteAtlas.cellData[sheet][cell][pos++] & 0xFF;
                final byte transform = SpriteAtlas.cellData[sheet][cell][pos++];
                int partX;
                if (wideCellX) {
                    partX = GameUtil.readShortAt(SpriteAtlas.cellData[sheet][cell], pos);
                    pos += 2;
                }
                else {
                    partX = SpriteAtlas.cellData[sheet][cell][pos++];
                }
                int partY;
                if (wideCellY) {
                    partY = GameUtil.readShortAt(SpriteAtlas.cellData[sheet][cell], pos);
                    pos += 2;
                }
                else {
                    partY = SpriteAtlas.cellData[sheet][cell][pos++];
                }
                // Records are fixed-size within a sheet, so frame n starts at n * frameSize.
                int framePos = frame * frameSize;
                int srcX;
                if (wideFrameX) {
                    srcX = GameUtil.readShortAt(SpriteAtlas.frameData[sheet], framePos);
                    framePos += 2;
                }
                else {
                    // Narrow source coordinates are unsigned bytes, unlike narrow cell offsets,
                    // which are signed.
                    srcX = (SpriteAtlas.frameData[sheet][framePos++] & 0xFF);
                }
                int srcY;
                if (wideFrameY) {
                    srcY = GameUtil.readShortAt(SpriteAtlas.frameData[sheet], framePos);
                    framePos += 2;
                }
                else {
                    srcY = (SpriteAtlas.frameData[sheet][framePos++] & 0xFF);
                }
                final int width = SpriteAtlas.frameData[sheet][framePos++] & 0xFF;
                final int height = SpriteAtlas.frameData[sheet][framePos] & 0xFF;
                // A mirrored part is reflected using its own frame's size, so it stays in place
                // within the mirrored cell.
                if ((flip & 0x1) != 0x0) {
                    partX = -partX - width;
                }
                if ((flip & 0x2) != 0x0) {
                    partY = -partY - height;
                }
                // Rotated parts swap the meaning of horizontal and vertical mirroring, for this part only
                int partFlip = flip;
                if (transform > 3) {
                    if (flip == 1) {
                        partFlip = 2;
                    }
                    else if (flip == 2) {
                        partFlip = 1;
                    }
                }
                // XOR merges the mirror flips with the part's own transform; for example, a part
                // already mirrored horizontally (1) under flip 1 ends up at 0 and is drawn
                // unmirrored.
                drawClipped(graphics, SpriteAtlas.images[SpriteAtlas.sheetInfo[sheet * 2 + 1] & 0xFF], srcX, srcY, width, height, partFlip ^ transform, partX + x, partY + y);
            }
        }
    }
    
    /**
     * Reduces the tick modulo the animation length and returns the cell of the first pair whose
     * end tick exceeds it. With pairs (3,7) and (8,2), the length is 8: tick 10 gives time 2 and
     * cell 7, tick 5 gives cell 2. It returns -1 if no end tick exceeds the time.
     */
    private static int findCell(final int sheet, final int animation, final int tick) {
        final int time = tick % (SpriteAtlas.frameTable[sheet][animation][SpriteAtlas.frameTable[sheet][animation].length - 2] & 0xFF);
        for (int i = 0; i < SpriteAtlas.frameTable[sheet][animation].length / 2; i++) {
            if ((SpriteAtlas.frameTable[sheet][animation][i * 2] & 0xFF) > time) {
                return SpriteAtlas.frameTable[sheet][animation][1 + i * 2] & 0xFF;
            }
        }
        return -1;
    }
    
    /**
     * Tests the first box of the cell shown at this tick against the second box of the actor's
     * current cell, with actor.kind as the sheet, actor.frame as the animation and actor.timer as
     * the tick. Both cells must carry box data, which readCellData stores only for sheets above
     * 89.
     */
    public static boolean collidesCell(final int sheet, final int animation, final int tick, final int x, final int y, final ActorBase actor) {
        final int cell = findCell(sheet, animation, tick);
        int pos = SpriteAtlas.cellData[sheet][cell].length - 16;
        final int left = GameUtil.readShortAt(SpriteAtlas.cellData[sheet][cell], pos) + x;
        pos += 2;
        final int top = GameUtil.readShortAt(SpriteAtlas.cellData[sheet][cell], pos) + y;
        pos += 2;
        final int right = GameUtil.readShortAt(SpriteAtlas.cellData[sheet][cell], pos) + x;
        pos += 2;
        final int bottom = GameUtil.readShortAt(SpriteAtlas.cellData[sheet][cell], pos) + y;
        final int bodyCell = findCell(actor.kind, actor.frame, actor.timer);
        int bodyPos = SpriteAtlas.cellData[actor.kind][bodyCell].length - 8;
        final int bodyLeft = GameUtil.readShortAt(SpriteAtlas.cellData[actor.kind][bodyCell], bodyPos) + actor.posX;
        bodyPos += 2;
        final int bodyTop = GameUtil.readShortAt(SpriteAtlas.cellData[actor.kind][bodyCell], bodyPos) + actor.posY;
        bodyPos += 2;
        final int bodyRight = GameUtil.readShortAt(SpriteAtlas.cellData[actor.kind][bodyCell], bodyPos) + actor.posX;
        bodyPos += 2;
        return GameUtil.rectsIntersect(left, top, right, bottom, bodyLeft, bodyTop, bodyRight, GameUtil.readShortAt(SpriteAtlas.cellData[actor.kind][bodyCell], bodyPos) + actor.posY);
    }
    
    /**
     * Uses the attacker's current sheet, animation, tick and position.
     */
    public static boolean collides(final ActorBase attacker, final ActorBase target) {
        return collidesCell(attacker.kind, attacker.frame, attacker.timer, attacker.posX, attacker.posY, target);
    }
    
    /**
     * Checks the first box of every cell in the given animation, whatever the tick, against the
     * actor's current second box, and stops at the first overlap.
     */
    public static boolean collidesAny(final ActorBase prop, final int animation, final ActorBase actor) {
        final int sheet = prop.kind;
        final int posX = prop.posX;
        final int posY = prop.posY;
        final int actorSheet = actor.kind;
        final int actorCell = findCell(actorSheet, actor.frame, actor.timer);
        int pos = SpriteAtlas.cellData[actorSheet][actorCell].length - 8;
        final int actorX = actor.posX;
        final int actorY = actor.posY;
        final int left = GameUtil.readShortAt(SpriteAtlas.cellData[actorSheet][actorCell], pos) + actorX;
        pos += 2;
        final int top = GameUtil.readShortAt(SpriteAtlas.cellData[actorSheet][actorCell], pos) + actorY;
        pos += 2;
        final int right = GameUtil.readShortAt(SpriteAtlas.cellData[actorSheet][actorCell], pos) + actorX;
        pos += 2;
        final int bottom = GameUtil.readShortAt(SpriteAtlas.cellData[actorSheet][actorCell], pos) + actorY;
        for (int i = 0; i < SpriteAtlas.frameTable[sheet][animation].length / 2; i++) {
            final int cell = SpriteAtlas.frameTable[sheet][animation][1 + i * 2] & 0xFF;
            int boxPos = SpriteAtlas.cellData[sheet][cell].length - 16;
            final int boxLeft = GameUtil.readShortAt(SpriteAtlas.cellData[sheet][cell], boxPos) + posX;
            boxPos += 2;
            final int boxTop = GameUtil.readShortAt(SpriteAtlas.cellData[sheet][cell], boxPos) + posY;
            boxPos += 2;
            final int boxRight = GameUtil.readShortAt(SpriteAtlas.cellData[sheet][cell], boxPos) + posX;
            boxPos += 2;
            if (GameUtil.rectsIntersect(boxLeft, boxTop, boxRight, GameUtil.readShortAt(SpriteAtlas.cellData[sheet][cell], boxPos) + posY, left, top, right, bottom)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Draws the cell current at this tick and returns true only on the animation's last tick; for
     * example, with length 8, tick 15 reduces to 7 and returns true.
     */
    public static boolean drawFrame(final Graphics graphics, final int sheet, final int animation, int tick, final int x, final int y, final int flip) {
        final int length = SpriteAtlas.frameTable[sheet][animation][SpriteAtlas.frameTable[sheet][animation].length - 2] & 0xFF;
        tick %= length;
        final boolean wideFrameX = (SpriteAtlas.sheetInfo[sheet * 2] & 0x1) != 0x0;
        final boolean wideFrameY = (SpriteAtlas.sheetInfo[sheet * 2] & 0x2) != 0x0;
        final boolean wideCellX = (SpriteAtlas.sheetInfo[sheet * 2] & 0x4) != 0x0;
        final boolean wideCellY = (SpriteAtlas.sheetInfo[sheet * 2] & 0x8) != 0x0;
        // Matches load: only sheets above 89 have box bytes, and drawCell must leave them out of
        // its part count.
        final boolean hasBoxes = sheet > 89;
        for (int i = 0; i < SpriteAtlas.frameTable[sheet][animation].length / 2; i++) {
            if ((SpriteAtlas.frameTable[sheet][animation][i * 2] & 0xFF) > tick) {
                drawCell(graphics, sheet, SpriteAtlas.frameTable[sheet][animation][1 + i * 2] & 0xFF, x, y, flip, wideFrameX, wideFrameY, wideCellX, wideCellY, hasBoxes);
                break;
            }
        }
        if (tick == length - 1) {
            return true;
        }
        return false;
    }
    
    /**
     * Maps the internal bits (1 horizontal mirror, 2 vertical mirror, 4 rotation) to the MIDP
     * Sprite transform constants that drawRegion expects; for example, 3 maps to a 180-degree
     * rotation.
     */
    private static int transformCode(final int transform) {
        switch (transform) {
            default: {
                return 0;
            }
            case 1: {
                return 2;
            }
            case 2: {
                return 1;
            }
            case 3: {
                return 3;
            }
            case 4: {
                return 5;
            }
            case 5: {
                return 7;
            }
            case 6: {
                return 4;
            }
            case 7: {
                return 6;
            }
        }
    }
    
    /**
     * Uses inclusive corners against a fixed area 240 wide and 283 high (0..239 by 0..282).
     */
    public static boolean overlapsScreen(final int x, final int y, final int width, final int height) {
        return GameUtil.rectsIntersect(x, y, x + width - 1, y + height - 1, 0, 0, 239, 282);
    }
    
    /**
     * Fills a column of width 2*radius from y down to the bottom of a 283-high area, adds outer
     * edges and inner bands when radius exceeds 4, then caps it with an ellipse radius high. For
     * example, radius 10 gives edges of 2 and bands of 4, leaving a centre strip of 8 in
     * colors[0].
     */
    public static void drawShadowCircle(final Graphics graphics, final int x, final int y, final int radius, final int[] colors) {
        if (radius <= 0) {
            return;
        }
        graphics.setClip(0, 0, 240, 283);
        graphics.setColor(colors[0]);
        graphics.fillRect(x - radius, y, radius * 2, 283 - y);
        if (radius > 4) {
            graphics.setColor(colors[2]);
            final int edge = radius * 24 / 100;
            graphics.fillRect(x + radius - edge, y, edge, 283 - y);
            graphics.fillRect(x - radius, y, edge, 283 - y);
            final int band = radius * 40 / 100;
            graphics.setColor(colors[1]);
            graphics.fillRect(x + radius - edge - band, y, band, 283 - y);
            graphics.fillRect(x - radius + edge, y, band, 283 - y);
        }
        graphics.setColor(colors[0]);
        graphics.fillArc(x - radius, y - radius / 2, radius * 2, radius, 180, 360);
    }
    
    /**
     * Like drawShadowCircle, but the column runs from the top down to y and its half-width is
     * radius * scale; for example, radius 3 and scale 2 give half-width 6, so edges of 1 and bands
     * of 2 are drawn.
     */
    public static void drawShadowBar(final Graphics graphics, final int x, final int y, final int radius, final int scale, final int[] colors) {
        if (radius <= 0) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(colors[0]);
        graphics.fillRect(x - radius * scale, 0, radius * 2 * scale, y);
        if (radius * scale > 4) {
            graphics.setColor(colors[2]);
            final int edge = radius * scale * 24 / 100;
            graphics.fillRect(x + radius * scale - edge, 0, edge, y);
            graphics.fillRect(x - radius * scale, 0, edge, y);
            final int band = radius * scale * 40 / 100;
            graphics.setColor(colors[1]);
            graphics.fillRect(x + radius * scale - edge - band, 0, band, y);
            graphics.fillRect(x - radius * scale + edge, 0, band, y);
        }
        graphics.setColor(colors[0]);
        graphics.fillArc(x - radius * scale, y - radius * scale / 2, radius * 2 * scale, radius * scale, 180, 360);
    }
}
