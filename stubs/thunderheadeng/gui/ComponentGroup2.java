/* Stand-in for the thunderheadeng Swing toolkit: ComponentGroup2. */
package thunderheadeng.gui;

/** ComponentGroup2. */
public class ComponentGroup2 extends ComponentGroup
{
}
