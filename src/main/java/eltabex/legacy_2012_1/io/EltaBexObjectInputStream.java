package eltabex.legacy_2012_1.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Serialized;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;
import eltabex.legacy_2012_1.thunderheadeng.util.Warning;

import thunderheadeng.util.WarningReport;

/**
 * Reads model files of EltaBex 2012.1 (format versions 20 to 48) into the 2012.1 model. A class an
 * old file names is read as the 2012.1 record of that name where the legacy folder holds one, else
 * as the current class of that name.
 */
public class EltaBexObjectInputStream extends ObjectInputStream
{
	/** The first and last format versions of 2012.1 files. */
	private static final int FIRST_VERSION = 20, LAST_VERSION = 48;

	private static final String LEGACY = "eltabex.legacy_2012_1.";

	/** Classes of 2012.1 files that now stand elsewhere than the package rule gives. */
	private static final Map<String, String> MOVED = Map.of("eltabex.domain.geom.FireSpread",
		"eltabex.legacy.v76.domain.geom.FireSpread", "eltabex.geom.TexCoordGenerator",
		"eltabex.legacy.v86.geom.TexCoordGenerator");

	private final int d_version;
	private final Set<String> d_materials;
	private final WarningReport<Warning> d_warnings = new WarningReport<>(Warning.class,
		Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);

	/**
	 * Reads the format code and version.
	 *
	 * @param materials names of the appearance materials of the model being opened into; textures
	 *                  of the file named like one of them are renamed
	 */
	public EltaBexObjectInputStream(InputStream in, Set<String> materials) throws IOException
	{
		super(in);
		byte[] code = new byte[7];
		// The header is seven bytes, and the characters after the first three are the version; a
		// header ending in 0048 gives 48.
		readFully(code);
		try {
			d_version = Integer.parseInt(new String(code).substring(3));
		} catch (NumberFormatException e) {
			throw new IOException(Intl.intl("This is not an EltaBex model file."), e);
		}
		// For versions 30 to 48, an int and an object past the code are read and dropped so that
		// readModel starts at the model. For other versions nothing more is read.
		if (d_version >= 30 && canOpenVersion() && !isNewer()) {
			readInt();
			try {
				readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		}
		d_materials = materials;
	}

	public int getVersion()
	{
		return d_version;
	}

	public boolean canOpenVersion()
	{
		return d_version >= FIRST_VERSION;
	}

	public boolean isNewer()
	{
		return d_version > LAST_VERSION;
	}

	public WarningReport<Warning> getWarnings()
	{
		return d_warnings;
	}

	/** Reads the model, filling what older files lack. */
	public Serialized readModel() throws IOException, ClassNotFoundException
	{
		// Fields that older files lack come from a freshly built default model.
		Serialized ser = (Serialized) readObject();
		Serialized defaults = new Serialized(false);
		if (ser.simParams == null)
			ser.simParams = defaults.simParams;
		if (ser.textures == null)
			ser.textures = defaults.textures;
		if (ser.rastProps == null)
			ser.rastProps = defaults.rastProps;
		if (ser.resultsArchive == null)
			ser.resultsArchive = defaults.resultsArchive;
		if (ser.unprocessedRecords == null)
			ser.unprocessedRecords = "";
		// Runs after the defaults, so ser.textures is not null here.
		renameClashingTextures(ser);
		return ser;
	}

	/** Renames the textures that share a name with an appearance material of the model opened into. */
	private void renameClashingTextures(Serialized ser)
	{
		// Maps each clashing name to its new name, so a texture is renamed once and every surface
		// sharing it gets the same name.
		Map<String, String> renamed = new HashMap<>();
		for (Surface surf : ser.surfmgr) {
			TextureInfo info = surf.getTextureInfo();
			if (info == null || !d_materials.contains(info.getTexID()))
				continue;
			String name = info.getTexID();
			String newName = renamed.get(name);
			if (newName == null) {
				newName = name;
				// Numbers from 2 until the name is free of both the materials and the file's
				// textures: if "Brick" and "Brick (2)" are taken, the texture becomes "Brick (3)".
				for (int i = 2; d_materials.contains(newName) || ser.textures.names().contains(newName); i++)
					newName = name + " (" + i + ")";
				renamed.put(name, newName);
				ser.textures.rename(name, newName);
				d_warnings.addWarning(new Warning(
					String.format(Intl.intl("The texture %s has the name of an appearance of the model."), name),
					String.format(Intl.intl("Renamed the texture to %s."), newName)));
			}
			// Every clashing surface gets a new TextureInfo, also when its texture was renamed for
			// an earlier surface.
			surf.setTextureInfo(new TextureInfo(newName, info.getWidth(), info.getHeight()));
		}
	}

	@Override
	protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException
	{
		ObjectStreamClass desc = super.readClassDescriptor();
		Class<?> local;
		try {
			local = resolveClass(desc);
		} catch (ClassNotFoundException e) {
			// A class that cannot be resolved keeps the file's descriptor.
			return desc;
		}
		// lookup gives null for a class that is not serializable; the file's descriptor is then
		// kept.
		ObjectStreamClass localDesc = ObjectStreamClass.lookup(local);
		// A class whose version id changed since 2012.1 is read by its present fields.
		return localDesc != null && localDesc.getSerialVersionUID() != desc.getSerialVersionUID() ? localDesc : desc;
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
	{
		// Arrays ("[Leltabex....;") are arrays of the class their element name resolves to.
		String name = desc.getName();
		int dims = 0;
		// Counts the leading "[": "[[Leltabex.domain.Grid;" has two dimensions and the element
		// eltabex.domain.Grid.
		while (name.startsWith("[", dims))
			dims++;
		boolean objArray = dims > 0 && name.startsWith("L", dims) && name.endsWith(";");
		String element = objArray ? name.substring(dims + 1, name.length() - 1) : name;
		String legacy = MOVED.get(element);
		// MOVED wins; otherwise eltabex.X maps to eltabex.legacy_2012_1.X, and thunderheadeng.X
		// maps to eltabex.legacy_2012_1.thunderheadeng.X.
		if (legacy == null && element.startsWith("eltabex."))
			legacy = LEGACY + element.substring("eltabex.".length());
		else if (legacy == null && element.startsWith("thunderheadeng."))
			legacy = LEGACY + element;
		// Primitive arrays such as "[I" are not renamed.
		if (legacy != null && (dims == 0 || objArray)) {
			try {
				// An array is rebuilt with the same dimensions around the 2012.1 element name;
				// classes are loaded without being initialized.
				return Class.forName(objArray ? name.substring(0, dims) + "L" + legacy + ";" : legacy, false,
					getClass().getClassLoader());
			} catch (ClassNotFoundException e) {
				// no 2012.1 record of that name: the current class is read
			}
		}
		return super.resolveClass(desc);
	}
}
