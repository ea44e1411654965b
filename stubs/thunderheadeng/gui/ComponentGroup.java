/* Stand-in for the thunderheadeng Swing toolkit: ComponentGroup. */
package thunderheadeng.gui;

/** ComponentGroup. */
public class ComponentGroup
{
}
