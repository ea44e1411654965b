package eltabex.gui.particle;

import java.awt.event.ItemEvent;

import eltabex.Intl;
import eltabex.domain.particle.Particle;

import thunderheadeng.gui.guiComboBox;

/**
 * Chooses the kind of a particle type. Its items are the constants below, which callers compare
 * by reference.
 */
public class PartDescCombo extends guiComboBox<String>
{
	private static final long serialVersionUID = 1L;

	public static final String MASSLESS_TRACER = Intl.intl("Massless Tracer");
	public static final String LIQUID = Intl.intl("Liquid Droplet");
	public static final String SOLID = Intl.intl("Solid");

	public PartDescCombo()
	{
		super(new String[] { MASSLESS_TRACER, LIQUID, SOLID });
	}

	/**
	 * Selects the item of the kind of particle; listeners are told even when it was selected
	 * already, so they always show the kind loaded.
	 */
	public void initDesc(Particle.Type type)
	{
		// Any type other than TRACER and LIQUID shows as SOLID.
		String item = type == Particle.Type.TRACER ? MASSLESS_TRACER
			: type == Particle.Type.LIQUID ? LIQUID : SOLID;
		// Selecting the item already selected raises no item event in Swing, so one is fired by
		// hand.
		if (getSelectedItem() == item)
			fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
		else
			setSelectedItem(item);
	}
}
