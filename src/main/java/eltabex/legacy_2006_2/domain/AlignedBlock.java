/*
 * Models a box obstruction that FDS gets directly as an OBST record. It adds three flags to the
 * common box state: permit hole and sawtooth, both on by default, and thicken, off by default.
 * fillExtraRecords writes the flags into the record, and imprint copies them. The block is solid
 * and is not split into blocks.
 */
package eltabex.legacy_2006_2.domain;

import java.awt.Color;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.io.FDSInputRecord;

/** An obstruction of a 2006.2 model (FDS 4 OBST record): a box with a material per face. */
public class AlignedBlock extends AAlignedFDSObject
{
	static final long serialVersionUID = 1L;

	private boolean d_permitHole = true;
	private boolean d_sawtooth = true;
	private boolean d_thicken = false;

	public AlignedBlock(UnitPoint3D min, UnitPoint3D max, String name, Color color, Material material)
	{
		super(min, max, name, color, material);
	}

	/** @return the block of a file before version 16 */
	public static AlignedBlock fromLegacy(eltabex.legacy_2006_2.legacy.v16.AlignedBlock legacy)
	{
		// The block is built with face 0's material first; each face index then gets its own
		// material from the legacy block once the common state has been taken.
		AlignedBlock b = new AlignedBlock(legacy.getMinPoint(), legacy.getMaxPoint(), legacy.getName(), legacy.getColor(),
			legacy.getMaterial(0));
		AAlignedFDSObject.fromLegacy(legacy, b);
		for (int i = 0; i < NUM_FACES; i++)
			b.setMaterial(i, legacy.getMaterial(i));
		b.d_permitHole = legacy.permitsHole();
		b.d_sawtooth = legacy.isSawtoothed();
		b.d_thicken = legacy.isThickened();
		return b;
	}

	public boolean permitsHole()
	{
		return d_permitHole;
	}

	public void setPermitsHole(boolean permit)
	{
		d_permitHole = permit;
	}

	public boolean isSawtoothed()
	{
		return d_sawtooth;
	}

	public void setIsSawtoothed(boolean sawtooth)
	{
		d_sawtooth = sawtooth;
	}

	public boolean isThickened()
	{
		return d_thicken;
	}

	public void setIsThickened(boolean thicken)
	{
		d_thicken = thicken;
	}

	@Override
	protected void fillExtraRecords(FDSInputRecord record)
	{
		// Each flag is written as a boolean under its FDS keyword.
		record.setValue("PERMIT_HOLE", d_permitHole);
		record.setValue("SAWTOOTH", d_sawtooth);
		record.setValue("THICKEN", d_thicken);
	}

	@Override
	protected void imprint(Object other)
	{
		// The common state is taken first; the flags come only from another AlignedBlock, so
		// imprinting any other kind leaves them unchanged.
		super.imprint(other);
		if (other instanceof AlignedBlock) {
			d_permitHole = ((AlignedBlock) other).d_permitHole;
			d_sawtooth = ((AlignedBlock) other).d_sawtooth;
			d_thicken = ((AlignedBlock) other).d_thicken;
		}
	}

	@Override
	public String getFDSType()
	{
		return "OBST";
	}

	@Override
	public String getTypeDescription()
	{
		return "Obstruction";
	}

	@Override
	public boolean isRasterizable()
	{
		return false;
	}

	@Override
	public boolean isSolid()
	{
		return true;
	}

	@Override
	public IFDSFragGenerator getInteriorFragGenerator()
	{
		return null;
	}
}
