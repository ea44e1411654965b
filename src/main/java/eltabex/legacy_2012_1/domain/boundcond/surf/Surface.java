package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.awt.Color;

import eltabex.legacy_2012_1.domain.ARecordObject;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;

import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.MatAttrs;

/**
 * A surface of a 2012.1 model (FDS SURF): colour, texture, and the SURF parameters that give its
 * kind (burner, layered solid, or another boundary).
 */
public class Surface extends ARecordObject implements IMaterial
{
	static final long serialVersionUID = 1L;

	private final Color d_color;
	private TextureInfo d_texInfo;

	public Surface(String name, Color color, TextureInfo texInfo)
	{
		super(name);
		d_color = color;
		d_texInfo = texInfo;
	}

	public Color getColor()
	{
		return d_color;
	}

	/** @return the texture and its size, null if the surface has none */
	public TextureInfo getTextureInfo()
	{
		return d_texInfo;
	}

	public void setTextureInfo(TextureInfo texInfo)
	{
		d_texInfo = texInfo;
		changedEvt();
	}

	/** @return whether FDS defines this surface itself */
	public boolean isPredefined()
	{
		for (PredefSurf p : PredefSurf.values()) {
			// The match is exact and case-sensitive, so a surface named "inert" is not predefined.
			if (p.name().equals(getName()))
				return true;
		}
		return false;
	}

	/** @return the kind of boundary, from the SURF parameters: layered if it has MATL_ID, a burner if it has a heat release rate */
	public ISurfDesc getSurfDesc()
	{
		// Only the presence of the keys counts, not their values, and MLRPUA counts as burning
		// just like HRRPUA.
		boolean burns = getParams().getProps().containsKey("HRRPUA") || getParams().getProps().containsKey("MLRPUA");
		// MATL_ID wins: with both MATL_ID and a rate, the surface is layered with a manual
		// reaction, not a burner.
		if (getParams().getProps().containsKey("MATL_ID"))
			return new LayeredSurfDesc(burns ? new Fuel.ManualReac() : null);
		// With neither key the result is null, meaning another boundary kind.
		return burns ? new BurnerSurfDesc() : null;
	}

	@Override
	public IMatAttrs getAttributes()
	{
		// Only the colour reaches rendering. The texture is not passed here.
		return new MatAttrs(d_color, null, 0);
	}
}
