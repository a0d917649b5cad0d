package pl.beltavia.babymonitor;

/**
 * Stand-in for the billing service: the user has not paid and has no trial. Only a test's own
 * call may set it otherwise.
 */
public final class Billing {
    private static boolean purchased;

    public static boolean isPurchasedOrTrial() {
        return purchased;
    }

    public static void setPurchasedForTest(boolean value) {
        purchased = value;
    }
}
