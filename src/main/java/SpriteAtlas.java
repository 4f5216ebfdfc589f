import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAtlas
{
    private static byte[][]   frameData;
    private static byte[][][] cellData;
    public static byte[][][]  frameTable;
    private static byte[]     sheetInfo;
    private static Image[]    images;
    private static int        imageCount;
    private static BitArray   loadedSet;
    public static final int[] barColors    = { 16316927, 13369599, 6684842 };
    public static final int[] shadowColors = { 657423, 4066034, 10259684 };
    
    public static void clearAll() {
        frameData = null;
        cellData = null;
        frameTable = null;
        sheetInfo = null;
        images = null;
    }
    
    public static void load(final BitArray bitArray, final byte[] array, final BitArray bitArray2) {
        SpriteAtlas.loadedSet = new BitArray(256);
        SpriteAtlas.imageCount = -1;
        int readUShort = 0;
        int n = -1;
        bitArray.resetCursor();
        final BitArray bitArray3 = new BitArray(256);
        try {
            final DataInputStream dataInputStream = new DataInputStream("/res.dat".getClass().getResourceAsStream("/res.dat"));
            final int unsignedByte = dataInputStream.readUnsignedByte();
            dataInputStream.skip(2L);
            final int[] array2 = new int[unsignedByte];
            for (int i = 0; i < unsignedByte; i++) {
                array2[i] = GameUtil.readUShort(dataInputStream) - readUShort;
                readUShort += array2[i];
            }
            SpriteAtlas.frameTable = new byte[unsignedByte][][];
            SpriteAtlas.cellData = new byte[unsignedByte][][];
            SpriteAtlas.frameData = new byte[unsignedByte][];
            SpriteAtlas.sheetInfo = new byte[unsignedByte * 2];
            int setBit = bitArray.nextSetBit();
            while (setBit >= 0) {
                ++n;
                int n2 = 0;
                while (array[n] < setBit) {
                    n2 += array2[n++];
                }
                if (n2 > 0) {
                    dataInputStream.skip(n2);
                }
                SpriteAtlas.imageCount = read(dataInputStream, n, SpriteAtlas.loadedSet, SpriteAtlas.imageCount);
                final boolean b = (SpriteAtlas.sheetInfo[n * 2] & 0x1) != 0x0;
                final boolean b2 = (SpriteAtlas.sheetInfo[n * 2] & 0x2) != 0x0;
                final boolean b3 = (SpriteAtlas.sheetInfo[n * 2] & 0x4) != 0x0;
                final boolean b4 = (SpriteAtlas.sheetInfo[n * 2] & 0x8) != 0x0;
                final int unsignedByte2 = GameUtil.readUByte(dataInputStream);
                SpriteAtlas.frameTable[n] = new byte[unsignedByte2][];
                bitArray3.clearAll();
                int nextSetBit;
                for (int j = 0; j < unsignedByte2; j++) {
                    final byte signedByte = GameUtil.readSignedByte(dataInputStream);
                    if (j + ((n == 0) ? 0 : (array[n - 1] + 1)) == setBit) {
                        SpriteAtlas.frameTable[n][j] = new byte[signedByte * 2];
                        dataInputStream.readFully(SpriteAtlas.frameTable[n][j]);
                        for (int k = 0; k < signedByte; ++k) {
                            bitArray3.setBit(SpriteAtlas.frameTable[n][j][k * 2 + 1] & 0xFF);
                        }
                        nextSetBit = bitArray.nextSetBit();
                        setBit = nextSetBit;
                    }
                    else {
                        dataInputStream.skip(signedByte * 2);
                    }
                }
                final int unsignedByte3 = GameUtil.readUByte(dataInputStream);
                SpriteAtlas.cellData[n] = new byte[unsignedByte3][];
                for (int l = 0; l < unsignedByte3; ++l) {
                    final byte signedByte2 = GameUtil.readSignedByte(dataInputStream);
                    if (bitArray3.getBit(l)) {
                        readCellData(dataInputStream, n, l, signedByte2, b3, b4, false);
                    }
                    else {
                        // Cell not referenced by a requested animation: consume its data without storing it
                        if (b3) {
                            GameUtil.readPackedSignedShort(dataInputStream);
                        }
                        else {
                            dataInputStream.skip(1L);
                        }
                        if (b4) {
                            GameUtil.readPackedSignedShort(dataInputStream);
                        }
                        else {
                            dataInputStream.skip(1L);
                        }
                        GameUtil.readPackedShort(dataInputStream);
                        GameUtil.readPackedShort(dataInputStream);
                        for (int n3 = 0; n3 < signedByte2; ++n3) {
                            dataInputStream.skip(2L);
                            if (b3) {
                                GameUtil.readPackedSignedShort(dataInputStream);
                            }
                            else {
                                dataInputStream.skip(1L);
                            }
                            if (b4) {
                                GameUtil.readPackedSignedShort(dataInputStream);
                            }
                            else {
                                dataInputStream.skip(1L);
                            }
                        }
                    }
                }
                readFrameData(dataInputStream, n, b, b2);
            }
            int n5 = 0;
            while (++n < 48) {
                n5 += array2[n];
            }
            if (n5 > 0) {
                dataInputStream.skip(n5);
            }
            // Sheets from index 48 on are loaded whole when selected
            while (n < unsignedByte) {
                if (bitArray2.getBit(n)) {
                    SpriteAtlas.imageCount = read(dataInputStream, n, SpriteAtlas.loadedSet, SpriteAtlas.imageCount);
                    final boolean b = (SpriteAtlas.sheetInfo[n * 2] & 0x1) != 0x0;
                    final boolean b2 = (SpriteAtlas.sheetInfo[n * 2] & 0x2) != 0x0;
                    final boolean b3 = (SpriteAtlas.sheetInfo[n * 2] & 0x4) != 0x0;
                    final boolean b4 = (SpriteAtlas.sheetInfo[n * 2] & 0x8) != 0x0;
                    final boolean b5 = n > 89;
                    final int unsignedByte4 = GameUtil.readUByte(dataInputStream);
                    SpriteAtlas.frameTable[n] = new byte[unsignedByte4][];
                    for (int n6 = 0; n6 < unsignedByte4; ++n6) {
                        final byte signedByte3 = GameUtil.readSignedByte(dataInputStream);
                        SpriteAtlas.frameTable[n][n6] = new byte[signedByte3 * 2];
                        dataInputStream.readFully(SpriteAtlas.frameTable[n][n6]);
                    }
                    final int unsignedByte5 = GameUtil.readUByte(dataInputStream);
                    SpriteAtlas.cellData[n] = new byte[unsignedByte5][];
                    for (int n7 = 0; n7 < unsignedByte5; ++n7) {
                        readCellData(dataInputStream, n, n7, GameUtil.readSignedByte(dataInputStream), b3, b4, b5);
                    }
                    readFrameData(dataInputStream, n, b, b2);
                }
                else {
                    dataInputStream.skip(array2[n]);
                }
                ++n;
            }
            dataInputStream.close();
            System.gc();
        }
        catch (final Exception ex) {}
    }
    

    public static void finishLoad() {
        if (++SpriteAtlas.imageCount > 0) {
            SpriteAtlas.images = new Image[SpriteAtlas.imageCount];
            for (int i = 0; i < SpriteAtlas.imageCount; ++i) {
                if (SpriteAtlas.loadedSet.getBit(i)) {
                    SpriteAtlas.images[i] = loadImage(0, i);
                }
            }
        }
        SpriteAtlas.loadedSet = null;
    }
    
    private static void readFrameData(final DataInputStream dataInputStream, final int index, final boolean b, final boolean b2) throws Exception {
        final int unsignedByte = GameUtil.readUByte(dataInputStream);
        SpriteAtlas.frameData[index] = new byte[unsignedByte * (4 + (b ? 1 : 0) + (b2 ? 1 : 0))];
        int n = 0;
        for (int i = 0; i < unsignedByte; ++i) {
            if (b) {
                final short packedShort = GameUtil.readPackedShort(dataInputStream);
                SpriteAtlas.frameData[index][n++] = (byte)(packedShort >> 8);
                SpriteAtlas.frameData[index][n++] = (byte)packedShort;
            }
            else {
                SpriteAtlas.frameData[index][n++] = GameUtil.readSignedByte(dataInputStream);
            }
            if (b2) {
                final short packedShort2 = GameUtil.readPackedShort(dataInputStream);
                SpriteAtlas.frameData[index][n++] = (byte)(packedShort2 >> 8);
                SpriteAtlas.frameData[index][n++] = (byte)packedShort2;
            }
            else {
                SpriteAtlas.frameData[index][n++] = GameUtil.readSignedByte(dataInputStream);
            }
            SpriteAtlas.frameData[index][n++] = GameUtil.readSignedByte(dataInputStream);
            SpriteAtlas.frameData[index][n++] = GameUtil.readSignedByte(dataInputStream);
        }
    }
    
    private static int read(final DataInputStream dataInputStream, final int index, final BitArray bitArray, final int n) throws Exception {
        final int unsignedByte = GameUtil.readUByte(dataInputStream);
        bitArray.setBit(unsignedByte);
        int n2 = n;
        if (unsignedByte > n) {
            n2 = unsignedByte;
        }
        SpriteAtlas.sheetInfo[index * 2 + 1] = (byte)unsignedByte;
        SpriteAtlas.sheetInfo[index * 2] = GameUtil.readSignedByte(dataInputStream);
        return n2;
    }
    
    private static void readCellData(final DataInputStream dataInputStream, final int index, final int index2, final int n, final boolean b, final boolean b2, final boolean b3) throws Exception {
        SpriteAtlas.cellData[index][index2] = new byte[(4 + (b ? 1 : 0) + (b2 ? 1 : 0)) * (n + 1) + 2 + (b3 ? 16 : 0)];
        int n2 = 0;
        if (b) {
            final short packedSignedShort = GameUtil.readPackedSignedShort(dataInputStream);
            final byte[] array = SpriteAtlas.cellData[index][index2];
            final int n3 = n2;
            n2 = n3 + 1;
            array[n3] = (byte)(packedSignedShort >> 8);
            final byte[] array2 = SpriteAtlas.cellData[index][index2];
            final int n4 = n2;
            n2 = n4 + 1;
            array2[n4] = (byte)packedSignedShort;
        }
        else {
            final byte[] array3 = SpriteAtlas.cellData[index][index2];
            final int n5 = n2;
            n2 = n5 + 1;
            array3[n5] = GameUtil.readSignedByte(dataInputStream);
        }
        if (b2) {
            final short packedSignedShort2 = GameUtil.readPackedSignedShort(dataInputStream);
            SpriteAtlas.cellData[index][index2][n2++] = (byte)(packedSignedShort2 >> 8);
            SpriteAtlas.cellData[index][index2][n2++] = (byte)packedSignedShort2;
        }
        else {
            SpriteAtlas.cellData[index][index2][n2++] = GameUtil.readSignedByte(dataInputStream);
        }
        final short packedShort = GameUtil.readPackedShort(dataInputStream);
        SpriteAtlas.cellData[index][index2][n2++] = (byte)(packedShort >> 8);
        SpriteAtlas.cellData[index][index2][n2++] = (byte)packedShort;
        final short packedShort2 = GameUtil.readPackedShort(dataInputStream);
        SpriteAtlas.cellData[index][index2][n2++] = (byte)(packedShort2 >> 8);
        SpriteAtlas.cellData[index][index2][n2++] = (byte)packedShort2;
        for (int i = 0; i < n; ++i) {
            SpriteAtlas.cellData[index][index2][n2++] = GameUtil.readSignedByte(dataInputStream);
            SpriteAtlas.cellData[index][index2][n2++] = GameUtil.readSignedByte(dataInputStream);
            if (b) {
                final short packedSignedShort3 = GameUtil.readPackedSignedShort(dataInputStream);
                SpriteAtlas.cellData[index][index2][n2++] = (byte)(packedSignedShort3 >> 8);
                SpriteAtlas.cellData[index][index2][n2++] = (byte)packedSignedShort3;
            }
            else {
                SpriteAtlas.cellData[index][index2][n2++] = GameUtil.readSignedByte(dataInputStream);
            }
            if (b2) {
                final short packedSignedShort4 = GameUtil.readPackedSignedShort(dataInputStream);
                SpriteAtlas.cellData[index][index2][n2++] = (byte)(packedSignedShort4 >> 8);
                SpriteAtlas.cellData[index][index2][n2++] = (byte)packedSignedShort4;
            }
            else {
                SpriteAtlas.cellData[index][index2][n2++] = GameUtil.readSignedByte(dataInputStream);
            }
        }
        if (b3) {
            for (int j = 0; j < 8; ++j) {
                final short packedSignedShort5 = GameUtil.readPackedSignedShort(dataInputStream);
                SpriteAtlas.cellData[index][index2][n2++] = (byte)(packedSignedShort5 >> 8);
                SpriteAtlas.cellData[index][index2][n2++] = (byte)packedSignedShort5;
            }
        }
    }
    
    public static Image loadImage(final int n, final int n2) {
        try {
            return Image.createImage(new StringBuffer("/").append(n).append(n2).append(".p").toString());
        }
        catch (final Exception ex) {
            return null;
        }
    }
    
    public static void drawClipped(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        if (n5 > 3) {
            graphics.setClip(n6, n7, n4, n3);
        }
        else {
            graphics.setClip(n6, n7, n3, n4);
        }
        drawImageRegion(graphics, image, n, n2, n3, n4, n5, n6, n7);
    }
    
    private static void drawImageRegion(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        if (n5 == 0) {
            graphics.drawImage(image, n6 - n, n7 - n2, 20);
        }
        else {
            graphics.drawRegion(image, n, n2, n3, n4, transformCode(n5), n6, n7, 20);
        }
    }
    
    private static void drawCell(final Graphics graphics, final int n, final int index, final int n2, final int n3, int n4, final boolean b, final boolean b2, final boolean b3, final boolean b4, final boolean b5) {
        int n5 = 0;
        final int n6 = 4 + (b ? 1 : 0) + (b2 ? 1 : 0);
        int n7;
        if (b3) {
            n7 = GameUtil.readShortAt(SpriteAtlas.cellData[n][index], 0);
            n5 += 2;
        }
        else {
            n7 = SpriteAtlas.cellData[n][index][n5++];
        }
        int n8;
        if (b4) {
            n8 = GameUtil.readShortAt(SpriteAtlas.cellData[n][index], n5);
            n5 += 2;
        }
        else {
            n8 = SpriteAtlas.cellData[n][index][n5++];
        }
        final int shortAt = GameUtil.readShortAt(SpriteAtlas.cellData[n][index], n5);
        n5 += 2;
        final int shortAt2 = GameUtil.readShortAt(SpriteAtlas.cellData[n][index], n5);
        n5 += 2;
        if ((n4 & 0x1) != 0x0) {
            n7 = -n7 - shortAt;
        }
        if ((n4 & 0x2) != 0x0) {
            n8 = -n8 - shortAt2;
        }
        if (overlapsScreen(n7 + n2, n8 + n3, shortAt, shortAt2) && shortAt > 0 && shortAt2 > 0) {
            final int n13 = (SpriteAtlas.cellData[n][index].length - n5 - (b5 ? 16 : 0)) / (4 + (b3 ? 1 : 0) + (b4 ? 1 : 0));
            for (int i = 0; i < n13; ++i) {
                final int n14 = SpriteAtlas.cellData[n][index][n5++] & 0xFF;
                final byte b6 = SpriteAtlas.cellData[n][index][n5++];
                int n15;
                if (b3) {
                    n15 = GameUtil.readShortAt(SpriteAtlas.cellData[n][index], n5);
                    n5 += 2;
                }
                else {
                    n15 = SpriteAtlas.cellData[n][index][n5++];
                }
                int n16;
                if (b4) {
                    n16 = GameUtil.readShortAt(SpriteAtlas.cellData[n][index], n5);
                    n5 += 2;
                }
                else {
                    n16 = SpriteAtlas.cellData[n][index][n5++];
                }
                int n17 = n14 * n6;
                int n18;
                if (b) {
                    n18 = GameUtil.readShortAt(SpriteAtlas.frameData[n], n17);
                    n17 += 2;
                }
                else {
                    n18 = (SpriteAtlas.frameData[n][n17++] & 0xFF);
                }
                int n22;
                if (b2) {
                    n22 = GameUtil.readShortAt(SpriteAtlas.frameData[n], n17);
                    n17 += 2;
                }
                else {
                    n22 = (SpriteAtlas.frameData[n][n17++] & 0xFF);
                }
                final int n20 = SpriteAtlas.frameData[n][n17++] & 0xFF;
                final int n21 = SpriteAtlas.frameData[n][n17] & 0xFF;
                if ((n4 & 0x1) != 0x0) {
                    n15 = -n15 - n20;
                }
                if ((n4 & 0x2) != 0x0) {
                    n16 = -n16 - n21;
                }
                // Rotated parts swap the meaning of horizontal and vertical mirroring, for this part only
                int n23 = n4;
                if (b6 > 3) {
                    if (n4 == 1) {
                        n23 = 2;
                    }
                    else if (n4 == 2) {
                        n23 = 1;
                    }
                }
                drawClipped(graphics, SpriteAtlas.images[SpriteAtlas.sheetInfo[n * 2 + 1] & 0xFF], n18, n22, n20, n21, n23 ^ b6, n15 + n2, n16 + n3);
            }
        }
    }
    
    private static int findCell(final int n, final int n2, final int n3) {
        final int n4 = n3 % (SpriteAtlas.frameTable[n][n2][SpriteAtlas.frameTable[n][n2].length - 2] & 0xFF);
        for (int i = 0; i < SpriteAtlas.frameTable[n][n2].length / 2; i++) {
            if ((SpriteAtlas.frameTable[n][n2][i * 2] & 0xFF) > n4) {
                return SpriteAtlas.frameTable[n][n2][1 + i * 2] & 0xFF;
            }
        }
        return -1;
    }
    
    public static boolean collidesCell(final int n, final int n2, final int n3, final int n4, final int n5, final ActorBase actor) {
        final int sheet = actor.kind;
        final int animation = actor.frame;
        final int frameTick = actor.timer;
        final int posX = actor.posX;
        final int posY = actor.posY;
        final int cell = findCell(n, n2, n3);
        int n6 = SpriteAtlas.cellData[n][cell].length - 16;
        final int n7 = GameUtil.readShortAt(SpriteAtlas.cellData[n][cell], n6) + n4;
        n6 += 2;
        final int n8 = GameUtil.readShortAt(SpriteAtlas.cellData[n][cell], n6) + n5;
        n6 += 2;
        final int n9 = GameUtil.readShortAt(SpriteAtlas.cellData[n][cell], n6) + n4;
        n6 += 2;
        final int n10 = GameUtil.readShortAt(SpriteAtlas.cellData[n][cell], n6) + n5;
        final int cell2 = findCell(sheet, animation, frameTick);
        int n11 = SpriteAtlas.cellData[sheet][cell2].length - 8;
        final int n12 = GameUtil.readShortAt(SpriteAtlas.cellData[sheet][cell2], n11) + posX;
        n11 += 2;
        final int n13 = GameUtil.readShortAt(SpriteAtlas.cellData[sheet][cell2], n11) + posY;
        n11 += 2;
        final int n14 = GameUtil.readShortAt(SpriteAtlas.cellData[sheet][cell2], n11) + posX;
        n11 += 2;
        return GameUtil.rectsIntersect(n7, n8, n9, n10, n12, n13, n14, GameUtil.readShortAt(SpriteAtlas.cellData[sheet][cell2], n11) + posY);
    }
    
    public static boolean collides(final ActorBase actor, final ActorBase actor2) {
        return collidesCell(actor.kind, actor.frame, actor.timer, actor.posX, actor.posY, actor2);
    }
    
    public static boolean collidesAny(final ActorBase prop, final int n, final ActorBase actor) {
        final int sheet = prop.kind;
        final int posX = prop.posX;
        final int posY = prop.posY;
        final int sheet2 = actor.kind;
        final int cell = findCell(sheet2, actor.frame, actor.timer);
        int n2 = SpriteAtlas.cellData[sheet2][cell].length - 8;
        final int posX2 = actor.posX;
        final int posY2 = actor.posY;
        final int n3 = GameUtil.readShortAt(SpriteAtlas.cellData[sheet2][cell], n2) + posX2;
        n2 += 2;
        final int n4 = GameUtil.readShortAt(SpriteAtlas.cellData[sheet2][cell], n2) + posY2;
        n2 += 2;
        final int n5 = GameUtil.readShortAt(SpriteAtlas.cellData[sheet2][cell], n2) + posX2;
        n2 += 2;
        final int n6 = GameUtil.readShortAt(SpriteAtlas.cellData[sheet2][cell], n2) + posY2;
        for (int i = 0; i < SpriteAtlas.frameTable[sheet][n].length / 2; i++) {
            final int n7 = SpriteAtlas.frameTable[sheet][n][1 + i * 2] & 0xFF;
            int n8 = SpriteAtlas.cellData[sheet][n7].length - 16;
            final int n9 = GameUtil.readShortAt(SpriteAtlas.cellData[sheet][n7], n8) + posX;
            n8 += 2;
            final int n10 = GameUtil.readShortAt(SpriteAtlas.cellData[sheet][n7], n8) + posY;
            n8 += 2;
            final int n11 = GameUtil.readShortAt(SpriteAtlas.cellData[sheet][n7], n8) + posX;
            n8 += 2;
            if (GameUtil.rectsIntersect(n9, n10, n11, GameUtil.readShortAt(SpriteAtlas.cellData[sheet][n7], n8) + posY, n3, n4, n5, n6)) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean drawFrame(final Graphics graphics, final int n, final int n2, int n3, final int n4, final int n5, final int n6) {
        final int n7 = SpriteAtlas.frameTable[n][n2][SpriteAtlas.frameTable[n][n2].length - 2] & 0xFF;
        n3 %= n7;
        final boolean b = (SpriteAtlas.sheetInfo[n * 2] & 0x1) != 0x0;
        final boolean b2 = (SpriteAtlas.sheetInfo[n * 2] & 0x2) != 0x0;
        final boolean b3 = (SpriteAtlas.sheetInfo[n * 2] & 0x4) != 0x0;
        final boolean b4 = (SpriteAtlas.sheetInfo[n * 2] & 0x8) != 0x0;
        final boolean b5 = n > 89;
        for (int i = 0; i < SpriteAtlas.frameTable[n][n2].length / 2; i++) {
            if ((SpriteAtlas.frameTable[n][n2][i * 2] & 0xFF) > n3) {
                drawCell(graphics, n, SpriteAtlas.frameTable[n][n2][1 + i * 2] & 0xFF, n4, n5, n6, b, b2, b3, b4, b5);
                break;
            }
        }
        if (n3 == n7 - 1) {
            return true;
        }
        return false;
    }
    
    private static int transformCode(final int n) {
        switch (n) {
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
    
    public static boolean overlapsScreen(final int n, final int n2, final int n3, final int n4) {
        return GameUtil.rectsIntersect(n, n2, n + n3 - 1, n2 + n4 - 1, 0, 0, 239, 282);
    }
    
    public static void drawShadowCircle(final Graphics graphics, final int n, final int n2, final int n3, final int[] array) {
        if (n3 <= 0) {
            return;
        }
        graphics.setClip(0, 0, 240, 283);
        graphics.setColor(array[0]);
        graphics.fillRect(n - n3, n2, n3 * 2, 283 - n2);
        if (n3 > 4) {
            graphics.setColor(array[2]);
            final int n4 = n3 * 24 / 100;
            graphics.fillRect(n + n3 - n4, n2, n4, 283 - n2);
            graphics.fillRect(n - n3, n2, n4, 283 - n2);
            final int n5 = n3 * 40 / 100;
            graphics.setColor(array[1]);
            graphics.fillRect(n + n3 - n4 - n5, n2, n5, 283 - n2);
            graphics.fillRect(n - n3 + n4, n2, n5, 283 - n2);
        }
        graphics.setColor(array[0]);
        graphics.fillArc(n - n3, n2 - n3 / 2, n3 * 2, n3, 180, 360);
    }
    
    public static void drawShadowBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int[] array) {
        if (n3 <= 0) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(array[0]);
        graphics.fillRect(n - n3 * n4, 0, n3 * 2 * n4, n2);
        if (n3 * n4 > 4) {
            graphics.setColor(array[2]);
            final int n5 = n3 * n4 * 24 / 100;
            graphics.fillRect(n + n3 * n4 - n5, 0, n5, n2);
            graphics.fillRect(n - n3 * n4, 0, n5, n2);
            final int n6 = n3 * n4 * 40 / 100;
            graphics.setColor(array[1]);
            graphics.fillRect(n + n3 * n4 - n5 - n6, 0, n6, n2);
            graphics.fillRect(n - n3 * n4 + n5, 0, n6, n2);
        }
        graphics.setColor(array[0]);
        graphics.fillArc(n - n3 * n4, n2 - n3 * n4 / 2, n3 * 2 * n4, n3 * n4, 180, 360);
    }
}
