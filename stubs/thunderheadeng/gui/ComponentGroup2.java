/* Stand-in for the thunderheadeng Swing toolkit: a component group made from its members. */
package thunderheadeng.gui;

import java.awt.Component;

/** A {@link ComponentGroup} given all its members at once. */
public class ComponentGroup2 extends ComponentGroup
{
	public ComponentGroup2(Component... comps)
	{
		super(comps);
	}
}
