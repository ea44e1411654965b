/* Stand-in for the thunderheadeng Swing toolkit: Application. */
package thunderheadeng.gui;

/** Application. */
public abstract class Application
{
}
