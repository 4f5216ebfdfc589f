/**
 * Shares a mutable current index and a fixed twelve-entry byte table.
 */
public final class GameSettings
{
    public static int currentIndex = 1;
    public static final byte[] flagTable = {
        1, 2, 1, 1, 1, 1,
        1, 1, 1, 1, 2, 1
    };
}
