/* Stand-in for the thunderheadeng Swing toolkit: Mediator. */
package thunderheadeng.gui;

/** Mediator. */
public class Mediator
{
}
