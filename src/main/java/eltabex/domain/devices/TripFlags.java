package eltabex.domain.devices;

/**
 * The bits saying how an alarm trips: 1 latches (FDS LATCH), 2 starts on (FDS INITIAL_STATE).
 */
public final class TripFlags
{
  public static final int LATCH = 1;
  public static final int INITIALLY_ON = 2;

  private TripFlags() {}

  public static boolean latch(int flags)
  {
    return (flags & LATCH) != 0;
  }

  public static boolean initiallyOn(int flags)
  {
    return (flags & INITIALLY_ON) != 0;
  }

  public static int toFlags(boolean latch, boolean initiallyOn)
  {
    // Example: toFlags(true, true) is 3, toFlags(true, false) is 1, toFlags(false, false) is 0.
    return (latch ? LATCH : 0) | (initiallyOn ? INITIALLY_ON : 0);
  }
}
