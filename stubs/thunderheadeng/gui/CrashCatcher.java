/* Stand-in for the thunderheadeng Swing toolkit: CrashCatcher. */
package thunderheadeng.gui;

/** CrashCatcher. */
public final class CrashCatcher
{
}
