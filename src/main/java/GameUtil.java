/*
 * Static helpers for the game: a shared Random for inclusive ranges, big-endian and packed-integer
 * readers over DataInputStream and byte arrays, rectangle and point tests, integer distance
 * through a bitwise square root, and small clamps and digit counting used by
 * BitmapFont.encodeNumber.
 */
import java.io.DataInputStream;
import java.util.Random;

public final class GameUtil {

    public static Random random = new Random();

    /**
     * Bounds are inclusive and may come in either order; min 3 and max 5 give divisor 3 and a
     * result of 3, 4 or 5. Negating Integer.MIN_VALUE leaves it negative, which the Math.abs on
     * the remainder covers.
     */
    public static int randomInRange( int min, int max ) {
        if ( max == min ) {
            return min;
        }
        if ( max < min ) {
            int temp = min;

            min = max;
            max = temp;
        }
        int divisor = (max - min) + 1;
        int result = random.nextInt();

        if ( result < 0 ) {
            result = -result;
        }
        int mod = Math.abs(result % divisor);

        return mod + min;
    }

    public static int readUByte( DataInputStream in ) throws Exception {
        return in.readUnsignedByte();
    }

    public static byte readSignedByte( DataInputStream in ) throws Exception {
        return in.readByte();
    }

    public static int readUShort( DataInputStream in ) throws Exception {
        return in.readUnsignedShort();
    }

    /**
     * High bit clear: one byte, 0..127. High bit set: its low 7 bits and the next byte form a
     * 15-bit value, so 0x81 0x02 reads as 258.
     */
    public static short readPackedShort( DataInputStream in ) throws Exception {
        int b0 = in.readUnsignedByte();
        if ( 0 == (b0 & 128) ) {
            return (short) b0;
        }

        int b1 = in.readUnsignedByte();
        return (short) (((b0 & 127) << 8) + b1);
    }

    /**
     * Like readPackedShort but signed: the shift pair sign-extends bit 6, so one byte covers
     * -64..63 and 0x7F reads -1; two bytes give a signed 15-bit value, so 0xFF 0xFE reads -2.
     */
    public static short readPackedSignedShort( DataInputStream in ) throws Exception {
        int b0 = in.readUnsignedByte();
        if ( 0 == (b0 & 128) ) {
            return (short) ((byte) (b0 << 1) >> 1);
        }

        int b1 = in.readUnsignedByte();
        return (short) ((((byte) (b0 << 1) >> 1) << 8) + b1);
    }

    /**
     * Reads a header of a count byte and that many two-byte offsets. For any column but the last
     * it returns the last offset minus the offset after col; the last column returns 0. The stream
     * is then skipped startOffset bytes past the header, two more for the last column.
     */
    public static int readTableDelta( DataInputStream in, int col ) throws Exception {
        int colCount = readUByte(in);

        in.skip(col * 2);
        int startOffset = readUShort(in);

        if ( col == colCount - 1 ) {
            in.skip(startOffset + 2);
            return 0;
        }

        int nextOffset = readUShort(in);
        in.skip((colCount - col - 2) * 2);
        int endOffset = readUShort(in);
        in.skip(startOffset);
        return endOffset - nextOffset;
    }

    /**
     * Edges are exclusive, so touching rectangles do not intersect, and a rectangle of zero width
     * never does.
     */
    public static boolean rectsIntersect( int aLeft, int aTop, int aRight, int aBottom, int bLeft, int bTop, int bRight, int bBottom ) {
        return aLeft != aRight && bLeft != bRight && aLeft < bRight && aRight > bLeft && aTop < bBottom && aBottom > bTop;
    }

    public static boolean pointInRect( int px, int py, int x, int y, int w, int h ) {
        return px >= x && px < (x + w) && py >= y && py < (y + h);
    }

    /**
     * Rounds up for positive operands: 7 and 2 give 4.
     */
    public static int ceilDiv( int numerator, int denominator ) {
        return numerator / denominator + (numerator % denominator == 0 ? 0 : 1);
    }

    /**
     * Big-endian and sign-extended through the short cast: 0xFF 0xFE gives -2.
     */
    public static int readShortAt( byte[] data, int offset ) {
        int b0 = data[offset++] & 0xff;
        int b1 = data[offset] & 0xff;
        return (short) ((b0 << 8) + b1);
    }

    public static int readIntAt( byte[] data, int offset ) {
        int b0 = data[offset++] & 0xff;
        int b1 = data[offset++] & 0xff;
        int b2 = data[offset++] & 0xff;
        int b3 = data[offset] & 0xff;
        return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
    }

    public static int distanceSquared( int x1, int y1, int x2, int y2 ) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        return dy * dy + dx * dx;
    }

    public static int distance( int x1, int y1, int x2, int y2 ) {
        return isqrt(distanceSquared(x1, y1, x2, y2));
    }

    /**
     * Bitwise integer square root giving floor(sqrt(n)) for non-negative n; 10 gives 3.
     */
    private static int isqrt( int n ) {
        int root = 0;

        int bit = 0x40000000;
        while ( bit != 0 ) {
            int candidate = root | bit;
            root >>= 1;
            if ( n >= candidate ) {
                n -= candidate;
                root |= bit;
            }
            bit >>= 2;
        }
        return root;
    }

    public static boolean inRange( int value, int min, int max ) {
        return value <= max && value >= min;
    }

    public static int clamp( int value, int min, int max ) {
        if ( value > max ) {
            return max;
        }
        if ( value < min ) {
            return min;
        }
        return value;
    }

    /**
     * Expects 0..99999: anything above 9999 counts as 5 digits and negatives count as 1.
     */
    public static int digitCount( int n ) {
        if ( n > 9999 ) {
            return 5;
        }
        if ( n > 999 ) {
            return 4;
        }
        if ( n > 99 ) {
            return 3;
        }
        if ( n > 9 ) {
            return 2;
        }
        return 1;
    }
}
