package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;

import thunderheadeng.units.UnitDouble;

/**
 * Reads the SURF records of an FDS 5 file: colour and texture, the rest of the fields (and the
 * ramps they name) as the surface's parameters. A texture image beside the file goes into the
 * model's texture database.
 */
public class SurfaceParser extends AFDS5Parser
{
	public SurfaceParser(FDS5ParsingInfo info, RampParser ramps)
	{
		super(info, ramps);
	}

	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("SURF");
	}

	@Override
	protected boolean process(Params rec) throws FDSRecordFormatException
	{
		String name = rec.takeString("ID");
		if (name == null)
			throw new FDSRecordFormatException(rec.rec, Intl.intl("A SURF record needs an ID."));
		if (model().surfmgr.get(name) != null) {
			addWarning(rec, String.format(Intl.intl("Surface %s is already defined."), name), Intl.intl("Ignoring the record."));
			return true;
		}
		Surface surf = new Surface(name, rec.takeColor(), takeTexture(rec));
		keepRest(rec, surf);
		model().surfmgr.add(surf);
		return true;
	}

	private TextureInfo takeTexture(Params rec) throws FDSRecordFormatException
	{
		String map = rec.takeString("TEXTURE_MAP");
		Double width = rec.takeDouble("TEXTURE_WIDTH");
		Double height = rec.takeDouble("TEXTURE_HEIGHT");
		if (map == null)
			return null;
		String file = getParsingInfo().getFile();
		File img = file != null ? new File(new File(file).getAbsoluteFile().getParentFile(), map) : null;
		if (img != null && img.isFile() && !model().textures.names().contains(map)) {
			try {
				getParsingInfo().getContainer().getTextureDBMgr().addToDB(img);
			} catch (IOException e) {
				addWarning(rec, String.format(Intl.intl("Unable to read texture %s."), map), Intl.intl("Keeping the texture name only."));
			}
		}
		return new TextureInfo(map, new UnitDouble(width != null ? width : 1, SI.METER),
			new UnitDouble(height != null ? height : 1, SI.METER));
	}
}
