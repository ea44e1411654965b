package eltabex.legacy_2006_2;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

import eltabex.legacy_2006_2.domain.BNDFList;
import eltabex.legacy_2006_2.domain.FDSComposite;
import eltabex.legacy_2006_2.domain.Floor;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.domain.HeadRecord;
import eltabex.legacy_2006_2.domain.HeatDetectorList;
import eltabex.legacy_2006_2.domain.IsofList;
import eltabex.legacy_2006_2.domain.MaterialList;
import eltabex.legacy_2006_2.domain.PL3DRecord;
import eltabex.legacy_2006_2.domain.PartList;
import eltabex.legacy_2006_2.domain.PipeRecord;
import eltabex.legacy_2006_2.domain.RadiRecord;
import eltabex.legacy_2006_2.domain.ReactionList;
import eltabex.legacy_2006_2.domain.SlcfList;
import eltabex.legacy_2006_2.domain.SmodList;
import eltabex.legacy_2006_2.domain.SprkList;
import eltabex.legacy_2006_2.domain.ThcpList;
import eltabex.legacy_2006_2.io.FDSInputRecord;

import thunderheadeng.units.UnitDouble;

/**
 * Everything a 2006.2 model file holds, and what an FDS 4 import fills: the records, and the
 * MISC and TIME parameters as fields (null for FDS's default).
 */
public class Serialized implements Serializable
{
	/**
	 * The field names and types make up the serialized form, so renaming, retyping or removing one
	 * changes what existing model files read into.
	 */
	static final long serialVersionUID = 1L;

	public MaterialList d_materials = new MaterialList();
	public FDSComposite d_walls = new FDSComposite("Model");
	public Vector<Grid> d_grids = new Vector<>();
	public Hashtable<String, Floor> d_floors = new Hashtable<>();
	/** The records of the load or import that the model does not hold, as FDS 4 text. */
	public String d_unprocessedRecords = "";
	/** {@link FDSInputRecord#SIMTYPE_LES} or {@link FDSInputRecord#SIMTYPE_DNS}. */
	public int d_simulationType = FDSInputRecord.DEF_SIMTYPE;
	/** The ID of the reaction (MISC REACTION), null for FDS's. */
	public String d_reaction;
	/**
	 * Unit-valued parameters with no initializer stay null until set, which stands for FDS's
	 * default. Those with an initializer start at FDSInputRecord's default.
	 */
	public UnitDouble d_ambientTemp;
	public UnitDouble d_outsideTemp;
	public UnitPoint3D d_initVel;
	public int d_numFrames = FDSInputRecord.DEF_NUM_FRAMES;
	public HeadRecord d_headRecord = new HeadRecord();
	public ThcpList d_thcpList = new ThcpList();
	public BNDFList d_bndfList = new BNDFList();
	public PL3DRecord d_pl3dRecord = new PL3DRecord(null);
	public IsofList d_isofList = new IsofList();
	public SlcfList d_slcfList = new SlcfList();
	public PartList d_partList = new PartList();
	public SprkList d_sprkList = new SprkList();
	public PipeRecord d_pipeRecord = new PipeRecord(null, null);
	public ReactionList d_reactions = new ReactionList();
	public Boolean d_useAutoMixtureFractionAdjust = true;
	public Boolean d_useGasPhaseFireSuppression = true;
	public HeatDetectorList d_heatDetectors = new HeatDetectorList();
	public UnitDouble d_partNpps;
	public int d_partMaxDrop = FDSInputRecord.DEF_MAXIMUM_DROPLETS;
	public UnitDouble d_dtcore;
	public UnitDouble d_partDtsam;
	public UnitDouble d_initialTimeStep;
	public UnitDouble d_simulationEndTime = FDSInputRecord.DEF_TWFIN;
	public UnitDouble d_partDtpar;
	public UnitDouble d_sprkDtspar;
	public UnitDouble d_ambientPressure;
	/**
	 * Plain doubles cannot be null, so these always carry a value, starting from FDSInputRecord's
	 * defaults.
	 */
	public double d_schmidt = FDSInputRecord.DEF_SC;
	public double d_prandtl = FDSInputRecord.DEF_PR;
	public double d_smag = FDSInputRecord.DEF_CSMAG;
	public SmodList d_smodList = new SmodList();
	public TextureDB d_textures = new TextureDB();
	public RadiRecord d_radiRecord;
	/** MISC fields the model has no field for, as read. */
	public LinkedHashMap<String, Object> d_miscExtras = new LinkedHashMap<>();
}
