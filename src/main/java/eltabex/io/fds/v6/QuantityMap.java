package eltabex.io.fds.v6;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;

import thunderheadeng.util.Pair;

/**
 * <p>The quantity map class is responsible for converting between FDS quantity specs
 * and Eltabex quantity objects.</p>
 */
public class QuantityMap {

	/**
	 * Not registered in either name map in this class, so parsing it here yields an
	 * unknown-quantity error unless a matching species or material exists.
	 */
	public static final String CONTROL = "CONTROL";

	/** Value of the device quantity field, link temperature. */
	public static final String LINK_TEMPERATURE = "LINK TEMPERATURE";

	/** Value of the device quantity field, spot obscuration. */
	public static final String SPOT_OBSCURATION = "spot obscuration";

	/** Value of the device quantity field, chamber obscuration. */
	public static final String CHAMBER_OBSCURATION = "CHAMBER OBSCURATION";

	/** Value of the device quantity field, sprinkler link temperature. */
	public static final String SPRINKLER_LINK_TEMPERATURE = "SPRINKLER LINK TEMPERATURE";

	/** Value of the device quantity field, aspiration readings. */
	public static final String ASPIRATION = "ASPIRATION";

	/** Value of the device quantity field, heat flow. */
	public static final String HEAT_FLOW = "HEAT FLOW";

	/** Value of the device quantity field, mass flow. */
	public static final String MASS_FLOW = "MASS FLOW";

	/** Value of the device quantity field, volume flow. */
	public static final String VOLUME_FLOW = "VOLUME FLOW";

	/** Value of the device quantity field, cable temperatures. */
	public static final String CABLE_TEMPERATURE = "CABLE TEMPERATURE";

	/** Special spec value for the time quantity. */
	public static final String FDS_TIME = "TIME";


	private final Map<Quantity, String> d_pyroToFDSMap = new HashMap<>();

	private final Map<String, IQuantity> d_fdsToPyroPredefMap = new HashMap<>();

	private final Map<String, Quantity> d_fdsToPyroObjMap = new HashMap<>();

	private final List<Pair<String, Quantity>> d_fdsToPyroLegPostfixMap = new ArrayList<>();

	/**
	 * <p>Constructor.</p>
	 */
	public QuantityMap() {
		mapPredef(Quantity.ABSORPTION_COEFFICIENT, "ABSORPTION COEFFICIENT", "ABSORPTION_COEFFICIENT");
		mapPredef(Quantity.AVERAGE_SPECIFIC_HEAT, "AVERAGE SPECIFIC HEAT");
		mapPredef(Quantity.BACKGROUND_PRESSURE, "BACKGROUND PRESSURE");
		mapPredef(Quantity.CONDUCTIVITY, "CONDUCTIVITY");
		mapPredef(Quantity.DENSITY, "DENSITY");
		mapPredef(Quantity.DIVERGENCE, "DIVERGENCE");
		mapPredef(Quantity.ENTHALPY, "ENTHALPY");
		mapPredef(Quantity.SENSIBLE_ENTHALPY, "SENSIBLE ENTHALPY");
		mapPredef(Quantity.EXTINCTION_COEFFICIENT, "EXTINCTION COEFFICIENT", "extinction coefficient");
		mapPredef(Quantity.FED, "FED");
		mapPredef(Quantity.FIC, "FIC");
		mapPredef(Quantity.H, "H");
		mapPredef(Quantity.HRRPUA, "HRRPUA");
		mapPredef(Quantity.HRRPUV, "HRRPUV");
		mapPredef(Quantity.MIXTURE_FRACTION, "MIXTURE FRACTION", "MIXTURE_FRACTION");
		mapPredef(Quantity.OPTICAL_DENSITY, "OPTICAL DENSITY");
		mapPredef(Quantity.PRESSURE, "PRESSURE");
		mapPredef(Quantity.RADIATIVE_HEAT_FLUX_GAS, "RADIATIVE HEAT FLUX GAS");
		mapPredef(Quantity.RELATIVE_HUMIDITY, "RELATIVE HUMIDITY");
		mapPredef(Quantity.SPECIFIC_ENTHALPY, "SPECIFIC ENTHALPY");
		mapPredef(Quantity.SPECIFIC_SENSIBLE_ENTHALPY, "SPECIFIC SENSIBLE ENTHALPY");
		mapPredef(Quantity.SPECIFIC_HEAT, "SPECIFIC HEAT");
		mapPredef(Quantity.TEMPERATURE, "TEMPERATURE");
		mapPredef(Quantity.THERMOCOUPLE, "THERMOCOUPLE");
		mapPredef(Quantity.U_VELOCITY, "U-VELOCITY");
		mapPredef(Quantity.V_VELOCITY, "V-VELOCITY");
		mapPredef(Quantity.W_VELOCITY, "W-VELOCITY");
		mapPredef(Quantity.VELOCITY, "VELOCITY");
		mapPredef(Quantity.VISCOSITY, "VISCOSITY");
		mapPredef(Quantity.VISIBILITY, "VISIBILITY", "visibility");

		mapPredef(Quantity.ADIABATIC_SURFACE_TEMPERATURE, "ADIABATIC SURFACE TEMPERATURE", "ADIABATIC_SURFACE_TEMPERATURE");
		mapPredef(Quantity.BACK_WALL_TEMPERATURE, "BACK WALL TEMPERATURE", "BACK_WALL_TEMPERATURE");
		mapPredef(Quantity.BURNING_RATE, "BURNING RATE", "BURNING_RATE");
		mapPredef(Quantity.CONVECTIVE_FLUX, "CONVECTIVE HEAT FLUX", "CONVECTIVE_FLUX");
		mapPredef(Quantity.FRICTION_VELOCITY, "FRICTION VELOCITY");
		mapPredef(Quantity.GAS_TEMPERATURE, "GAS TEMPERATURE");
		mapPredef(Quantity.GAUGE_HEAT_FLUX, "GAUGE HEAT FLUX", "GAUGE_HEAT_FLUX");
		mapPredef(Quantity.HEAT_FLUX, "NET HEAT FLUX", "HEAT_FLUX");
		mapPredef(Quantity.HEAT_TRANSFER_COEFFICIENT, "HEAT TRANSFER COEFFICIENT", "HEAT_TRANSFER_COEFFICIENT");
		mapPredef(Quantity.INCIDENT_HEAT_FLUX, "INCIDENT HEAT FLUX", "INCIDENT_HEAT_FLUX");
		mapPredef(Quantity.INSIDE_WALL_TEMPERATURE, "INSIDE WALL TEMPERATURE", "INSIDE_WALL_TEMPERATURE");
		mapPredef(Quantity.NORMAL_VELOCITY, "NORMAL VELOCITY", "NORMAL_VELOCITY");
		mapPredef(Quantity.PRESSURE_COEFFICIENT, "PRESSURE COEFFICIENT", "PRESSURE_COEFFICIENT");
		mapPredef(Quantity.RADIATIVE_FLUX, "RADIATIVE HEAT FLUX", "RADIATIVE_FLUX");
		mapPredef(Quantity.RADIOMETER, "RADIOMETER");
		mapPredef(Quantity.SOLID_CONDUCTIVITY, "SOLID CONDUCTIVITY");
		mapPredef(Quantity.SOLID_SPECIFIC_HEAT, "SOLID SPECIFIC HEAT");
		mapPredef(Quantity.SURFACE_DENSITY, "SURFACE DENSITY");
		mapPredef(Quantity.WALL_TEMPERATURE, "WALL TEMPERATURE", "WALL_TEMPERATURE");
		mapPredef(Quantity.WALL_THICKNESS, "WALL THICKNESS", "WALL_THICKNESS");

		mapPredef(Quantity.HEAT_FLOW, HEAT_FLOW);
		mapPredef(Quantity.HEAT_FLOW_WALL, "HEAT FLOW WALL");
		mapPredef(Quantity.HRR, "HRR");
		mapPredef(Quantity.MASS_FLOW, MASS_FLOW);
		mapPredef(Quantity.MASS_FLOW_WALL, "MASS FLOW WALL");
		mapPredef(Quantity.VOLUME_FLOW, VOLUME_FLOW);
		mapPredef(Quantity.VOLUME_FLOW_WALL, "VOLUME FLOW WALL");

		mapPredef(Quantity.LAYER_HEIGHT, "LAYER HEIGHT");
		mapPredef(Quantity.LOWER_TEMPERATURE, "LOWER TEMPERATURE");
		mapPredef(Quantity.PATH_OBSCURATION, "PATH OBSCURATION", "path obscuration");
		mapPredef(Quantity.TRANSMISSION, "TRANSMISSION");
		mapPredef(Quantity.UPPER_TEMPERATURE, "UPPER TEMPERATURE");

		mapPredef(Quantity.CHAMBER_OBSCURATION, CHAMBER_OBSCURATION);
		mapPredef(Quantity.LINK_TEMPERATURE, LINK_TEMPERATURE);
		mapPredef(Quantity.SPRINKLER_LINK_TEMPERATURE, SPRINKLER_LINK_TEMPERATURE);
		mapPredef(Quantity.ACTUATED_SPRINKLERS, "ACTUATED SPRINKLERS");

		mapPredef(Quantity.CPU_TIME, "CPU TIME");
		mapPredef(Quantity.CPU_TIME_PER_STEP, "CPU TIME PER STEP");
		mapPredef(Quantity.DEPOSITION_VELOCITY, "DEPOSITION VELOCITY");
		mapPredef(Quantity.ITERATION, "ITERATION");
		mapPredef(Quantity.NUMBER_OF_PARTICLES, "NUMBER OF PARTICLES");
		mapPredef(Quantity.OPEN_NOZZLES, "OPEN NOZZLES");
		mapPredef(Quantity.PRESSURE_ZONE, "PRESSURE ZONE");
		// Same text as FDS_TIME.
		mapPredef(Quantity.TIME, "TIME");
		mapPredef(Quantity.TIME_STEP, "TIME STEP");
		mapPredef(Quantity.TURBULENCE_RESOLUTION, "TURBULENCE RESOLUTION");
		mapPredef(Quantity.WALL_CLOCK_TIME, "WALL CLOCK TIME");
		mapPredef(Quantity.WALL_CLOCK_TIME_ITERATIONS, "WALL CLOCK TIME ITERATIONS");

		mapPredef(Quantity.CELL_U, "CELL U");
		mapPredef(Quantity.CELL_V, "CELL V");
		mapPredef(Quantity.CELL_W, "CELL W");
		mapPredef(Quantity.YPLUS, "YPLUS");
		mapPredef(Quantity.PDPA, "PDPA");
		mapPredef(Quantity.INTEGRATED_INTENSITY, "INTEGRATED INTENSITY");

		mapPredef(Quantity.HRRPUL, "HRRPUL");
		mapPredef(Quantity.EXTINCTION, "EXTINCTION");
		mapPredef(Quantity.NORMALIZED_HEATING_RATE, "NORMALIZED HEATING RATE");
		mapPredef(Quantity.NORMALIZED_HEAT_RELEASE_RATE, "NORMALIZED HEAT RELEASE RATE");
		mapPredef(Quantity.RADIATION_LOSS, "RADIATION LOSS");

		mapPredef(Quantity.CHEMISTRY_ITER, "CHEMISTRY SUBITERATIONS");


		mapObj(Quantity.PART_ACMPUA, "AMPUA");
		mapObj(Quantity.PART_CPUA, "CPUA");
		mapObj(Quantity.PART_MASS_FLUX_X, "PARTICLE FLUX X");
		mapObj(Quantity.PART_MASS_FLUX_Y, "PARTICLE FLUX Y");
		mapObj(Quantity.PART_MASS_FLUX_Z, "PARTICLE FLUX Z");
		mapObj(Quantity.PART_MPUA, "MPUA");
		mapObj(Quantity.PART_MPUV, "MPUV");

		mapObj(Quantity.SPEC_AMPUA, "AMPUA_Z");
		mapObj(Quantity.SPEC_CPUA, "CPUA_Z");
		mapObj(Quantity.SPEC_MASS_FLUX, "MASS FLUX");
		mapObj(Quantity.SPEC_MASS_FLUX_X, "MASS FLUX X");
		mapObj(Quantity.SPEC_MASS_FLUX_Y, "MASS FLUX Y");
		mapObj(Quantity.SPEC_MASS_FLUX_Z, "MASS FLUX Z");
		mapObj(Quantity.SPEC_MPUA, "MPUA_Z");
		mapObj(Quantity.SPEC_MPUV, "MPUV_Z");
		mapObj(Quantity.SPEC_MASS_FRACTION, "MASS FRACTION");
		mapObj(Quantity.SPEC_VOLUME_FRACTION, "VOLUME FRACTION");
		// "DENSITY", "VISIBILITY" and "OPTICAL DENSITY" are deliberately also predefined.
		// tryParseObjQuantity uses that overlap to fall back to the gas-phase quantity when no
		// species is given.
		mapObj(Quantity.SPEC_DENSITY, "DENSITY");
		mapObj(Quantity.SPEC_VISIBILITY, "VISIBILITY");
		mapObj(Quantity.SPEC_OPTICAL_DENSITY, "OPTICAL DENSITY");


		mapObj(Quantity.AERO_VOLUME_FRACTION, "AEROSOL VOLUME FRACTION");
		mapObj(Quantity.SPEC_SURFACE_DEPOSITION, "SURFACE DEPOSITION");
		mapObj(Quantity.MATL_SOLID_DENSITY, "SOLID DENSITY");

		mapObj(Quantity.HVAC_AIRCOIL_HEAT_EXCHANGE, "AIRCOIL HEAT EXCHANGE");
		mapObj(Quantity.HVAC_DUCT_DENSITY, "DUCT DENSITY");
		mapObj(Quantity.HVAC_DUCT_MASS_FLOW, "DUCT MASS FLOW");
		mapObj(Quantity.HVAC_DUCT_MASS_FRACTION, "DUCT MASS FRACTION");
		mapObj(Quantity.HVAC_DUCT_TEMPERATURE, "DUCT TEMPERATURE");
		mapObj(Quantity.HVAC_DUCT_VELOCITY, "DUCT VELOCITY");
		mapObj(Quantity.HVAC_DUCT_VOLUME_FLOW, "DUCT VOLUME FLOW");
		mapObj(Quantity.HVAC_DUCT_VOLUME_FRACTION, "DUCT VOLUME FRACTION");
		mapObj(Quantity.HVAC_FILTER_LOADING, "FILTER LOADING");
		mapObj(Quantity.HVAC_FILTER_LOSS, "FILTER LOSS");
		mapObj(Quantity.HVAC_NODE_DENSITY, "NODE DENSITY");
		mapObj(Quantity.HVAC_NODE_MASS_FRACTION, "NODE MASS FRACTION");
		mapObj(Quantity.HVAC_NODE_PRESSURE, "NODE PRESSURE");
		mapObj(Quantity.HVAC_NODE_TEMPERATURE, "NODE TEMPERATURE");
		mapObj(Quantity.HVAC_NODE_VOLUME_FRACTION, "NODE VOLUME FRACTION");
		mapObj(Quantity.HVAC_NODE_PRESSURE_DIFFERENCE, "NODE PRESSURE DIFFERENCE");
	}

	/**
	 * <p>Map the given quantity object to the given FDS name.</p>
	 *
	 * @param quantity
	 * @param fdsName
	 */
	private void mapObj(Quantity quantity, String fdsName) {
		mapObj(quantity, fdsName, null);
	}

	/**
	 * <p>Map the given quantity object to the given FDS name.</p>
	 *
	 * @param quantity
	 * @param fdsName
	 * @param legPostfix if not <code>null</code>, a postfix that follows the object name in
	 * the FDS quantity name of a quantity referencing an object on a leg.
	 */
	private void mapObj(Quantity quantity, String fdsName, String legPostfix) {
		// Where a name is also registered by mapPredef, each map keeps its own entry, because they
		// are separate maps. The reverse map for this Quantity gets fdsName.
		d_fdsToPyroObjMap.put(fdsName, quantity);
		d_pyroToFDSMap.put(quantity, fdsName);
		if (legPostfix != null)
			d_fdsToPyroLegPostfixMap.add(new Pair<>(legPostfix, quantity));
	}

	/**
	 * <p>Map the given predefined quantity object to the given FDS names. The
	 * <code>Quantity</code> should be a predefined quantity.</p>
	 *
	 * @param quantity
	 * @param names
	 */
	private void mapPredef(Quantity quantity, String... names) {
		// Predefined quantities take no objects, so create() needs no arguments.
		assert quantity.getNumArgs() == 0;
		mapPredef(quantity.create(), names);
	}

	/**
	 * Every alias maps to the same IQuantity instance when parsing. Only the first name is written
	 * back when rendering, so the first alias is the one emitted to FDS, for example "ABSORPTION
	 * COEFFICIENT" and not "ABSORPTION_COEFFICIENT". A later mapPredef or mapObj with the same
	 * Quantity overwrites the rendered name.
	 */
	private void mapPredef(IQuantity quantity, String... names) {
		for (String name : names)
			d_fdsToPyroPredefMap.put(name, quantity);
		if (quantity.get().getNumArgs() == 0)
			d_pyroToFDSMap.put(quantity.get(), names[0]);
	}

	/**
	 * <p>Parse the quantity specification in the given field.</p>
	 *
	 * @param info
	 * @param record
	 * @param fieldName
	 * @param particleField the name of the field in the parent record that
	 * contains the particle field name; may be <code>null</code>
	 * @param specField the name of the field in the parent record that
	 * contains the spec field name; may be <code>null</code>
	 * @param required is the quantity required?
	 * @param materialField the name of the field in the parent record that
	 * contains the material field name; may be <code>null</code>
	 * @param ductField the name of the field in the parent record that
	 * contains the duct field name; may be <code>null</code>
	 * @param nodeField the name of the field in the parent record that
	 * contains the node field name; may be <code>null</code>
	 * @return the quantity object, or <code>null</code> if missing and not required
	 * @throws FDSRecordFormatException on format error
	 */
	public IQuantity parseQuantity(
			FDSParsingInfo info,
			FDSParseRecord record,
			String fieldName,
			String particleField,
			String specField,
			String materialField,
			String ductField,
			String nodeField,
			boolean required) throws FDSRecordFormatException {
		// A missing field is distinct from an unknown name. Only a missing field can return null,
		// and only when the quantity is not required.
		String name = record.getString(fieldName);
		if (name == null) {
			if (required)
				throw new FDSRecordFormatException(record, Intl.intl("Quantity missing."));

			return null;
		}

		// A null field name means that companion type is never supplied. Quantities needing that
		// type then fail, or fall back to their pattern.
		return parseQuantity(info, record, name,
				particleField == null ? null : record.get(particleField),
				specField == null ? null : record.get(specField),
				materialField == null ? null : record.get(materialField),
				ductField == null ? null : record.get(ductField),
				nodeField == null ? null : record.get(nodeField));
	}

	/**
	 * <p>Parse the quantity specification with the given name, the particle
	 * name, and spec name.</p>
	 *
	 * @param info
	 * @param record
	 * @param name
	 * @param particle the particle specified in an associated field, or
	 * <code>null</code> if not specified
	 * @param ductSpec the duct spec values from an associated field, either a <code>String</code>,
	 * per the option field format, a list per the list field format, or <code>null</code> if missing
	 * @param nodeSpec
	 * @param specSpec the external spec values from an associated field, either a <code>String</code>,
	 * per the option field format, a list per the list field format, or <code>null</code> if missing
	 * @param materialSpec
	 * @return the quantity object
	 * @throws FDSRecordFormatException on format error
	 */
	public IQuantity parseQuantity(
			FDSParsingInfo info,
			FDSParseRecord record,
			String name,
			Object particle,
			Object specSpec,
			Object materialSpec,
			Object ductSpec,
			Object nodeSpec) throws FDSRecordFormatException {

		// First check for any objects. If we detect an object, the FDS name and
		// the returned quantity name are the same. I.e. "DENSITY" ==
		// Quantity.SPEC_DENSITY, filter, spec = "DENSITY" -> "DENSITY".
		IQuantity qty = tryParseObjQuantity(info, record, name, particle, specSpec, materialSpec, ductSpec, nodeSpec);
		// Object quantities are tried first, so a name in both maps resolves to the object form
		// whenever its companion field is present. Reordering these lookups would silently turn
		// species density into plain gas density.
		if (qty != null) {
			return qty;
		}

		qty = d_fdsToPyroPredefMap.get(name);
		if (qty != null)
			return qty;

		// Check for the special postfixed names for quantities referencing
		// objects on each leg.
		for (Pair<String, Quantity> pair : d_fdsToPyroLegPostfixMap) {
			// i > 0 requires a non-empty object name before the postfix, so a name that starts
			// with the postfix is skipped. Only the first occurrence is used, so for "A_X_X" with
			// postfix "_X" the object name is "A".
			int i = name.indexOf(pair.v1);
			if (i > 0) {
				String objName = name.substring(0, i);

				// Leg postfix quantities are assumed to take exactly one object.
				assert pair.v2.requiredTypes.length == 1;
				// A failed lookup for one postfix is swallowed, and the next postfix is tried. If
				// none matches, control falls through to the species, material and unknown-name
				// checks.
				try {
					IPyroObject obj = findObject(
							info,
							record,
							pair.v2.requiredTypes[0],
							pair.v2.typeFilters[0],
							objName,
							name);
					return pair.v2.create(obj);
				} catch (FDSRecordFormatException e) {
				}
			}
		}

		// Finally, handle the weird case of someone specifying a species or
		// material (and we don't know it yet).
		final ExSpec spec = info.findObject(ExSpec.class, name);
		// If we have an external spec with the given name, assume we should
		// interpret it as the species mass fraction.
		if (spec != null)
			return Quantity.SPEC_MASS_FRACTION.create(spec);

		// Species names take priority over material names. A name shared by both becomes a species
		// mass fraction.
		final Material mtl = info.findObject(Material.class, name);
		// If we have a material with the given name, assume we should
		// interpret it as the material density.
		if (mtl != null)
			return Quantity.MATL_DENSITY.create(mtl);

		throw new FDSRecordFormatException(
				record,
				String.format(Intl.intl("Unknown quantity: %s"), name));
	}

	/**
	 * Resolves names that need a named object (particle, species, material, duct, node) from the
	 * companion fields. Returns null only when the name is not an object quantity at all, so the
	 * caller can go on to the predefined and leg lookups. Once the name is known as an object
	 * quantity, this method either returns a quantity or throws.
	 */
	private IQuantity tryParseObjQuantity(
			FDSParsingInfo info,
			FDSParseRecord record,
			String name,
			Object particle,
			Object specSpec,
			Object materialSpec,
			Object ductSpec,
			Object nodeSpec)
					throws FDSRecordFormatException {
		// First check for quantities that we expect to operate on a named
		// object, such as a particle or external spec.
		final Quantity qty = d_fdsToPyroObjMap.get(name);
		// A name can sit in both maps, as "DENSITY", "VISIBILITY" and "OPTICAL DENSITY" do. Then
		// the predefined quantity is the fallback when no companion field is given at all.
		if (qty != null) {
			// Do a pattern ID for the quantity here. If filter and spec are
			// default, then we will use the predefined quantity.
			final IQuantity predef = d_fdsToPyroPredefMap.get(name);
			final boolean isPattern = predef != null;

			// Gather up multiple args of the same type and pass them as a List
			// to spec.
			List<String> errorTypes = new ArrayList<>(); // List of missing types.
			List<IPyroObject> objList = new ArrayList<>(qty.getNumArgs());
			int idx = 0;
			// requiredTypes must group arguments of the same type next to each other. Each run of
			// one type is read from the single companion field for that type. A String value
			// serves every arg in the run, and a List supplies one name per position.
			while (idx < qty.getNumArgs()) {
				final Class type = qty.requiredTypes[idx];
				int typeCnt = 1;
				// Count how many args of this type there are.
				int i = idx + 1;
				while (i < qty.getNumArgs() && qty.requiredTypes[i].equals(type)) {
					typeCnt++;
					i++;
				}

				// With a run of two of one type and a list value, positions 0 and 1 of the list
				// fill args idx and idx+1. A list shorter than the run makes get(j) throw, which
				// surfaces as an IndexOutOfBoundsException rather than a format error.
				Object typeSpec = getObjVal(type, particle, specSpec, materialSpec, ductSpec, nodeSpec);

				for (int j = 0; j < typeCnt; j++) {
					if (typeSpec == null) {
						// A null is still added so that objList keeps one slot per argument. When
						// any type is missing, the list is never used, because the method returns
						// the pattern or throws.
						errorTypes.add(TVEntryPoints.ep(type).getCategoryName());
						objList.add(null);
					} else {
						String objName = typeSpec instanceof String ? ((String)typeSpec) : ((List<String>)typeSpec).get(j);
						IPyroObject obj = findObject(info, record, type, qty.typeFilters[idx + j], objName, name);
						objList.add(obj);
					}
				}

				idx += typeCnt;
			}

			/* If the quantity is used as a pattern and all quantity params are missing */
			if (isPattern && errorTypes.size() == qty.requiredTypes.length) {
				/* ...use as a pattern */
				return predef;
			}
			// Only the first missing type is reported, even when several are missing.
			if (!errorTypes.isEmpty()) {
				String typeName = errorTypes.get(0);
				String msg = String.format(Intl.intl("Use of quantity, %1$s, requires a %2$s to be specified."),
						name, typeName);

				throw new FDSRecordFormatException(record, msg);
			} else {
				assert objList.size() == qty.requiredTypes.length;
				return qty.create(objList.toArray(new IPyroObject[objList.size()]));
			}
		}

		return null;
	}

	/**
	 * <p>Search a parsed FDS input file to find an object of the specified
	 * type and name, matching a filter expression.</p>
	 *
	 * @param info
	 * @param record for error reporting
	 * @param type the object type to find
	 * @param name the object name to find
	 * @param filter a filter expression, which should evaluate to
	 * a <code>true</code> value for matching objects
	 * @param fdsSpecName the FDS quantity name, for error reporting
	 * @return the object
	 * @throws FDSRecordFormatException if no matching object was found, with
	 * <code>record</code> as the record that caused the exception
	 */
	private IPyroObject findObject(
			FDSParsingInfo info,
			FDSParseRecord record,
			final Class type,
			Predicate filter,
			String name,
			String fdsSpecName) throws FDSRecordFormatException {
		String typeName = TVEntryPoints.ep(type).getCategoryName();
		IPyroObject obj = info.findObject(type, name);
		if (obj == null) {
			String msg = String.format(Intl.intl("Could not find %1$s, %2$s, needed for quantity, %3$s."),
					typeName, name, fdsSpecName);
			throw new FDSRecordFormatException(record, msg);
		}
		// The filter's toString() is shown to the user, so filters should describe themselves
		// readably.
		if (!filter.test(obj)) {
			String msg = String.format(Intl.intl("Invalid %1$s for quantity, %2$s: %3$s"), typeName, fdsSpecName, filter.toString());
			throw new FDSRecordFormatException(record, msg);
		}

		return obj;
	}

	/**
	 * <p>Render the given quantity as the FDS quantity spec in the given field.</p>
	 *
	 * @param record
	 * @param quantityField the name of the field to write the quantity
	 * @param particleField the name of the field to write the particle name;
	 * may be <code>null</code>
	 * @param specField the name of the field to write the external spec name;
	 * may be <code>null</code>
	 * @param materialField
	 * @param ductField the name of the field to write the duct name;
	 * may be <code>null</code>
	 * @param nodeField the name of the field to write the node name;
	 * may be <code>null</code>
	 * @param param the quantity, which must not be <code>null</code>
	 */
	public void renderQuantity(
			FDSRenderRecord record,
			String quantityField,
			String particleField,
			String specField,
			String materialField,
			String ductField,
			String nodeField,
			IQuantity param) {

		// MATL_DENSITY is written as the bare material name, which the parser maps back through
		// the material lookup near the end of parseQuantity. It has no entry in the reverse map,
		// so it must be handled before the lookup below.
		if (param.get() == Quantity.MATL_DENSITY) {
			// Special case that writes the material name, not the "MATL_DENSITY" like
			// everything else. Currently this is the only quantity that does
			// that.
			record.setValue(quantityField, Util.getName(((ObjectQuantity)param).objects[0]));
		} else {
			final String fdsName = d_pyroToFDSMap.get(param.get());
			// Every Quantity that can be rendered must have been registered in the constructor.
			// Otherwise null is written as the field value when assertions are off.
			assert fdsName != null;
			record.setValue(quantityField, fdsName);

			// Arguments are grouped by type exactly as in parsing, so a rendered record parses
			// back to the same objects.
			if (param instanceof ObjectQuantity) {
				final ObjectQuantity objParam = (ObjectQuantity) param;
				final Quantity qty = param.get();
				// Handle multiple args by gathering args of the same type.
				int idx = 0;
				while (idx < qty.getNumArgs()) {
					final Class type = qty.requiredTypes[idx];
					int typeCnt = 1;
					// Count how many args of this type there are.
					int i = idx + 1;
					while (i < qty.getNumArgs() && qty.requiredTypes[i].equals(type)) {
						typeCnt++;
						i++;
					}

					List<String> objs = new ArrayList<>(typeCnt);
					for (int j = 0; j < typeCnt; j++)
						objs.add(((INamed)objParam.objects[idx + j]).getName());

					// No companion field for the type means the object names are silently dropped
					// from the output.
					final String fldName = getObjVal(type, particleField, specField, materialField, ductField, nodeField);
					if (fldName != null && objs.size() > 0)
						record.setValue(fldName, (record.getSpec().fields.get(fldName) instanceof FDSRecordSpec.ListFld) ? objs : objs.get(0));

					idx += typeCnt;
				}
			}
		}
	}

	/**
	 * <p>Get the Eltabex quantity object for the specified FDS quantity name.
	 * Note that the quantity spec and filter fields must be filled in by
	 * looking up the associated object.</p>
	 *
	 * @param fdsName the FDS quantity spec
	 * @return the Eltabex quantity object, or <code>null</code> if not defined
	 */
	public Quantity getQuantity(String fdsName) {
		// Predefined names win here, the reverse of parseQuantity's order. For "DENSITY" this
		// returns the gas-phase quantity, not SPEC_DENSITY.
		IQuantity pattern = d_fdsToPyroPredefMap.get(fdsName);
		if (pattern != null)
			return pattern.get();

		return d_fdsToPyroObjMap.get(fdsName);
	}

	/**
	 * <p>Get the FDS quantity spec for the specified Eltabex quantity object.</p>
	 *
	 * @param qty the Eltabex quantity
	 * @return the FDS quantity spec, or <code>null</code> if not defined
	 */
	public String getFDSName(Quantity qty) {
		return d_pyroToFDSMap.get(qty);
	}

	/**
	 * Subtype checks run in a fixed order, and the first match wins. A type matching none of these
	 * yields null.
	 */
	private static<T> T getObjVal(Class type, T particle, T specSpec,
			T materialSpec,	T ductSpec, T nodeSpec) {
		if (ExSpec.class.isAssignableFrom(type))
			return specSpec;
		if (Particle.class.isAssignableFrom(type))
			return particle;
		if (Material.class.isAssignableFrom(type))
			return materialSpec;
		if (HvacNode.class.isAssignableFrom(type))
			return nodeSpec;
		if (HvacDuct.class.isAssignableFrom(type))
			return ductSpec;

		return null;
	}
}
