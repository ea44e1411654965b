/*
 * Builds a registry of FDS 6 record specs when the class loads, one spec per record type. Each
 * spec holds typed fields with their units and defaults. Short builder methods wrap the
 * FDSRecordSpec field constructors, and spec() registers each record type through addSpec into one
 * shared, insertion-ordered map. Readers and writers get snapshot copies through getRecordSpecs,
 * which can leave out the FDS+Evac types, and newRenderRecord starts an empty record from a
 * registered spec. Every access to the map locks it, so addSpec can still add or replace types
 * after loading.
 */
package eltabex.io.fds.v6;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRecordSpec.ArrayFld;
import eltabex.io.fds.FDSRecordSpec.BooleanFld;
import eltabex.io.fds.FDSRecordSpec.DoubleFld;
import eltabex.io.fds.FDSRecordSpec.Field;
import eltabex.io.fds.FDSRecordSpec.IntFld;
import eltabex.io.fds.FDSRecordSpec.ListFld;
import eltabex.io.fds.FDSRecordSpec.SingleField;
import eltabex.io.fds.FDSRecordSpec.StringFld;
import eltabex.io.fds.FDSRecordSpec.UnitDoubleFld;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/**
 * The FDS 6 grammar: every record type EltaBex reads or writes, with its fields, their types, FDS
 * units and defaults (the value FDS assumes when the field is left out).
 */
public class FDS6Const
{
   /** Layers and components of a SURF's MATL_ID(layer, component). */
   public static final int[] SURF_LAYER_DIMENSIONS = { 20, 20 };
   /** SPRAY_ANGLE(bound, latitude/longitude) of a PROP. */
   public static final int[] PROP_SPRAY_ANGLE_DIMENSIONS = { 2, 2 };
   /** Residue slots and reactions of a MATL's MATL_ID, SPEC_ID, NU_MATL and NU_SPEC. */
   public static final int[] MATL_RESIDUE_DIMENSIONS = { 20, 10 };
   public static final String TOP_HAT = "TOP_HAT";
   /** The PLOT3D quantities FDS writes when DUMP names none. */
   public static final List<String> DEF_PLOT3D_QUANTITIES = Collections.unmodifiableList(Arrays.asList(
      "TEMPERATURE", "U-VELOCITY", "V-VELOCITY", "W-VELOCITY", "HRRPUV"));

   /** The mesh boundaries a VENT may name with MB. */
   public enum VentMB
   {
      /**
       * Each constant's fdsName equals its own name, the text of a VENT's MB field.
       */
      XMIN("XMIN"), XMAX("XMAX"), YMIN("YMIN"), YMAX("YMAX"), ZMIN("ZMIN"), ZMAX("ZMAX");

      public final String fdsName;

      VentMB(String fdsName) {
         this.fdsName = fdsName;
      }
   }

   /**
    * Holds every registered spec in registration order. It must be declared above the static block
    * below: static initializers run top to bottom, and the block's spec calls put into this map,
    * which would still be null if it were declared later.
    */
   private static final Map<String, FDSRecordSpec> s_specs = new LinkedHashMap<>();
   /** Record types of FDS+Evac, which EltaBex no longer reads. */
   private static final List<String> EVAC_TYPES = Arrays.asList("PERS", "EXIT", "EVAC", "ENTR", "EVHO", "CORR", "EVSS", "DOOR");

   /** All record specs, the evacuation records included. */
   public static Map<String, FDSRecordSpec> getRecordSpecs() {
      // Includes the eight FDS+Evac types.
      return getRecordSpecs(true);
   }

   /** The record specs; without evac, the FDS+Evac records are left out and read as unknown. */
   public static Map<String, FDSRecordSpec> getRecordSpecs(boolean evac) {
      // Copies under the map's lock, so a caller never sees a half-done addSpec, and later
      // additions don't show up in maps already handed out. The copy holds the same spec objects
      // as the registry.
      synchronized (s_specs) {
         Map<String, FDSRecordSpec> specs = new LinkedHashMap<>(s_specs);
         if (!evac) {
            // Removes by key. The eight EVAC_TYPES names are PERS plus the seven types registered
            // in the loop at the end of the static block.
            specs.keySet().removeAll(EVAC_TYPES);
         }
         // The result can't be modified, so the registry only changes through addSpec.
         return Collections.unmodifiableMap(specs);
      }
   }

   /** Adds (or replaces) the spec of a record type. */
   public static void addSpec(FDSRecordSpec spec) {
      // Callable from outside after class loading; getRecordSpecs calls made after it return the
      // added or replaced spec.
      synchronized (s_specs) {
         // Putting an existing type again replaces its spec but keeps its first place in the
         // order, as LinkedHashMap does for keys inserted again.
         s_specs.put(spec.rectype, spec);
      }
   }

   /** An empty record of the given type, to be filled and rendered. */
   public static FDSRenderRecord newRenderRecord(String type) {
      // Looks the type up in a fresh full copy, so evacuation types work too; each call copies the
      // whole map.
      FDSRecordSpec spec = getRecordSpecs().get(type);
      if (spec == null) {
         // An unregistered type, null included, throws here instead of giving a record with no
         // fields.
         throw new IllegalArgumentException("Unknown FDS record type: " + type);
      }
      return new FDSRenderRecord(spec, false);
   }

   /** RGB: three components from 0 to 255. */
   public static ArrayFld<Double> getColorField(String name) {
      // Has no default, so an unset RGB stays unset; RgbFld checks each of the three elements.
      return new ArrayFld<Double>(name, new FDSRecordSpec.RgbFld(), 3);
   }

   /** TRANSPARENCY: from 0 (clear) to 1 (opaque). */
   public static DoubleFld getTransparencyFld(String name) {
      // An unset transparency reads as 1.0, fully opaque, and values are checked against
      // DoubleVR.between(0, 1).
      return new DoubleFld(name, 1.0, DoubleVR.between(0.0, 1.0, true, true));
   }

   /** A point in model length units, the origin by default. */
   public static ArrayFld<UnitDouble> getLocField(String name) {
      // The default is three separate zero UnitDouble values in the SIUS length unit; the element
      // field has no name and no default of its own.
      Unit m = u(UnitSystem.LENGTH);
      return new ArrayFld<UnitDouble>(name,
         new FDSArray<UnitDouble>(new UnitDouble(0, m), new UnitDouble(0, m), new UnitDouble(0, m)),
         new UnitDoubleFld(null, null, m));
   }

   // ---------------------------------------------------------------- field builders

   private static Unit u(int unitKey) {
      // Every unit key in this class resolves through SIUS, so each field's unit comes from that
      // unit system.
      return SIUS.unit(unitKey);
   }

   /**
    * A builder called with a null name makes an element field, the per-element checker of a list
    * or array; a null default means the field has no value FDS assumes.
    */
   private static StringFld s(String name) {
      return new StringFld(name, null);
   }

   private static StringFld s(String name, String def) {
      return new StringFld(name, def);
   }

   private static BooleanFld b(String name, Boolean def) {
      return new BooleanFld(name, def);
   }

   private static IntFld i(String name, Integer def) {
      return new IntFld(name, def);
   }

   private static DoubleFld d(String name, Double def) {
      return new DoubleFld(name, def);
   }

   private static UnitDoubleFld ud(String name, Double def, int unitKey) {
      return new UnitDoubleFld(name, def, u(unitKey));
   }

   private static UnitDoubleFld ud(String name, Double def, Unit unit) {
      return new UnitDoubleFld(name, def, unit);
   }

   /**
    * A list has no default of its own: FDSParseRecord.getList(key, n, true) fills unset slots with
    * the element field's initial value. For a MATL with N_S given once as 2.0, getList("N_S", 3,
    * true) gives 2.0, 1.0, 1.0.
    */
   private static <T> ListFld<T> list(String name, SingleField<T> element) {
      return new ListFld<T>(name, null, element);
   }

   private static ListFld<String> strs(String name) {
      return list(name, s(null));
   }

   private static ListFld<Double> dbls(String name, Double def) {
      return list(name, d(null, def));
   }

   private static ListFld<UnitDouble> uds(String name, Double def, int unitKey) {
      return list(name, ud(null, def, unitKey));
   }

   /** An array with no default, all elements unset. */
   private static <T> ArrayFld<T> arr(String name, SingleField<T> element, int... dims) {
      // Even without a default, FDSParseRecord.getArray(key, false) returns an empty array of
      // these dimensions when the field is unset.
      return new ArrayFld<T>(name, element, dims);
   }

   /** A one-dimensional array whose default holds the given values. */
   @SafeVarargs
   private static <T> ArrayFld<T> def(String name, SingleField<T> element, T... defaults) {
      // The default's length is the number of values given: three for MISC GVEC, six for MULT DXB.
      return new ArrayFld<T>(name, new FDSArray<T>(defaults), element);
   }

   /** An array whose default has the given dimensions with no element set. */
   private static <T> ArrayFld<T> empty(String name, SingleField<T> element, int... dims) {
      // Unlike arr, the field carries a default, the empty array of these dimensions, which
      // FDSParseRecord.getArray(key, true) gets through newInitialValue when the record holds no
      // value.
      return new ArrayFld<T>(name, new FDSArray<T>(dims), element);
   }

   private static ArrayFld<UnitDouble> xb(String name) {
      // Six length elements with no default; xyz below takes three.
      return arr(name, ud(null, null, UnitSystem.LENGTH), 6);
   }

   private static ArrayFld<UnitDouble> xyz(String name) {
      return arr(name, ud(null, null, UnitSystem.LENGTH), 3);
   }

   /**
    * Makes the UnitDouble values that array defaults hold.
    */
   private static UnitDouble v(double val, int unitKey) {
      return new UnitDouble(val, u(unitKey));
   }

   private static void spec(String type, Field<?>... fields) {
      // Fields are added in argument order, and addSpec replaces any spec already held for the
      // type.
      FDSRecordSpec spec = new FDSRecordSpec(type);
      for (Field<?> f : fields) {
         spec.addField(f);
      }
      addSpec(spec);
   }

   /** Colour, transparency and outline fields shared by the geometric records. */
   private static Field<?>[] with(Field<?>[] fields, Field<?>... more) {
      // Copies the base fields into a list, appends the rest and returns a new array, so neither
      // input array is changed; OBST and VENT use it to extend objFields.
      List<Field<?>> all = new ArrayList<>(Arrays.asList(fields));
      all.addAll(Arrays.asList(more));
      return all.toArray(new Field<?>[all.size()]);
   }

   private static Field<?>[] objFields() {
      // Builds new Field objects on each call, so OBST, HOLE and VENT each hold their own field
      // instances. EVACUATION has no default here, while MESH defaults it to false.
      return new Field<?>[] {
         s("ID"), xb("XB"), s("MULT_ID"), s("COLOR"), getColorField("RGB"), getTransparencyFld("TRANSPARENCY"),
         s("CTRL_ID"), s("DEVC_ID"), b("EVACUATION", null), s("MESH_ID"), getLocField("TEXTURE_ORIGIN")
      };
   }

   // ---------------------------------------------------------------- the grammar

   static {
      // Local aliases for the most used unit keys; deg is resolved once and reused for the PROP
      // and DEVC angles.
      final int L = UnitSystem.LENGTH, T = UnitSystem.TIME, TEMP = UnitSystem.TEMP;
      Unit deg = u(UnitSystem.ANGLE);

      // TITLE defaults to the empty string, while CHID and FYI have no default.
      spec("HEAD", s("CHID"), s("TITLE", ""), s("FYI"));
      spec("TAIL");

      // Among the time fields only DT has no default; an unset T_END reads as 1.0 in the time
      // unit.
      spec("TIME",
         ud("T_BEGIN", 0.0, T), ud("T_END", 1.0, T), ud("DT", null, T),
         b("LOCK_TIME_STEP", false), b("RESTRICT_TIME_STEP", true), i("WALL_INCREMENT", 2),
         b("SYNCHRONIZE", true), d("SHRINK_FACTOR", 1.0),
         ud("EVAC_DT_FLOWFIELD", 0.01, T), ud("EVAC_DT_STEADY_STATE", 0.05, T));

      // Each of the four PLOT3D arrays holds five entries, the same count as
      // DEF_PLOT3D_QUANTITIES. The DT_ output intervals all have no default.
      spec("DUMP",
         ud("DT_BNDF", null, T), ud("DT_DEVC", null, T), ud("DT_HRR", null, T), ud("DT_ISOF", null, T),
         ud("DT_MASS", null, T), ud("DT_PART", null, T), ud("DT_PL3D", null, T), ud("DT_PROF", null, T),
         ud("DT_RESTART", null, T), ud("DT_SLCF", null, T), ud("DT_CTRL", null, T), ud("DT_FLUSH", null, T),
         i("NFRAMES", 1000), b("MASS_FILE", false), b("WRITE_XYZ", false), b("SMOKE3D", true),
         b("SUPPRESS_DIAGNOSTICS", false), b("COLUMN_DUMP_LIMIT", true), i("DEVC_COLUMN_LIMIT", 254),
         i("CTRL_COLUMN_LIMIT", 254), b("FLUSH_FILE_BUFFERS", true), b("STATUS_FILES", false),
         s("SMOKE3D_QUANTITY"), s("SMOKE3D_SPEC_ID"), i("MAXIMUM_PARTICLES", 500000), s("RENDER_FILE"),
         arr("PLOT3D_QUANTITY", s(null), 5), arr("PLOT3D_SPEC_ID", s(null), 5),
         arr("PLOT3D_PART_ID", s(null), 5), arr("PLOT3D_VELO_INDEX", i(null, null), 5));

      // GVEC defaults to the vector 0, 0, -9.81, built from three acceleration values;
      // TEXTURE_ORIGIN uses the shared point field, whose default is the origin.
      spec("MISC",
         ud("DT_HVAC", null, T), b("BAROCLINIC", true), d("CFL_MIN", 0.8), d("CFL_MAX", 1.0),
         d("C_SMAGORINSKY", 0.2), d("C_DEARDORFF", 0.1), d("C_VREMAN", 0.07), b("DNS", false), d("PR", 0.5),
         d("SC", 0.5), d("INITIAL_UNMIXED_FRACTION", 1.0), d("VN_MIN", 0.8), d("VN_MAX", 1.0),
         def("GVEC", ud(null, null, UnitSystem.ACCEL), v(0, UnitSystem.ACCEL), v(0, UnitSystem.ACCEL), v(-9.81, UnitSystem.ACCEL)),
         s("RAMP_GX"), s("RAMP_GY"), s("RAMP_GZ"), ud("GROUND_LEVEL", 0.0, L),
         ud("HUMIDITY", 40.0, UnitSystem.RELATIVE_HUMIDITY), ud("LAPSE_RATE", 0.0, UnitSystem.ATM_GRAD),
         ud("P_INF", 101325.0, UnitSystem.PRESSURE), ud("TMPA", 20.0, TEMP),
         ud("Y_O2_INFTY", 0.232378, UnitSystem.MASS_FRACTION), ud("Y_CO2_INFTY", 0.000595, UnitSystem.MASS_FRACTION),
         ud("MAXIMUM_VISIBILITY", 30.0, UnitSystem.VISIBILITY), d("VISIBILITY_FACTOR", 3.0),
         ud("U0", 0.0, UnitSystem.VELOCITY), ud("V0", 0.0, UnitSystem.VELOCITY), ud("W0", 0.0, UnitSystem.VELOCITY),
         b("POROUS_FLOOR", true), b("ALLOW_UNDERSIDE_PARTICLES", false), s("EVAC_SURF_DEFAULT"),
         b("EVACUATION_MC_MODE", false), i("EVAC_PRESSURE_ITERATIONS", 50), i("EVAC_TIME_ITERATIONS", 50),
         b("EVACUATION_DRILL", false), b("NO_EVACUATION", false),
         getLocField("TEXTURE_ORIGIN"), b("BNDF_DEFAULT", true), b("THICKEN_OBSTRUCTIONS", false),
         b("RESTART", false), s("SURF_DEFAULT"), b("SUPPRESSION", true), b("STRATIFICATION", true),
         b("SOLID_PHASE_ONLY", false), b("NOISE", true), ud("NOISE_VELOCITY", 0.005, UnitSystem.VELOCITY),
         s("TURBULENCE_MODEL"), s("FLUX_LIMITER"), d("PARTICLE_CFL_MAX", 1.0), b("OVERWRITE", true),
         ud("MPI_TIMEOUT", 10.0, T), b("CHECK_VN", true), b("CLIP_MASS_FRACTION", false),
         b("GRAVITATIONAL_DEPOSITION", true), b("GRAVITATIONAL_SETTLING", true),
         b("THERMOPHORETIC_DEPOSITION", true), b("TURBULENT_DEPOSITION", true));

      // MIE_MAXIMUM_DIAMETER has no default, while MIE_MINIMUM_DIAMETER has 0.5 in the particle
      // diameter unit.
      spec("RADI",
         b("RADIATION", true), i("ANGLE_INCREMENT", 5), ud("KAPPA0", 0.0, UnitSystem.KAPPA0),
         i("NMIEANG", 15), i("NUMBER_RADIATION_ANGLES", 100), ud("PATH_LENGTH", null, L),
         ud("RADTMP", 900.0, TEMP), i("TIME_STEP_INCREMENT", 3), b("WIDE_BAND_MODEL", false),
         d("RADIATIVE_FRACTION", 0.35), i("MIE_NDG", 50),
         ud("MIE_MINIMUM_DIAMETER", 0.5, UnitSystem.PART_DIAM_UNIT), ud("MIE_MAXIMUM_DIAMETER", null, UnitSystem.PART_DIAM_UNIT));

      // VELOCITY_TOLERANCE and SOLVER have no default.
      spec("PRES",
         b("CHECK_POISSON", false), i("MAX_PRESSURE_ITERATIONS", 10), d("VELOCITY_TOLERANCE", null),
         d("RELAXATION_FACTOR", 1.0), ud("PRESSURE_RELAX_TIME", 1.0, T), s("SOLVER"));

      // IJK is three integers and XB six lengths, neither with a default; FYI defaults to the
      // empty string here, unlike in HEAD.
      spec("MESH",
         s("ID"), s("FYI", ""), arr("IJK", i(null, null), 3), xb("XB"), s("COLOR"), getColorField("RGB"),
         b("CYLINDRICAL", false), s("MULT_ID"), b("EVACUATION", false), b("EVAC_HUMANS", false),
         ud("EVAC_Z_OFFSET", 1.0, L), i("MPI_PROCESS", null), i("LEVEL", null), b("SYNCHRONIZE", true));
      // Each of the three types gets its own spec, with fields built fresh on each pass.
      for (String trn : new String[] { "TRNX", "TRNY", "TRNZ" }) {
         spec(trn, s("ID"), ud("CC", null, L), ud("PC", null, L), i("IDERIV", 0), i("MESH_NUMBER", null));
      }

      // DXB defaults to six zero lengths, and every index bound defaults to 0.
      spec("MULT",
         s("ID"), def("DXB", ud(null, null, L), v(0, L), v(0, L), v(0, L), v(0, L), v(0, L), v(0, L)),
         ud("DX", 0.0, L), ud("DY", 0.0, L), ud("DZ", 0.0, L),
         ud("DX0", 0.0, L), ud("DY0", 0.0, L), ud("DZ0", 0.0, L),
         i("I_LOWER", 0), i("I_UPPER", 0), i("J_LOWER", 0), i("J_UPPER", 0),
         i("K_LOWER", 0), i("K_UPPER", 0), i("N_LOWER", 0), i("N_UPPER", 0));

      // Each leak area element defaults to 0.0 in the area unit.
      ListFld<UnitDouble> leaks = uds("LEAK_AREA", 0.0, UnitSystem.AREA);
      leaks.setIndexOffset(0); // LEAK_AREA(0) is the leak to the outer zone
      spec("ZONE", s("ID"), xb("XB"), leaks, b("PERIODIC", false));

      // T, X and F are plain doubles with no unit and no default.
      spec("RAMP", s("ID"), d("T", null), d("X", null), d("F", null), s("DEVC_ID"), s("CTRL_ID"),
         i("NUMBER_INTERPOLATION_POINTS", 5000));

      // TABLE_DATA is a flat list of doubles whose elements have no default.
      spec("TABL", s("ID"), dbls("TABLE_DATA", null));

      // SPEC_ID is a list of names beside the MASS_FRACTION and VOLUME_FRACTION number lists. Most
      // physical properties have no default; the aerosol solid properties, MEAN_DIAMETER and
      // REFERENCE_TEMPERATURE do.
      spec("SPEC",
         s("ID"), s("FYI"), s("FORMULA"), ud("MW", null, UnitSystem.MOLECULAR_WEIGHT), d("MASS_FRACTION_0", null),
         strs("SPEC_ID"), dbls("MASS_FRACTION", null), dbls("VOLUME_FRACTION", null),
         ud("DIFFUSIVITY", null, UnitSystem.DIFFUSION), s("RAMP_D"),
         ud("VISCOSITY", null, UnitSystem.VISCOSITY), s("RAMP_MU"),
         ud("CONDUCTIVITY", null, UnitSystem.CONDUCTIVITY), s("RAMP_K"),
         d("SIGMALJ", null), d("EPSILONKLJ", null), s("RADCAL_ID"), b("AEROSOL", false),
         ud("DENSITY_SOLID", 1800.0, UnitSystem.DENSITY), ud("CONDUCTIVITY_SOLID", 0.26, UnitSystem.CONDUCTIVITY),
         ud("MEAN_DIAMETER", 1.0E-6, L),
         ud("SPECIFIC_HEAT", null, UnitSystem.SPEC_HEAT), s("RAMP_CP"),
         ud("REFERENCE_TEMPERATURE", 25.0, TEMP), ud("REFERENCE_ENTHALPY", null, UnitSystem.SPECIFIC_ENTHALPY),
         ud("DENSITY_LIQUID", null, UnitSystem.DENSITY),
         ud("SPECIFIC_HEAT_LIQUID", null, UnitSystem.SPEC_HEAT), s("RAMP_CP_L"),
         ud("VAPORIZATION_TEMPERATURE", null, TEMP), ud("MELTING_TEMPERATURE", null, TEMP),
         ud("HEAT_OF_VAPORIZATION", null, UnitSystem.HEAT_OF_VAPORIZATION),
         ud("ENTHALPY_OF_FORMATION", null, UnitSystem.ENTHALPY_OF_FORMATION),
         ud("H_V_REFERENCE_TEMPERATURE", null, TEMP), b("BACKGROUND", false), b("LUMPED_COMPONENT_ONLY", false),
         b("PRIMITIVE", false), s("ALIAS"), ud("MASS_EXTINCTION_COEFFICIENT", 0.0, UnitSystem.MASS_EXTINCTION_COEFFICIENT),
         d("PR_GAS", null));

      // SPEC_ID_NU beside NU, like SPEC_ID_N_S beside N_S, is a list of names next to a list of
      // numbers, none with an element default. EPUMO2 defaults to 13100 in the heat of combustion
      // unit.
      spec("REAC",
         s("ID"), s("FYI", ""), s("FUEL"), s("FORMULA"), d("C", 0.0), d("H", 0.0), d("O", 0.0), d("N", 0.0),
         ud("CRITICAL_FLAME_TEMPERATURE", 1427.0, TEMP), ud("AUTO_IGNITION_TEMPERATURE", -273.0, TEMP),
         d("CO_YIELD", 0.0), d("SOOT_YIELD", 0.0), d("SOOT_H_FRACTION", 0.1),
         ud("EPUMO2", 13100.0, UnitSystem.HEAT_OF_COMBUSTION), ud("HEAT_OF_COMBUSTION", null, UnitSystem.HEAT_OF_COMBUSTION),
         ud("RADIATIVE_FRACTION", null, UnitSystem.MASS_FRACTION), b("IDEAL", false),
         strs("SPEC_ID_NU"), dbls("NU", null), strs("SPEC_ID_N_S"), dbls("N_S", null), d("N_T", null),
         ud("A", null, UnitSystem.REAC_PRE_EXP_FACTOR), ud("E", null, UnitSystem.ACTIVATION_ENERGY),
         b("CHECK_ATOM_BALANCE", true), d("REAC_ATOM_ERROR", 1.0E-4), d("REAC_MASS_ERROR", 1.0E-4),
         s("EQUATION"), s("FUEL_RADCAL_ID"), ud("HRRPUA_SHEET", null, UnitSystem.HRRPUA),
         ud("HRRPUV_AVERAGE", null, UnitSystem.HRRPUV));

      // DIAMETER defaults to 500 in the particle diameter unit, not the length unit. DISTRIBUTION
      // and DRAG_LAW are the only string fields here with defaults.
      spec("PART",
         s("ID"), s("FYI"), s("SPEC_ID"), s("SURF_ID"), s("PROP_ID"), b("MASSLESS", false), b("STATIC", false),
         strs("QUANTITIES"), strs("QUANTITIES_SPEC_ID"), s("COLOR"), getColorField("RGB"),
         ud("DIAMETER", 500.0, UnitSystem.PART_DIAM_UNIT), b("MONODISPERSE", false),
         ud("MINIMUM_DIAMETER", null, UnitSystem.PART_DIAM_UNIT), ud("MAXIMUM_DIAMETER", null, UnitSystem.PART_DIAM_UNIT),
         s("DISTRIBUTION", "ROSIN-RAMMLER-LOGNORMAL"), d("GAMMA_D", 2.4), d("SIGMA_D", null),
         s("DRAG_LAW", "SPHERE"), d("DRAG_COEFFICIENT", null), d("DENSE_VOLUME_FRACTION", 1.0E-5),
         i("SAMPLING_FACTOR", -1), ud("AGE", 1.0E5, T), s("CTRL_ID"), s("DEVC_ID"),
         b("BREAKUP", false), d("BREAKUP_RATIO", null), d("BREAKUP_GAMMA_D", null), d("BREAKUP_SIGMA_D", null),
         s("BREAKUP_DISTRIBUTION"), s("BREAKUP_CNF_RAMP_ID"), s("CNF_RAMP_ID"), b("CHECK_DISTRIBUTION", false),
         i("N_STRATA", 6), d("FREE_AREA_FRACTION", null), ud("SURFACE_TENSION", null, UnitSystem.UNITLESS),
         d("REAL_REFRACTIVE_INDEX", null), d("COMPLEX_REFRACTIVE_INDEX", null), s("RADIATIVE_PROPERTY_TABLE"),
         ud("HORIZONTAL_VELOCITY", 0.2, UnitSystem.VELOCITY), ud("VERTICAL_VELOCITY", 0.5, UnitSystem.VELOCITY));

      // The reaction parameters are lists whose element defaults fill reactions left unset, such
      // as HEATING_RATE 5.0 and PYROLYSIS_RANGE 80.0. The four residue arrays default to empty
      // arrays of MATL_RESIDUE_DIMENSIONS, 20 by 10.
      spec("MATL",
         s("ID"), s("FYI"), ud("DENSITY", 0.0, UnitSystem.DENSITY),
         ud("CONDUCTIVITY", null, UnitSystem.CONDUCTIVITY), s("CONDUCTIVITY_RAMP"),
         ud("SPECIFIC_HEAT", null, UnitSystem.SPEC_HEAT), s("SPECIFIC_HEAT_RAMP"),
         d("EMISSIVITY", 0.9), ud("ABSORPTION_COEFFICIENT", 5.0E4, UnitSystem.ABSORPTION_COEFFICIENT),
         ud("HEAT_OF_COMBUSTION", null, UnitSystem.HEAT_OF_COMBUSTION), ud("BOILING_TEMPERATURE", null, TEMP),
         i("N_REACTIONS", 0),
         uds("A", null, UnitSystem.REAC_PRE_EXP_FACTOR), uds("E", null, UnitSystem.ACTIVATION_ENERGY),
         dbls("N_S", 1.0), dbls("N_T", 0.0), uds("THRESHOLD_TEMPERATURE", -273.15, TEMP),
         uds("REFERENCE_TEMPERATURE", null, TEMP), uds("HEATING_RATE", 5.0, UnitSystem.HEATING_RATE),
         uds("PYROLYSIS_RANGE", 80.0, TEMP), uds("HEAT_OF_REACTION", 0.0, UnitSystem.HEAT_OF_REACTION),
         empty("MATL_ID", s(null), MATL_RESIDUE_DIMENSIONS), empty("SPEC_ID", s(null), MATL_RESIDUE_DIMENSIONS),
         empty("NU_MATL", d(null, null), MATL_RESIDUE_DIMENSIONS), empty("NU_SPEC", d(null, null), MATL_RESIDUE_DIMENSIONS),
         b("ALLOW_SHRINKING", true), b("ALLOW_SWELLING", true), d("N_O2", null), d("GAS_DIFFUSION_DEPTH", null),
         dbls("REFERENCE_RATE", null), ud("PCR", null, UnitSystem.UNITLESS));

      // THICKNESS is one-dimensional, sized by the first of SURF_LAYER_DIMENSIONS (20), while
      // MATL_ID and MATL_MASS_FRACTION take both dimensions, 20 by 20. All three default to empty
      // arrays, and VEL_T defaults to two zero velocities.
      spec("SURF",
         s("ID"), s("FYI"), b("DEFAULT", false), s("COLOR"), getColorField("RGB"), getTransparencyFld("TRANSPARENCY"),
         s("TEXTURE_MAP"), ud("TEXTURE_WIDTH", 1.0, L), ud("TEXTURE_HEIGHT", 1.0, L),
         b("ADIABATIC", false), b("BURN_AWAY", false), s("BACKING", "VOID"), ud("TMP_BACK", null, TEMP),
         ud("TMP_FRONT", 20.0, TEMP), ud("TMP_INNER", 20.0, TEMP), s("RAMP_T"), ud("TAU_T", null, T),
         ud("NET_HEAT_FLUX", null, UnitSystem.HEAT_FLUX), ud("CONVECTIVE_HEAT_FLUX", null, UnitSystem.HEAT_FLUX),
         ud("HEAT_TRANSFER_COEFFICIENT", null, UnitSystem.CONVECTION), s("HEAT_TRANSFER_MODEL"),
         d("EMISSIVITY", 0.9),
         ud("HRRPUA", null, UnitSystem.HRRPUA), ud("MLRPUA", null, UnitSystem.MLRPUA), s("RAMP_Q"), ud("TAU_Q", null, T),
         ud("E_COEFFICIENT", 0.0, UnitSystem.EXTINGUISHING_COEFFICIENT),
         ud("IGNITION_TEMPERATURE", null, TEMP), ud("HEAT_OF_VAPORIZATION", null, UnitSystem.HEAT_OF_VAPORIZATION),
         s("PART_ID"), i("NPPC", 1), ud("DT_INSERT", null, T), ud("PARTICLE_MASS_FLUX", null, UnitSystem.MASS_FLUX),
         s("RAMP_PART"), ud("TAU_PART", null, T),
         strs("SPEC_ID"), dbls("MASS_FRACTION", null), uds("MASS_FLUX", null, UnitSystem.MASS_FLUX),
         strs("RAMP_MF"), uds("TAU_MF", null, T),
         ud("VEL", null, UnitSystem.VELOCITY), ud("VOLUME_FLOW", null, UnitSystem.VOLUME_FLUX),
         ud("VOLUME_FLUX", null, UnitSystem.VOLUME_FLUX), ud("MASS_FLUX_TOTAL", null, UnitSystem.MASS_FLUX),
         s("RAMP_V"), ud("TAU_V", null, T),
         def("VEL_T", ud(null, null, UnitSystem.VELOCITY), v(0, UnitSystem.VELOCITY), v(0, UnitSystem.VELOCITY)),
         s("PROFILE"), ud("Z0", 10.0, L), d("PLE", 0.3),
         s("GEOMETRY"), ud("LENGTH", null, L), ud("WIDTH", null, L),
         ud("RADIUS", null, L), ud("INNER_RADIUS", null, L),
         empty("THICKNESS", ud(null, null, L), SURF_LAYER_DIMENSIONS[0]),
         empty("MATL_ID", s(null), SURF_LAYER_DIMENSIONS), empty("MATL_MASS_FRACTION", d(null, null), SURF_LAYER_DIMENSIONS),
         d("LAYER_DIVIDE", null), arr("LEAK_PATH", i(null, null), 2),
         b("FREE_SLIP", false), b("NO_SLIP", false), d("EMISSIVITY_BACK", null),
         ud("HEAT_TRANSFER_COEFFICIENT_BACK", null, UnitSystem.CONVECTION),
         ud("EXTERNAL_FLUX", null, UnitSystem.HEAT_FLUX), ud("MINIMUM_LAYER_THICKNESS", null, L),
         d("STRETCH_FACTOR", null), d("CELL_SIZE_FACTOR", null), i("N_LAYER_CELLS_MAX", null),
         ud("ROUGHNESS", null, L), s("RAMP_EF"), ud("TAU_EF", null, T), b("TGA_ANALYSIS", false),
         s("EVAC_DEFAULT"), ud("SPREAD_RATE", null, UnitSystem.VELOCITY));

      // Both XB and XYZ are offered, neither with a default; UVW is three velocities with none,
      // and MASS_PER_VOLUME defaults to 1.0 in the density unit.
      spec("INIT",
         s("ID"), xb("XB"), xyz("XYZ"), s("MULT_ID"), ud("TEMPERATURE", null, TEMP), ud("DENSITY", null, UnitSystem.DENSITY),
         strs("SPEC_ID"), uds("MASS_FRACTION", null, UnitSystem.MASS_FRACTION),
         s("PART_ID"), i("N_PARTICLES", 0), i("N_PARTICLES_PER_CELL", 0), b("CELL_CENTERED", false),
         ud("DT_INSERT", null, T), ud("MASS_PER_TIME", null, UnitSystem.MASS_PER_TIME),
         ud("MASS_PER_VOLUME", 1.0, UnitSystem.DENSITY), ud("DX", 0.0, L), ud("DY", 0.0, L), ud("DZ", 0.0, L),
         s("CTRL_ID"), s("DEVC_ID"), s("SHAPE"), ud("RADIUS", null, L), ud("HEIGHT", null, L), ud("DIAMETER", null, UnitSystem.PART_DIAM_UNIT),
         ud("HRRPUV", null, UnitSystem.HRRPUV), d("PARTICLE_WEIGHT_FACTOR", 1.0),
         arr("UVW", ud(null, null, UnitSystem.VELOCITY), 3));

      // Obstruction fields come after the shared object fields. BNDF_FACE has seven booleans whose
      // element default is true, and BULK_DENSITY defaults to -1.0 in the density unit.
      spec("OBST", with(objFields(),
         s("SURF_ID"), arr("SURF_IDS", s(null), 3), arr("SURF_ID6", s(null), 6),
         b("THICKEN", false), b("BNDF_OBST", true), b("PERMIT_HOLE", true), b("ALLOW_VENT", true),
         b("OUTLINE", false), b("REMOVABLE", true), ud("BULK_DENSITY", -1.0, UnitSystem.DENSITY),
         b("OVERLAY", true), arr("BNDF_FACE", b(null, true), 7)));

      // HOLE takes only the shared object fields, as its own new instances.
      spec("HOLE", objFields());

      // Here UVW holds plain doubles, while INIT's UVW holds velocities; XYZ and RADIUS sit beside
      // the shared XB.
      spec("VENT", with(objFields(),
         s("SURF_ID"), s("MB"), ud("PBX", null, L), ud("PBY", null, L), ud("PBZ", null, L), i("IOR", null),
         xyz("XYZ"), ud("RADIUS", null, L), ud("SPREAD_RATE", null, UnitSystem.VELOCITY),
         b("OUTLINE", false), ud("TMP_EXTERIOR", null, TEMP), s("TMP_EXTERIOR_RAMP"),
         ud("DYNAMIC_PRESSURE", 0.0, UnitSystem.PRESSURE), s("PRESSURE_RAMP"),
         arr("UVW", d(null, null), 3), i("N_EDDY", null), ud("L_EDDY", null, L), ud("VEL_RMS", null, UnitSystem.VELOCITY),
         s("L_EDDY_IJ"), s("REYNOLDS_STRESS")));

      // LOSS defaults to an empty 10 by 10 array of loss values; NODE_ID and DUCT_ID are lists of
      // names with no element default.
      spec("HVAC",
         s("ID"), s("TYPE_ID"), s("FYI"), strs("NODE_ID"), strs("DUCT_ID"), s("VENT_ID"), s("VENT2_ID"),
         b("AMBIENT", false), xyz("XYZ"), s("FAN_ID"), s("AIRCOIL_ID"), s("FILTER_ID"), b("DAMPER", false),
         b("REVERSE", false), ud("LENGTH", null, L), ud("DIAMETER", null, L), ud("AREA", null, UnitSystem.AREA),
         ud("PERIMETER", null, L), ud("ROUGHNESS", null, L),
         empty("LOSS", ud(null, null, UnitSystem.HVAC_LOSS), 10, 10),
         ud("VOLUME_FLOW", null, UnitSystem.VOLUME_FLUX), ud("MASS_FLOW", null, UnitSystem.MASS_FLOW_RATE),
         ud("MAX_FLOW", null, UnitSystem.VOLUME_FLUX), ud("MAX_PRESSURE", null, UnitSystem.PRESSURE),
         s("RAMP_ID"), ud("TAU_FAN", null, T), ud("TAU_VF", null, T), ud("TAU_AC", null, T),
         ud("FIXED_Q", null, UnitSystem.HEAT), ud("COOLANT_SPECIFIC_HEAT", null, UnitSystem.SPEC_HEAT),
         ud("COOLANT_MASS_FLOW", null, UnitSystem.MASS_FLOW_RATE), ud("COOLANT_TEMPERATURE", null, TEMP),
         dbls("EFFICIENCY", null), ud("CLEAN_LOSS", null, UnitSystem.HVAC_LOSS), uds("LOADING", null, UnitSystem.MASS),
         dbls("LOADING_MULTIPLIER", null), strs("SPEC_ID"), s("CTRL_ID"), s("DEVC_ID"),
         b("LEAK_ENTHALPY", false));

      // SETPOINT is two doubles with no default; ON_BOUND defaults to LOWER and LATCH to true.
      spec("CTRL",
         s("ID"), s("FUNCTION_TYPE"), strs("INPUT_ID"), arr("SETPOINT", d(null, null), 2), s("ON_BOUND", "LOWER"),
         ud("DELAY", 0.0, T), b("INITIAL_STATE", false), b("LATCH", true), i("N", 1), s("RAMP_ID"),
         d("CONSTANT", null), d("TARGET_VALUE", null), d("PROPORTIONAL_GAIN", null), d("INTEGRAL_GAIN", null),
         d("DIFFERENTIAL_GAIN", null), i("TRIP_DIRECTION", null), b("EVACUATION", false));

      // def only makes one-dimensional defaults, so the 2 by 2 SPRAY_ANGLE default from sprayAngle
      // goes to the ArrayFld constructor directly, with degree elements.
      spec("PROP",
         s("ID"), s("QUANTITY"), s("PART_ID"), s("SPEC_ID"),
         ud("FLOW_RATE", null, UnitSystem.VOLUME_FLOW_RATE), s("FLOW_RAMP"), ud("FLOW_TAU", 0.0, T),
         ud("MASS_FLOW_RATE", null, UnitSystem.MASS_FLOW_RATE),
         ud("K_FACTOR", 1.0, UnitSystem.K_FACTOR), ud("OPERATING_PRESSURE", 1.0, UnitSystem.OPERATING_PRESSURE),
         s("PRESSURE_RAMP"), ud("OFFSET", 0.05, L), ud("PARTICLE_VELOCITY", 0.0, UnitSystem.VELOCITY),
         ud("ORIFICE_DIAMETER", null, L), i("PARTICLES_PER_SECOND", 5000),
         new ArrayFld<UnitDouble>("SPRAY_ANGLE", sprayAngle(deg), ud(null, null, deg)), s("SPRAY_PATTERN_TABLE"),
         s("SPRAY_PATTERN_SHAPE"), ud("SPRAY_PATTERN_MU", null, deg), ud("SPRAY_PATTERN_BETA", null, deg),
         ud("ACTIVATION_TEMPERATURE", 74.0, TEMP), ud("ACTIVATION_OBSCURATION", 3.24, UnitSystem.OBSCURATION),
         ud("INITIAL_TEMPERATURE", null, TEMP), ud("RTI", 100.0, UnitSystem.RTI), ud("C_FACTOR", 0.0, UnitSystem.C_FACTOR),
         d("ALPHA_C", 1.8), d("BETA_C", 1.0), d("ALPHA_E", 0.0), d("BETA_E", 0.0), ud("LENGTH", 1.8, L),
         ud("CHARACTERISTIC_VELOCITY", 1.0, UnitSystem.VELOCITY), ud("GAUGE_TEMPERATURE", 20.0, TEMP),
         d("GAUGE_EMISSIVITY", 1.0), ud("BEAD_DIAMETER", 0.001, L), d("BEAD_EMISSIVITY", 0.85),
         ud("BEAD_DENSITY", 8908.0, UnitSystem.DENSITY), ud("BEAD_SPECIFIC_HEAT", 0.44, UnitSystem.SPEC_HEAT),
         ud("BEAD_HEAT_TRANSFER_COEFFICIENT", null, UnitSystem.CONVECTION), ud("P0", null, UnitSystem.PRESSURE),
         s("VELOCITY_COMPONENT"), strs("SMOKEVIEW_ID"), strs("SMOKEVIEW_PARAMETERS"),
         b("PDPA_INTEGRATE", true), b("PDPA_NORMALIZE", true), ud("PDPA_RADIUS", null, L),
         ud("PDPA_START", null, T), ud("PDPA_END", null, T), i("PDPA_M", null), i("PDPA_N", null),
         b("PDPA_HISTOGRAM", false), b("PDPA_HISTOGRAM_CUMULATIVE", false), i("PDPA_HISTOGRAM_NBINS", null),
         arr("PDPA_HISTOGRAM_LIMITS", d(null, null), 2));

      // ORIENTATION defaults to the plain doubles 0, 0, -1 with no unit, while ROTATION uses the
      // degree unit.
      spec("DEVC",
         s("ID"), s("QUANTITY"), s("PROP_ID"), xyz("XYZ"), xb("XB"), i("IOR", null),
         def("ORIENTATION", d(null, null), 0.0, 0.0, -1.0), ud("ROTATION", 0.0, deg), d("SETPOINT", null),
         b("LATCH", true), b("INITIAL_STATE", false), s("CTRL_ID"), s("DEVC_ID"),
         s("NO_UPDATE_CTRL_ID"), s("NO_UPDATE_DEVC_ID"), ud("DELAY", 0.0, T),
         ud("FLOWRATE", 0.0, UnitSystem.MASS_FLOW_RATE), ud("BYPASS_FLOWRATE", 0.0, UnitSystem.MASS_FLOW_RATE),
         ud("DEPTH", 0.0, L), s("SPEC_ID"), s("PART_ID"), s("MATL_ID"), s("DUCT_ID"), strs("NODE_ID"),
         s("SURF_ID"), s("STATISTICS"), s("QUANTITY2"), i("VELO_INDEX", 0), s("UNITS"),
         d("CONVERSION_FACTOR", 1.0), b("DRY", false), b("HIDE_COORDINATES", false), s("INIT_ID"),
         b("OUTPUT", true), i("PIPE_INDEX", 1), d("SMOOTHING_FACTOR", 0.0), ud("STATISTICS_START", null, T),
         b("TIME_AVERAGED", true), s("X_ID"), s("Y_ID"), s("Z_ID"), d("COORD_FACTOR", 1.0),
         b("EVACUATION", false));

      spec("BNDF", s("QUANTITY"), s("SPEC_ID"), s("PART_ID"), s("PROP_ID"), b("CELL_CENTERED", false), s("STATISTICS"));
      // VALUE is a list of doubles with no element default.
      spec("ISOF", s("QUANTITY"), s("SPEC_ID"), dbls("VALUE", null), i("VELO_INDEX", 0), b("REDUCE_TRIANGLES", true));
      // PBX, PBY and PBZ are single lengths offered beside the six-length XB.
      spec("SLCF",
         s("QUANTITY"), s("SPEC_ID"), s("PART_ID"), b("VECTOR", false), ud("PBX", null, L), ud("PBY", null, L),
         ud("PBZ", null, L), xb("XB"), s("QUANTITY2"), i("VELO_INDEX", 0), b("CELL_CENTERED", false),
         i("MESH_NUMBER", null), d("MAXIMUM_VALUE", null), d("MINIMUM_VALUE", null));
      spec("PROF", s("ID"), s("QUANTITY"), xyz("XYZ"), i("IOR", null));

      // FDS+Evac
      Unit vel = u(UnitSystem.VELOCITY);
      // The FDS+Evac person record: it and the seven types below are the ones
      // getRecordSpecs(false) removes. C_YOUNG, KAPPA and V_ANGULAR take units composed from SI
      // units instead of a UnitSystem key.
      spec("PERS",
         s("ID"), s("FYI"), s("DEFAULT_PROPERTIES"),
         i("DET_EVAC_DIST", 0), ud("DET_MEAN", 0.0, T), d("DET_PARA", 0.0), d("DET_PARA2", 0.0), ud("DET_LOW", 0.0, T), ud("DET_HIGH", 0.0, T),
         i("PRE_EVAC_DIST", 0), ud("PRE_MEAN", 10.0, T), d("PRE_PARA", 0.0), d("PRE_PARA2", 0.0), ud("PRE_LOW", 0.0, T), ud("PRE_HIGH", 0.0, T),
         i("TAU_EVAC_DIST", 0), ud("TAU_MEAN", 1.0, T), d("TAU_PARA", 0.0), d("TAU_PARA2", 0.0), ud("TAU_LOW", 0.0, T), ud("TAU_HIGH", 0.0, T),
         i("DIAMETER_DIST", 1), ud("DIA_MEAN", 0.51, L), d("DIA_PARA", 0.0), d("DIA_PARA2", 0.0), ud("DIA_LOW", 0.44, L), ud("DIA_HIGH", 0.58, L),
         i("VELOCITY_DIST", 1), ud("VEL_MEAN", 1.25, vel), d("VEL_PARA", 0.0), d("VEL_PARA2", 0.0), ud("VEL_LOW", 0.95, vel), ud("VEL_HIGH", 1.55, vel),
         ud("FCONST_A", 2000.0, UnitSystem.FORCE), ud("FCONST_B", 0.08, L), d("L_NON_SP", 0.5),
         ud("C_YOUNG", 120000.0, SI.NEWTON.divide(SI.METER)), ud("KAPPA", 40000.0, SI.KILOGRAM.divide(SI.METER.multiply(SI.SECOND))),
         ud("D_TORSO_MEAN", 0.3, L), ud("D_SHOULDER_MEAN", 0.19, L), ud("TAU_ROT", 0.2, T),
         ud("M_INERTIA", 4.0, UnitSystem.MOMENT_OF_INERTIA),
         d("FAC_A_WALL", 1.0), d("FAC_B_WALL", 0.5), d("LAMBDA_WALL", 0.2),
         ud("FC_DAMPING", 500.0, UnitSystem.RADIAL_DAMPING_FORCE_COEFFICIENT), ud("V_ANGULAR", 8.0, SI.RADIAN.divide(SI.SECOND)),
         d("NOISEME", 0.0), d("NOISETH", 0.01), d("NOISECM", 3.0), ud("HUMAN_SMOKE_HEIGHT", 1.6, L),
         d("TDET_SMOKE_DENS", null), d("FED_DOOR_CRIT", 1.0E-6), d("SMOKE_MIN_SPEED", 0.1), d("DENS_INIT", 0.0),
         ud("EVAC_DT_MAX", 0.01, T), ud("EVAC_DT_MIN", 0.001, T), b("NOT_RANDOM", false), i("COLOR_METHOD", -1),
         b("OUTPUT_SPEED", false), b("OUTPUT_FED", false), b("OUTPUT_CONTACT_FORCE", false), b("OUTPUT_TOTAL_FORCE", false),
         s("AVATAR_COLOR"), arr("AVATAR_RGB", i(null, null), 3), s("DEAD_COLOR"), arr("DEAD_RGB", i(null, null), 3));
      // Each type calls evacFields again, so every evacuation geometry type gets its own field
      // instances.
      for (String evac : new String[] { "EXIT", "EVAC", "ENTR", "EVHO", "CORR", "EVSS", "DOOR" }) {
         spec(evac, evacFields());
      }
   }

   private static FDSArray<UnitDouble> sprayAngle(Unit deg) {
      // Starts from an empty 2 by 2 array and sets 60 and 75 degrees through index 0; this array
      // is the PROP SPRAY_ANGLE default.
      FDSArray<UnitDouble> a = new FDSArray<>(PROP_SPRAY_ANGLE_DIMENSIONS);
      a.set(0, new UnitDouble(60, deg), new UnitDouble(75, deg));
      return a;
   }

   /** The fields common to the FDS+Evac geometry records. */
   private static Field<?>[] evacFields() {
      final int L = UnitSystem.LENGTH;
      // RGB here is three plain integers, not the RgbFld-checked field of getColorField. TIME_OPEN
      // and TIME_CLOSE name UnitSystem.TIME directly, because the static block's aliases are out
      // of scope here.
      return new Field<?>[] {
         s("ID"), s("FYI"), xb("XB"), xyz("XYZ"), i("IOR", null), s("MESH_ID"), s("PERS_ID"), s("TO_NODE"),
         strs("KNOWN_DOOR_NAMES"), dbls("KNOWN_DOOR_PROBS", null), i("MAX_FLOW", null),
         ud("FLOW_FIELD_ID", null, L), b("SHOW", true), b("COUNT_ONLY", false), i("NUMBER_INITIAL_PERSONS", null),
         ud("TIME_OPEN", null, UnitSystem.TIME), ud("TIME_CLOSE", null, UnitSystem.TIME), s("COLOR"),
         arr("RGB", i(null, null), 3), ud("HEIGHT", null, L), ud("HEIGHT0", null, L), ud("WIDTH", null, L),
         ud("WIDTH1", null, L), ud("WIDTH2", null, L), s("EVAC_ID"), s("EXIT_SIGN"), i("N_INITIAL", null),
         d("FAC_SPEED", null), d("MAX_HUMANS_INSIDE", null), d("EFF_LENGTH", null), d("EFF_WIDTH", null)
      };
   }
}
