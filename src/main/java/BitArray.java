/**
 * Packs on/off flags eight to a byte, flag i at bit i%8 of byte i/8, and lists the set ones in
 * rising order through one cursor that nextSetBit advances and resetCursor rewinds. Sizes round up
 * to whole bytes, so size 10 gives 16 positions.
 */
public final class BitArray
{
    private final byte[] bits;
    private int cursor = -1;

    public BitArray(int size)
    {
        bits = new byte[(size + 7) / 8];
    }

    public void setBit(int index)
    {
        bits[index >> 3] |= 1 << (index & 7);
    }

    public boolean getBit(int index)
    {
        return (bits[index >> 3] & (1 << (index & 7))) != 0;
    }

    public void clearAll()
    {
        for (int i = 0; i < bits.length; i++)
        {
            bits[i] = 0;
        }
    }

    public void resetCursor()
    {
        cursor = -1;
    }

    // The next set bit after the cursor, -1 at the end
    public int nextSetBit()
    {
        while (++cursor < bits.length * 8)
        {
            if (getBit(cursor))
            {
                return cursor;
            }
        }
        return -1;
    }
}
