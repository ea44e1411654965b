/* Stand-in for the thunderheadeng CAD importer (cad.in), here reading Wavefront OBJ files through de.javagl.obj: the import wizard. */
package thunderheadeng.cad.in;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.swing.JComboBox;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;

/**
 * The wizard of a CAD import: the caller puts the file and its options into a property set, the
 * wizard card asks for the file's length unit and whether its Y axis is up, and
 * {@link #finalizeResult} reads the file.
 */
public class CadImportUI
{
	/** The file to import. */
	public static final IPropertySet.Prop<File> FILE = new IPropertySet.Prop<>("cad.in.file", null);
	/** Where the user's length unit comes from, the first guess of the file's unit. */
	public static final IPropertySet.Prop<IUnitSrc> LENGTH_UNIT_SRC = new IPropertySet.Prop<>("cad.in.lengthUnitSrc", null);
	/** The elevation the imported geometry is raised to. */
	public static final IPropertySet.Prop<UnitDouble> DEF_Z_LOC = new IPropertySet.Prop<>("cad.in.defZLoc", null);
	/** Makes the material of a material name and its attributes. */
	public static final IPropertySet.Prop<BiFunction<String, IMatAttrs, IMaterial>> MAT_FACTORY = new IPropertySet.Prop<>("cad.in.matFactory", null);
	/** The length unit of the file, as chosen. */
	static final IPropertySet.Prop<Unit<?>> FILE_UNIT = new IPropertySet.Prop<>("cad.in.fileUnit", SI.METER);
	/** Whether the file's Y axis points up. */
	static final IPropertySet.Prop<Boolean> Y_UP = new IPropertySet.Prop<>("cad.in.yUp", true);

	private static final Unit<?>[] UNITS = { SI.METER, SI.CENTI(SI.METER), SI.MILLI(SI.METER), NonSI.FOOT, NonSI.INCH };

	private CadImportUI()
	{
	}

	/** The options page of the import. */
	private static class OptionsCard extends AWizardCard<IPropertySet>
	{
		private static final long serialVersionUID = 1L;

		private final JComboBox<Unit<?>> d_unit = new JComboBox<>(UNITS);
		private final guiCheckBox d_yUp = new guiCheckBox(Intl.intl("Y axis points up"), true);

		OptionsCard()
		{
			super(Intl.intl("Import Options"));
			GridBagHelper gbh = new GridBagHelper(this);
			gbh.addRow(Intl.intl("File Units:"), d_unit);
			gbh.addIdentRow(d_yUp, GridBagHelper.REMAINING);
			gbh.finalizeRows();
		}

		@Override
		public void load(IPropertySet props)
		{
			Unit<?> unit = props.get(FILE_UNIT);
			IUnitSrc src = props.get(LENGTH_UNIT_SRC);
			if (!props.isDefined(FILE_UNIT) && src != null && Arrays.asList(UNITS).contains(src.getUnit()))
				unit = src.getUnit();
			d_unit.setSelectedItem(unit);
			d_yUp.setSelected(props.get(Y_UP));
		}

		@Override
		public boolean save(IPropertySet props)
		{
			props.set(FILE_UNIT, (Unit<?>)d_unit.getSelectedItem());
			props.set(Y_UP, d_yUp.isSelected());
			return true;
		}

		@Override
		public AWizardCard<IPropertySet> getNext(IPropertySet props)
		{
			return null;
		}
	}

	public static AWizardCard<IPropertySet> getFirstWizardCard(IPropertySet props)
	{
		return new OptionsCard();
	}

	/** Reads the file as the wizard was told. */
	public static Collection<IGeomImportSession.Node> finalizeResult(IPropertySet props) throws IOException
	{
		return new CadImporter().read(props.get(FILE), props);
	}

	/**
	 * Returns a quad showing the file's drawing behind the model, for formats that have one;
	 * an OBJ file has none.
	 *
	 * @param bounds gives the bounds of the imported geometry
	 */
	public static DisplayGeom createBackgroundQuad(IPropertySet props, Supplier<AABox> bounds)
	{
		return null;
	}

	/** Removes the wizard's own entries from props. */
	public static void cleanup(IPropertySet props)
	{
		props.remove(FILE_UNIT);
		props.remove(Y_UP);
	}
}
