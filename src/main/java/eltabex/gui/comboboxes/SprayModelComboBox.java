package eltabex.gui.comboboxes;

import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.particle.Particle;

/**
 * Chooses one of the model's spray models.
 */
public class SprayModelComboBox extends PyroComboBox<SprayModel>
{
	public SprayModelComboBox(SprayModelMgr mgr)
	{
		super(mgr, SprayModel.class);
	}

	/** Selects the first spray model whose particles are of the given type, if there is one. */
	public void selectFirstOfType(Particle.Type type)
	{
		for (int i = 0; i < getItemCount(); i++)
		{
			SprayModel m = getItemAt(i);
			// Skips a null entry and models without a particle. When none matches, the selection
			// stays unchanged.
			if (m != null && m.getParticle() != null && m.getParticle().getType() == type)
			{
				setSelectedIndex(i);
				return;
			}
		}
	}
}
