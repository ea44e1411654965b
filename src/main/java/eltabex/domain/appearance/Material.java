/*
 * Material couples a named set of surface attributes (per-channel colors and textures) with a
 * physical width and height, and persists them in two ways. Java serialization goes through
 * writeObject/readObject, which must write and read the same four fields in the same order. The
 * XML path runs through save, load and loadProps. loadProps upgrades older property files to the
 * current PropVersion before load builds the Material from them. Every mutator fires changedEvt so
 * observers see edits; setImages and setSize can return without changing anything, and then no
 * event fires.
 */
package eltabex.domain.appearance;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.NamedPyroObject;

import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.MatUtil;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/**
 * Encapsulates information on how objects appear.
 */

public class Material extends NamedPyroObject implements IMaterial {

	//==================================
	// static members
	//==================================

	private static final long serialVersionUID = 1L;

	/**
	 * The ordinal of each constant is written into property files as the version number, so new
	 * versions must be appended at the end and existing ones never reordered.
	 */
	private static enum PropVersion {
		VERSION_0000,
		VERSION_0001, // added Version prop, Size prop
		VERSION_0002; // added Specular prop

		/**
		 * Returns the last declared constant, so adding a constant automatically makes it the
		 * version that save writes.
		 */
		public static PropVersion curr() {return values()[values().length-1];}
	}

	/**
	 * The keys below are the entry names in the XML property file; the second argument is the
	 * default or the value type.
	 */
	private static final TypedProp<Integer> PROP_VERSION =        new TypedProp<>       ("version", 0);
	private static final TypedProp<String>  PROP_MAT_NAME =       new TypedProp<>       ("name", String.class);
	private static final TypedProp<UnitDouble>  PROP_WIDTH =      new TypedProp<>("width", new UnitDouble(1.0, SI.METER));
	private static final TypedProp<UnitDouble>  PROP_HEIGHT =     new TypedProp<>("height", new UnitDouble(1.0, SI.METER));
	/**
	 * Only present in VERSION_0000 files; loadProps converts it into unit-bearing width/height and
	 * removes it.
	 */
	private static final TypedProp<String>  PROP_UNITS =          new TypedProp<>       ("length_unit", SI.METER.toString());

	//==================================
	// instance members
	//==================================
	
	private UnitDouble d_width, d_height;
	/**
	 * Holds every channel's color and texture; images are replaced by building a new attribute
	 * object rather than mutating this one.
	 */
	private IMatAttrs d_material;

	public Material(String name, IMatAttrs mat) {
		this(name, mat, PROP_WIDTH.defVal, PROP_HEIGHT.defVal);
	}
	
	public Material(String name, IMatAttrs mat, UnitDouble width, UnitDouble height) {
		super(name);
		d_material = mat;
		d_width = width;
		d_height = height;
	}

	@Override
	public boolean equals(Object obj) {
		// Identity equality keeps each instance distinct as a map key; content comparison is done
		// separately by pseudoEquals and pseudoHashCode.
		return obj == this;
	}

	@Override
	public Material clone() {
		return (Material) super.clone();
	}
	
	/**
	 * Two materials match when names are equal, widths and heights agree within 1e-12, and the
	 * attributes compare equal after this side's images are made hashable.
	 */
	public boolean pseudoEquals(Material mat) {
		if(mat == this) return true;
		if(mat == null) return false;
		if(!getName().equals(mat.getName())) return false;
		if(!d_width.epsilonEquals(mat.d_width, 1e-12)) return false;
		if(!d_height.epsilonEquals(mat.d_height, 1e-12)) return false;
		IMatAttrs mat1 = MatUtil.makeImagesHashable(d_material);
		if(!mat1.equals(mat.d_material)) return false;
		return true;
	}

	/**
	 * Sums the hash codes of the same parts pseudoEquals compares: name, width, height and the
	 * hashable form of the attributes.
	 */
	public int pseudoHashCode() {
		int result = getName().hashCode()
				+ d_width.hashCode()
				+ d_height.hashCode();
		IMatAttrs mat1 = MatUtil.makeImagesHashable(d_material);
		result += mat1.hashCode();
		return result;
	}

	/**
	 * Images are collected in MatChannel declaration order, skipping untextured channels;
	 * setImages relies on this same order to map a list back onto channels.
	 */
	public List<IImage> getImages() {
		List<IImage> result = new ArrayList<>();
		for(MatChannel chan : MatChannel.values()) {
			Texture tex = d_material.getTexture(chan);
			if(tex != null) result.add(tex.image);
		}
		return result;
	}

	/**
	 * Walks the channels in the same order as getImages, consuming one image per textured channel.
	 * For example, if only the first and third channels have textures, images.get(0) goes to the
	 * first and images.get(1) to the third. Does nothing for an empty list or non-MatAttrs
	 * attributes.
	 */
	public void setImages(List<? extends IImage> images) throws IOException {
		if(images.isEmpty() ||
				!(d_material instanceof MatAttrs))
			return;
		MatAttrs mat = (MatAttrs) d_material;
		int i = 0;
		for(MatChannel chan : MatChannel.values()) {
			Texture tex = d_material.getTexture(chan);
			if(tex != null)
				mat = mat.applyTexture(chan, tex.apply(images.get(i++)));
		}
		d_material = mat;
		changedEvt();
	}

	public void setAttributes(IMatAttrs attrs) {
		d_material = attrs;
		changedEvt();
	}

	@Override
	public IMatAttrs getAttributes() {
		return d_material;
	}

	/**
	 * Returns null when the channel has no texture.
	 */
	public BufferedImage getBufferedImage(MatChannel chan) {
		Texture tex = d_material.getTexture(chan);
		return (tex != null) ? tex.image.toBufferedImage() : null;
	}

	public UnitDouble getWidth() {return d_width;}

	protected void setWidth(UnitDouble width) {
		d_width = width;
		changedEvt();
	}

	public UnitDouble getHeight() {return d_height;}

	protected void setHeight(UnitDouble height) {
		d_height = height;
		changedEvt();
	}

	/**
	 * Fires a change event only when the width or the height actually differs, unlike
	 * setWidth/setHeight which always fire.
	 */
	public void setSize(UnitDouble width, UnitDouble height) {
		if(d_width.equals(width) && d_height.equals(height)) return;
		d_width = width;
		d_height = height;
		changedEvt();
	}

	/**
	 * Invalid as soon as any textured channel has an image that reports itself invalid; untextured
	 * channels are ignored.
	 */
	public boolean isValid() {
		for(MatChannel chan : MatChannel.values()) {
			Texture tex = d_material.getTexture(chan);
			if(tex != null && !tex.image.isValid()) return false;
		}
		return true;
	}

	/**
	 * Redraws the image into a new TYPE_INT_RGB buffer of the same size, so the result has no
	 * alpha channel; null passes through.
	 */
	public static BufferedImage makeSafe(BufferedImage img) {
		if(img == null) return null;
		BufferedImage newImg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D gr = newImg.createGraphics();
		gr.drawImage(img, null, 0, 0);
		gr.dispose();
		return newImg;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer("[[Texture]");
		for(MatChannel chan : MatChannel.values()) {
			// Channels the attributes don't support are omitted; textures are shown by file base
			// name only.
			if(!MatUtil.isSupported(d_material, chan)) continue;
			Color color = d_material.getColor(chan);
			Texture tex = d_material.getTexture(chan);
			buf.append(chan.name());
			buf.append(": ");
			if(color != null) {
				buf.append("color=");
				buf.append(color.toString());
				buf.append(" ");
			}
			if(tex != null && tex.image != null) {
				buf.append("tex=");
				buf.append(new File(tex.image.getFilename()).getName());
				buf.append(" ");
			}
		}
		buf.append("]");
		return buf.toString();
	}
	
	//==================================
	// Load/Save
	//==================================

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Stream format number; readObject reads and ignores it.
		out.writeInt(1);
		
		// make sure that textures know they're going to be saved into this stream
		if(out instanceof IPropertySet) { // sanity check
			((IPropertySet) out).set(Texture.PROP_CACHE_IN_STREAM, true);
		} else {
			System.err.println("Texture not saved with material: ObjectOutputStream was not an IPropertySet.");
		}

		// This order (attributes, width, height) must match readObject exactly.
		out.writeObject(d_material);
		out.writeObject(d_width);
		out.writeObject(d_height);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.readInt();
		d_material = (IMatAttrs) in.readObject();
		d_width =  (UnitDouble) in.readObject();
		d_height =  (UnitDouble) in.readObject();
	}

	//------

	public void save(File basedir, String propsFilename) throws IOException {
		TeciProps props = new TeciProps();
		props.set(PROP_MAT_NAME, getName());
		props.set(PROP_VERSION, PropVersion.curr().ordinal());
		props.set(PROP_WIDTH, getWidth());
		props.set(PROP_HEIGHT, getHeight());

		// Texture paths are stored relative to basedir, so load can resolve them against the
		// directory it is given.
		getAttributes().save(props, tex -> FilenameManager.getRelativeFilename(basedir, new File(tex.getFilename()), false, true));

		File file = new File(basedir, propsFilename);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			props.storeToXML(out, null);
		} catch(Throwable errorIn) {
			if(errorIn instanceof IOException)
				throw (IOException) errorIn;
			throw new IOException(errorIn);
		} finally {
			if(out != null)
				out.close();
		}
	}

	public static Material load(File basedir, String propsFilename) throws IOException {
		TeciProps props = loadProps(new File(basedir, propsFilename));
		String matname = props.getString(PROP_MAT_NAME);
		// Falls back to the properties file name without its extension.
		if(matname == null)
			matname = FilenameManager.splitFilename(propsFilename)[0];
		UnitDouble width = props.getUnitDouble(PROP_WIDTH);
		UnitDouble height = props.getUnitDouble(PROP_HEIGHT);

		// texture filenames are resolved relative to basedir
		IMatAttrs matAttrs = IMatAttrs.load(props, filename -> {
		    return ImageManager.getImage(new File(basedir, filename).getAbsolutePath(), 3, 0);
		});

		return new Material(matname, matAttrs, width, height);
	}

	private static TeciProps loadProps(File file) throws IOException {
		try(InputStream in = new FileInputStream(file)) {
			TeciProps props = new TeciProps();
			props.loadFromXML(in);
			int version = props.getInt(PROP_VERSION);

			// VERSION_0000 files hold plain numbers in a separate length unit. For example,
			// length_unit "1" with width 3 becomes a width of 3 ft. Missing sizes default to 1 m
			// expressed in that unit. The diffuse texture is taken from the file's base name, with
			// a white diffuse color.
			if(version < PropVersion.VERSION_0001.ordinal()) {
				String filename = FilenameManager.splitFilename(file.getName())[0];
				props.set(PROP_MAT_NAME, filename);

				Unit unit = getLenUnit(props);
				double width = props.getDouble(PROP_WIDTH.key, PROP_WIDTH.defVal.getValue(unit));
				double height = props.getDouble(PROP_HEIGHT.key, PROP_HEIGHT.defVal.getValue(unit));
				props.set(PROP_WIDTH, new UnitDouble(width, unit));
				props.set(PROP_HEIGHT, new UnitDouble(height, unit));
				props.remove(PROP_UNITS);

				props.set(PROP_VERSION, PropVersion.curr().ordinal());
				props.set("diffuse.tex", FilenameManager.splitFilename(file.getName())[0]);
				IMatAttrs.DIFFUSE_COLOR.save(props, tex -> "", Color.WHITE);
			}

			// Uses the version read from the file, not the one just updated above, so VERSION_0000
			// files pass through this step as well and get the default specular color.
			if(version < PropVersion.VERSION_0002.ordinal()) {
				IMatAttrs.SPECULAR_COLOR.save(props, tex -> "", IMatAttrs.SPECULAR_COLOR.defVal);
			}

			return props;
		}
	}

	/**
	 * Legacy codes "0" and "1" mean metres and feet. Any other string is parsed as a unit. A
	 * missing, unparsable or non-length unit falls back to metres, and in the last two cases a
	 * message is printed.
	 */
	private static Unit getLenUnit(TeciProps props) {
		String unitStr = props.getString(PROP_UNITS);
		if(unitStr == null)
			return SI.METER;
		if(unitStr.equals(Integer.toString(0)))
			return SI.METER;
		else if(unitStr.equals(Integer.toString(1)))
			return NonSI.FOOT;
		try {
			Unit unit = Unit.valueOf(unitStr);
			if(UnitDouble.areCompatible(unit, SI.METER))
				return unit;
			String err = Intl.intl("Incompatible unit: %s");
			err = String.format(err, unitStr);
			System.err.println(err);
		} catch(java.lang.IllegalArgumentException e) {
			String err = Intl.intl("Unrecognized unit: %s");
			err = String.format(err, unitStr);
			System.err.println(err);
		}
		return SI.METER;
	}
}
