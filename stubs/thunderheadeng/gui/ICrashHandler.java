/* Stand-in for the thunderheadeng Swing toolkit: ICrashHandler. */
package thunderheadeng.gui;

/** ICrashHandler. */
public interface ICrashHandler
{
}
