/*
 * Stand-in for the phone operator's billing service (the in-game purchase), which cannot be had
 * here. It always answers unpaid; only a test's own call to setPaid may change that.
 */
public final class Billing
{
    private static boolean paid;

    public static boolean purchase(String item)
    {
        return paid;
    }

    static void setPaid(boolean value)
    {
        paid = value;
    }
}
