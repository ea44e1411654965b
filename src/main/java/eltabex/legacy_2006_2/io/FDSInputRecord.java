package eltabex.legacy_2006_2.io;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDoubleValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.DoubleValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.IntValueRange;

import thunderheadeng.units.UnitDouble;

/**
 * The FDSInputRecord class stores all the information that is necessary to represent an FDS input
 * file record (a record being a line that starts with a &amp; and ends with a &frasl; or $).
 */
public class FDSInputRecord implements Serializable {
    static final long serialVersionUID = 1;
    // Some string constants to help with the representation of data within
    // an FDS file.
    // BNDF constants
    public static final String BNDF = "BNDF";
    public static final String BNDF_QUANTITY = "QUANTITY";
    public static final String BNDF_DTSAM = "DTSAM";
    public static final String PDIM = "PDIM";
    public static final String XBAR0 = "XBAR0";
    public static final String YBAR0 = "YBAR0";
    public static final String ZBAR0 = "ZBAR0";
    public static final String XBAR = "XBAR";
    public static final String YBAR = "YBAR";
    public static final String ZBAR = "ZBAR";
    public static final String GRID = "GRID";
    public static final String IBAR = "IBAR";
    public static final String JBAR = "JBAR";
    public static final String KBAR = "KBAR";
    public static final String TRNX = "TRNX";
    public static final String TRNY = "TRNY";
    public static final String TRNZ = "TRNZ";
    public static final String CC = "CC";
    public static final String PC = "PC";
    public static final String MESH_NUMBER = "MESH_NUMBER";
    public static final String IDERIV = "IDERIV";
    // HEAD constants
    public static final String HEAD_CHID = "CHID";
    public static final String HEAD_TITLE = "TITLE";
    public static final String HEAD = "HEAD";
    // HEAT constants
    public static final String HEAT = "HEAT";
    public static final String HEAT_XYZ = "XYZ";
    public static final String HEAT_RTI = "RTI";
    public static final String HEAT_ACTIVATION_TEMP = "ACTIVATION_TEMPERATURE";
    public static final String HEAT_LABEL = "LABEL";
    // SMOD constants
    public static final String SMOD = "SMOD";
    public static final String SMOD_XYZ = "XYZ";
    public static final String SMOD_LENGTH = "LENGTH";
    public static final String SMOD_ALPHA_C = "ALPHA_C";
    public static final String SMOD_BETA_C = "BETA_C";
    public static final String SMOD_ALPHA_E = "ALPHA_E";
    public static final String SMOD_BETA_E = "BETA_E";
    public static final String SMOD_ACTIVATION_OBS = "ACTIVATION_OBSCURATION";
    public static final String SMOD_LABEL = "LABEL";
    // ISOF constants
    public static final String ISOF = "ISOF";
    public static final String ISOF_QUANTITY = "QUANTITY";
    public static final String ISOF_VALUE = "VALUE(";
    public static final String ISOF_DTSAM = "DTSAM";
	
	public static final String ALL="ALL";
	public static final String DATABASE_RECORD="DATABASE_RECORD";
	public static final String MISC="MISC";
	public static final String DNS="DNS";
	public static final String DB_FILE="DATABASE";
	public static final String DB_DIR="DATABASE_DIRECTORY";	

	public static final String SURF_DEFAULT="SURF_DEFAULT";
	public static final String REACTION="REACTION";
	  
    /**
     * Key used to store the ambient temperature.
     */
    public static final String TEMP_AMBIENT = "TMPA";
    public static final String TEMP_OUTSIDE = "TMPO";
    public static final String INIT_VEL_X = "U0";
    public static final String INIT_VEL_Y = "V0";
    public static final String INIT_VEL_Z = "W0";
    public static final String NUM_FRAMES = "NFRAMES";
    public static final String AUTOMATIC_Z = "AUTOMATIC_Z";
    public static final String SUPPRESSION = "SUPPRESSION";
    public static final String CHARACTERISTIC_VELOCITY = "CHARACTERISTIC_VELOCITY";
    public static final String GAUGE_TEMPERATURE = "GAUGE_TEMPERATURE";
    public static final String BACKGROUND_SPECIES = "BACKGROUND_SPECIES";
    public static final String BAROCLINIC = "BAROCLINIC";
    public static final String CSMAG = "CSMAG";
    public static final String DENSITY = "DENSITY";
    public static final String DT0DZ = "DT0DZ";
    public static final String DTCORE = "DTCORE";
    public static final String DTSPAR = "DTSPAR";
    public static final String GVEC = "GVEC";
    public static final String ISOTHERMAL = "ISOTHERMAL";
    public static final String INCOMPRESSIBLE = "INCOMPRESSIBLE";
    public static final String PR = "PR";
    public static final String PINF = "PINF";
    public static final String POROUS_FLOOR = "POROUS_FLOOR";
    public static final String RADIATION = "RADIATION";
    public static final String RESTART = "RESTART";
    public static final String SC = "SC";
    public static final String SMOKE3D = "SMOKE3D";
    public static final String TEXTURE_ORIGIN = "TEXTURE_ORIGIN";
    public static final String LEAK_AREA = "LEAK_AREA";
    public static final String DTSAM_PART = "DTSAM_PART";
    public static final String DTPAR = "DTPAR";
    public static final String NPPS = "NPPS";
    public static final String MAXIMUM_DROPLETS = "MAXIMUM_DROPLETS";
    public static final String RENDER_FILE = "RENDER_FILE";
    /**
     * Used to indicate a full large-eddy simulation is desired.
     */
    public static final int SIMTYPE_LES = 0;
    /**
     * Used to indicate a direct numerical simulation is desired.
     */
    public static final int SIMTYPE_DNS = 1;
    public static final int BAROCLINIC_NEGLECT = 0;
    public static final int BAROCLINIC_RESTORE = 1;
    // Default values used for several fields.
    public static final UnitDouble DEF_CHARACTERISTIC_VELOCITY = new UnitDouble(1.0, FdsSISystem.getInstance().getVelocityUnit());
    public static final UnitDouble DEF_GAUGE_TEMPERATURE = new UnitDouble(20.0, FdsSISystem.getInstance().getTempUnit());
    public static final UnitDouble DEF_AMBIENT_TEMP = new UnitDouble(20.0, FdsSISystem.getInstance().getTempUnit());
    public static final UnitDouble DEF_OUTSIDE_TEMP = new UnitDouble(20.0, FdsSISystem.getInstance().getTempUnit());
    public static final UnitDouble DEF_AMBIENT_PRESSURE = new UnitDouble(101325., FdsSISystem.getInstance().getAmbientPressureUnit());
    public static final UnitPoint3D DEF_INIT_VEL = new UnitPoint3D(0.0, 0.0, 0.0, FdsSISystem.getInstance().getVelocityUnit());
    // The following constants are used to indicate the default value
    // of simulation parameters controlling the operation of EltaBex
    public static final int DEF_BAROCLINIC_LES = BAROCLINIC_NEGLECT;
    public static final int DEF_BAROCLINIC_DNS = BAROCLINIC_RESTORE;
    public static final double DEF_CSMAG = 0.2;
    public static final UnitDouble DEF_DT0DZ = new UnitDouble(-0.0097, FdsSISystem.getInstance().getAtmGradUnit());
    public static final UnitDouble DEF_DTPAR = new UnitDouble(0.05, FdsSISystem.getInstance().getTimeUnit());
    public static final UnitDouble DEF_DTSPAR = new UnitDouble(0.05, FdsSISystem.getInstance().getTimeUnit());
    public static final UnitPoint3D DEF_GVEC = new UnitPoint3D(0.0, 0.0, -9.81, FdsSISystem.getInstance().getAccelUnit());
    public static final boolean DEF_ISOTHERMAL = false;
    public static final boolean DEF_RADSOLVEROFF = false;
    public static final boolean DEF_INCOMPRESSIBLE = false;
    public static final double DEF_PR = 0.5;
    public static final boolean DEF_POROUS_FLOOR = true;
    public static final boolean DEF_RADIATION = true;
    public static final boolean DEF_RESTART = false;
    public static final double DEF_SC = 0.5;
    public static final boolean DEF_SMOKE3D = true;
    /**
     * Declared with the time unit even though the name suggests a count.
     */
    public static final UnitDouble DEF_NPPS = new UnitDouble(100000.0,
            FdsSISystem.getInstance().getTimeUnit());
    public static final int DEF_MAXIMUM_DROPLETS = 500000;
    public static final int DEF_NUM_FRAMES = 1000;
    public static final boolean DEF_SUPPRESSION = true;
    public static final boolean DEF_AUTOMATIC_Z = true;
    public static final int DEF_SIMTYPE = SIMTYPE_LES;
    // Keys from GridElement subclass.
    public static final String OBST = "OBST";
    public static final String HOLE = "HOLE";
    public static final String COORDS = "XB";
    public static final String SURF1 = "SURF_ID";
    public static final String SURF3 = "SURF_IDS";
    public static final String SURF6 = "SURF_ID6";
    public static final String GRID_WALL = "CB";
    public static final String PBX = "PBX";
    public static final String PBY = "PBY";
    public static final String PBZ = "PBZ";
    public static final String RGB = "RGB";
    public static final String COLOR = "COLOR";
    public static final String T_CREATE = "T_CREATE";
    public static final String T_REMOVE = "T_REMOVE";
    public static final String HEAT_CREATE = "HEAT_CREATE";
    public static final String HEAT_REMOVE = "HEAT_REMOVE";
    public static final String PERMIT_HOLE = "PERMIT_HOLE";
    public static final String SAWTOOTH = "SAWTOOTH";
    public static final String THICKEN = "THICKEN";
    public static final String INIVS_COLOR = "INVISIBLE";
    // PART constants
    public static final String PART = "PART";
    public static final String PART_ID = "ID";
    public static final String PART_DENSITY = "DENSITY";
    public static final String PART_VAPTEMP = "VAPORIZATION_TEMPERATURE";
    public static final String PART_MELTTEMP = "MELTING_TEMPERATURE";
    public static final String PART_SPECIFICHEAT = "SPECIFIC_HEAT";
    public static final String PART_HEATVAP = "HEAT_OF_VAPORIZATION";
    public static final String PART_DIAMETER = "DIAMETER";
    public static final String PART_GAMMAD = "GAMMA_D";
    public static final String PART_MASSLESS = "MASSLESS";
    public static final String PART_STATIC = "STATIC";
    public static final String PART_FUEL = "FUEL";
    public static final String PART_HEATCOMBUST = "HEAT_OF_COMBUSTION";
    public static final String PART_WATER = "WATER";
    public static final String PART_SAMPLE = "SAMPLING_FACTOR";
    public static final String PART_QUANTITY = "QUANTITY";
    public static final String PART_INITDROP = "NUMBER_INITIAL_DROPLETS";
    public static final String PART_MASSVOL = "MASS_PER_VOLUME";
    public static final String PART_DROPSEC = "DROPLETS_PER_SECOND";
    public static final String PART_AGE = "AGE";
    public static final String PART_INITTEMP = "INITIAL_TEMPERATURE";
    // PIPE constants
    public static final String PIPE = "PIPE";
    public static final String PIPE_DELAY = "DELAY";
    public static final String PIPE_PRESSURE = "PRESSURE";
    // PL3D constants
    public static final String PL3D = "PL3D";
    public static final String PL3D_QUANTITIES = "QUANTITIES";
    public static final String PL3D_DTSAM = "DTSAM";
    public static final String PL3D_WRITE_XYZ = "WRITE_XYZ";
    // RAMP constants
    public static final String RAMP = "RAMP";
    public static final String RAMP_ID = "ID";
    public static final String RAMP_T = "T";
    public static final String RAMP_F = "F";
    // REAC constants
    public static final String REAC = "REAC";
    public static final String REAC_ID = "ID";
    // SLCF constants
    public static final String SLCF = "SLCF";
    public static final String SLCF_QUANTITY = "QUANTITY";
    public static final String SLCF_VECTOR = "VECTOR";
    public static final String SLCF_CB = "CB";
    public static final String SLCF_DTSAM = "DTSAM";
    public static final String SLCF_K_HIGH = "K_HIGH";
    public static final String SLCF_K_LOW = "K_LOW";
    public static final String SLCF_MESH_NUMBER = "MESH_NUMBER";
    public static final String SLCF_WRITE_XYZ = "WRITE_XYZ";
    public static final String SLCF_XB = "XB";
    // SPRK constants
    public static final String SPRK = "SPRK";
    public static final String SPRK_LABEL = "LABEL";
    public static final String SPRK_MAKE = "MAKE";
    public static final String SPRK_ORIENTATION = "ORIENTATION";
    public static final String SPRK_PART_ID = "PART_ID";
    public static final String SPRK_ROTATION = "ROTATION";
    public static final String SPRK_T_ACTIVATE = "T_ACTIVATE";
    public static final String SPRK_T_DEACTIVATE = "T_DEACTIVATE";
    public static final String SPRK_XYZ = "XYZ";
    // SURF constants
    public static final String SURF = "SURF";
    // THCP constants
    public static final String THCP = "THCP";
    public static final String THCP_COORDS = "XYZ";
    public static final String THCP_QUANTITY = "QUANTITY";
    public static final String THCP_LABEL = "LABEL";
    public static final String THCP_DEPTH = "DEPTH";
    public static final String THCP_DIAMETER = "DIAMETER";
    public static final String THCP_DTSAM = "DTSAM";
    public static final String THCP_EMISSIVITY = "EMISSIVITY";
    public static final String THCP_K_HIGH = "K_HIGH";
    public static final String THCP_K_LOW = "K_LOW";
    public static final String THCP_XB = "XB";
    public static final String THCP_IOR = "IOR";
    // TIME record constants
    public static final String TIME = "TIME";
    public static final String TWFIN = "TWFIN";
    public static final String DT = "DT";
    public static final String SYNCHRONIZE = "SYNCHRONIZE";
    // Default value used for the simulation parameter controlling the operation of
    // EltaBex.
    public static final UnitDouble DEF_TWFIN = new UnitDouble(1.0, FdsSISystem.getInstance().getTimeUnit());
    // VENT constants
    public static final String VENT = "VENT";
    public static final String VENT_T_CLOSE = "T_CLOSE";
    public static final String VENT_T_OPEN = "T_OPEN";
    public static final String VENT_T_ACTIVATE = "T_ACTIVATE";
    public static final String VENT_T_DEACTIVATE = "T_DEACTIVATE";
    public static final String VENT_HEAT_ACTIVATE = "HEAT_ACTIVATE";
    public static final String VENT_HEAT_DEACTIVATE = "HEAT_DEACTIVATE";
    public static final String VENT_IOR = "IOR";
    // RADI keys
    public static final String RADI = "RADI";
    public static final String ANGLE_INCREMENT = "ANGLE_INCREMENT";
    public static final String CH4_BANDS = "CH4_BANDS";
    public static final String KAPPA0 = "KAPPA0";
    public static final String NMIEANG = "NMIEANG";
    public static final String NUMBER_RADIATION_ANGLES = "NUMBER_RADIATION_ANGLES";
    public static final String PATH = "PATH";
    public static final String RADTMP = "RADTMP";
    public static final String TIME_STEP_INCREMENT = "TIME_STEP_INCREMENT";
    public static final String WIDE_BAND_MODEL = "WIDE_BAND_MODEL";
    // Stores the type of the record, as well as extra information.
    private String d_type;
    private String d_comment;
    // Stores each property as key=value; values given repeatedly for the same
    // key are collected in a Vector.
    private PropHash d_properties;
    // May store debug info for purposes of associating the resulting FDSInputRecord
    // with the input text it came from
    private transient FDSInputRecordDebugInfo d_debugInfo = null;
    /**
     * Stays 0 until it is set; it is kept only for output and is not used when parsing.
     */
    private int d_numDecimals;
    private PyroMod d_pyroMod;

    /**
     * Creates a new FDSInputRecord.
     */
    public FDSInputRecord() {
        d_properties = new PropHash();
    }

    /**
     * Creates a new FDSInputRecord that has the information contained in the given string, which
     * should represent a single record of type &lt;type&gt; in an FDS input file.
     *
     * @param data the information that describes this data FDS file record
     * @throws FDSRecordFormatException if <code>data</code> is not a valid FDS file record
     */
    public FDSInputRecord(String data) throws FDSRecordFormatException {
        // The cast picks the (String, String) constructor, so the comment is null.
        this(data, (String) null);
    }

    public FDSInputRecord(String data, FDSInputRecordDebugInfo debugInfo) throws FDSRecordFormatException {
        this(data, null, debugInfo);
    }

    /**
     * Creates a new FDSInputRecord that has the information contained in the given string, which
     * should represent a single record of type &lt;type&gt; in an FDS input file.
     *
     * @param data the information that describes this data FDS file record
     * @param comment the comment associated with the record (if one was provided)
     * @throws FDSRecordFormatException if <code>data</code> is not a valid FDS file record
     */
    public FDSInputRecord(String data, String comment) throws FDSRecordFormatException {
        this();
        d_comment = comment;
        parseRecord(data);
    }

    public FDSInputRecord(String data, String comment, FDSInputRecordDebugInfo debugInfo)
            throws FDSRecordFormatException {
        this();
        d_comment = comment;
        // This is set before parsing so that a format error raised during the parse can carry it.
        d_debugInfo = debugInfo;
        parseRecord(data);
    }

    /**
     * Set the number of decimal places to print for the <i>next</i> time the record is written to
     * a file.
     *
     * @param numDecimals the number of decimal places to show.
     */
    public void setNumDecimals(int numDecimals) {
        d_numDecimals = numDecimals;
    }

    /**
     * Get the number of decimal places showing for this value.
     *
     * @return the number of decimal places to be shown when the output method is called again on
     * this value.
     */
    public int getNumDecimals() {
        return d_numDecimals;
    }

    // Looks through an FDS file record, and stores all of its properties in a
    // map.
    private void parseRecord(String data) throws FDSRecordFormatException {
        // Read all of the tokens from this record.
        StringTokenizer tokenizer = new StringTokenizer(data, " ,=\n\r\t'", true);
        Vector vector = new Vector<String>();
        // FDS also allows symbolic names to be encased in apostrophes (to deal
        // with strings that contain spaces, for example).  Go through and form
        // a list of tokens that represent the whole record; the text between
        // apostrophes becomes a single item, kept with its apostrophes.
        String nextToken;
        StringBuffer quoteToken;
        tokenVectorLoop:
        while (tokenizer.hasMoreTokens()) {
            nextToken = tokenizer.nextToken();
            // Inside apostrophes every token, delimiters included, is joined back together, so a
            // quoted name that contains spaces or commas survives as one token.
            if (nextToken.equals("'")) {
                quoteToken = new StringBuffer();
                nextToken = "";
                while (true) {
                    try {
                        nextToken = tokenizer.nextToken();
                    } catch (NoSuchElementException exc) {
                        if (vector.size() > 0) {
                            d_type = ((String) vector.get(0));
                        }
                        // If we are here, there's an unterminated string
                        throw new FDSRecordFormatException(this, "Unterminated string constant");
                    }
                    if (nextToken.equals("'")) {
                        break;
                    }
                    quoteToken.append(nextToken);
                }
                // The apostrophes are kept so that putValue can tell a quoted string from a number
                // or logical. For example "'1'" stays the string "1" and is not parsed as 1.0.
                vector.add('\'' + quoteToken.toString() + '\'');
                continue tokenVectorLoop;
            }
            if (!isDelimTok(nextToken)) {
                vector.add(nextToken);
            }
        }
        // Now that we have a vector full of tokens that describe the input record,
        // go through and create a record of properties (names with associated values).
        String key = null;
        String value = null;
        // Only a token list longer than three whose third token is "=" is read as a record. This
        // matches "TYPE key = value ..." layouts, and anything else leaves the type null and no
        // properties set without raising an error.
        if (vector.size() > 3 && ((vector.get(2)).toString()).equals("=")) {
            // This is definitely an FDS-style input record
            d_type = (String) vector.get(0);
            // A token followed by "=" is taken as a new key; every other token is a value for the
            // most recent key. For "&OBST XB=1,2,3" the tokens are "&OBST","XB","=","1","2","3",
            // so XB ends up holding a Vector of 1.0, 2.0 and 3.0.
            for (int index = 1; index < vector.size() - 1; index++) {
                value = (String) vector.get(index);
                if (value.equals("=")) {
                    continue;
                }
                // The loop stops one short of the end so this look-ahead to index + 1 stays in
                // bounds.
                if (((String) vector.get(index + 1)).equals("=")) {
                    key = value;
                    d_properties.put(key);
                } else {
                    putValue(key, value);
                }
            }
            // The last token is not visited by the loop above.
            putValue(key, (String) vector.get(vector.size() - 1));
        }
    } // parseRecord()

    private void putValue(String key, String value) {
        // FDS logicals ".TRUE." and ".FALSE." are matched without regard to case and stored as
        // Boolean. Quoted text is stored without its apostrophes, text that parses as a number
        // becomes a Double, and anything else is kept as raw text.
        if (value.compareToIgnoreCase(".TRUE.") == 0) {
            d_properties.put(key, Boolean.TRUE);
        } else if (value.compareToIgnoreCase(".FALSE.") == 0) {
            d_properties.put(key, Boolean.FALSE);
        } else if (value.length() > 1 && value.charAt(0) == '\'' &&
                value.charAt(value.length() - 1) == '\'') {
            d_properties.put(key, value.substring(1, value.length() - 1));
        } else {
            try {
                // Integers are also stored as Double; extractInt narrows them later.
                Double d = new Double(Double.parseDouble(value));
                d_properties.put(key, d);
            } catch (NumberFormatException exc) {
                d_properties.put(key, value);
            }
        }
    } // putValue()

    // Returns true if the given String corresponds to a space, comma,
    // newline, return, or tab
    private boolean isDelimTok(String token) {
        if ((token.equals(" ")) || (token.equals(",")) ||
                (token.equals("\n")) || (token.equals("\r")) ||
                (token.equals("\t"))) {
            return true;
        }
        return false;
    }

    /**
     * Used to set the type of the FDSInputRecord; that is, change XXXX is &amp;XXXX.
     *
     * @param newType the new type of the record
     */
    public void setType(String newType) {
        d_type = newType;
    }

    /**
     * Retrieves the type of the FDSInputRecord; that is, XXXX in &amp;XXXX.
     *
     * @return the type of the FDSInputRecord
     */
    public String getType() {
        return this.d_type;
    }

    /**
     * Returns a list of all of the property names in the FDS record.
     *
     * @return an array containing all of the property names
     */
    public String[] getKeys() {
        // Keys come back in insertion order, which matches the order of getValues.
        String[] retVal = (String[]) (d_properties.keySet().toArray(new String[d_properties.size()]));
        return retVal;
    }

    /**
     * Returns a list of all of the property values in the FDS record.
     *
     * @return an array containing all of the property values
     */
    public Object[] getValues() {
        return d_properties.values().toArray();
    }

    /**
     * Retrieves the value associated with the property <code>key</code> in this FDS record.
     *
     * @param key the property of interest
     * @return the value of that property
     */
    public Object getValue(String key) {
        return d_properties.get(key);
    }

    /**
     * Associate <code>value</code> with the property <code>key</code> in this FDS record.
     *
     * @param key the name of the property
     * @param value the value to associate with that property
     */
    public void setValue(String key, Object value) {
        ((LinkedHashMap) d_properties).put(key, value);
    }

    /**
     * Remove the property <code>key</code> from this FDS record.
     *
     * @param key the name of the property to remove
     * @return true if the property was properly removed, else false
     */
    public boolean removeValue(String key) {
        // A key that is present but holds null counts as not removed, yet it is still taken out of
        // the map.
        return d_properties.remove(key) != null;
    }

    /**
     * Creates a copy of this object.
     *
     * @return a copy of this object
     */
    @Override
    public Object clone() {
        FDSInputRecord retVal;
        retVal = new FDSInputRecord();
        retVal.setComment(this.getComment());
        retVal.setType(this.getType());
        String[] keys = this.getKeys();
        Object[] values = this.getValues();
        for (int i = 0; i < keys.length; i++) {
            // setValue replaces any existing value, so every value is stored directly and not
            // merged. Vectors are copied so the clone does not share them with this record.
            Object value = values[i];
            if (value instanceof Vector) {
                value = new Vector((Vector) value);
            }
            retVal.setValue(keys[i], value);
        }
        return retVal;
    }

    /**
     * Retrieves any comment associated with this record.
     *
     * @return the comment associated with this record
     */
    public String getComment() {
        return d_comment;
    }

    /**
     * Change the comment associated with this record.
     *
     * @param newComment the new comment to associate with this record
     */
    public void setComment(String newComment) {
        d_comment = newComment;
    }

    public FDSInputRecordDebugInfo getDebugInfo() {
        return d_debugInfo;
    }

    /**
     * A record that did not parse as key=value pairs has no properties and so reports as empty.
     */
    public boolean empty() {
        return d_properties.size() == 0;
    }

    public double extractDouble(String propertyName, double defaultValue, DoubleValueRange range)
            throws ClassCastException, FDSRecordFormatException {
        return extractDouble(propertyName, defaultValue, range, true);
    }

    public double extractDouble(String propertyName, double defaultValue, DoubleValueRange range,
            boolean allowUnspecified) throws ClassCastException, FDSRecordFormatException {
        // The cast throws ClassCastException when the value is a String, a Boolean or a Vector
        // from repeated values, for example XB=1,2,3. A property declared with no value is null
        // and so is treated as unspecified.
        Double value = (Double) getValue(propertyName);
        double retval;
        if (value != null) {
            retval = value.doubleValue();
            // The range check runs only on a value that was given; a default value is returned
            // without being checked.
            if (range != null && !range.checkValue(value)) {
                throw new FDSRecordFormatException(
                        this, propertyName + " must be " + range.describeRange() + ".");
            }
        } else {
            if (!allowUnspecified) {
                throw new FDSRecordFormatException(
                        this, propertyName + " must be specified.");
            } else {
                retval = defaultValue;
            }
        }
        return retval;
    }

    public UnitDouble extractDouble(String propertyName, Unit unit, UnitDouble defaultValue,
            UnitDoubleValueRange range) throws ClassCastException, FDSRecordFormatException {
        return extractDouble(propertyName, unit, defaultValue, range, true);
    }

    public UnitDouble extractDouble(String propertyName, Unit unit, UnitDouble defaultValue,
            UnitDoubleValueRange range, boolean allowUnspecified) throws ClassCastException,
            FDSRecordFormatException {
        Double value = (Double) getValue(propertyName);
        UnitDouble retval;
        if (value != null) {
            // The raw number is taken to be in the given unit; no conversion is done.
            retval = new UnitDouble(value.doubleValue(), unit);
            if (range != null && !range.checkValue(retval)) {
                throw new FDSRecordFormatException(
                        this, propertyName + " must be " + range.describeRange() + ".");
            }
        } else {
            if (!allowUnspecified) {
                throw new FDSRecordFormatException(
                        this, propertyName + " must be specified.");
            } else {
                // A default value of null can be returned as-is when the property is absent.
                retval = defaultValue;
            }
        }
        return retval;
    }

    public int extractInt(String propertyName, int defaultValue, IntValueRange range)
            throws ClassCastException, FDSRecordFormatException {
        return extractInt(propertyName, defaultValue, range, true);
    }

    public int extractInt(String propertyName, int defaultValue, IntValueRange range,
            boolean allowUnspecified) throws ClassCastException, FDSRecordFormatException {
        Double value = (Double) getValue(propertyName);
        int retval;
        if (value != null) {
            // intValue truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2. The range is
            // checked on the truncated value, not on the value as written.
            retval = value.intValue();
            if (range != null && !range.checkValue(new Integer(value.intValue()))) {
                throw new FDSRecordFormatException(
                        this, propertyName + " must be " + range.describeRange() + ".");
            }
        } else {
            if (!allowUnspecified) {
                throw new FDSRecordFormatException(
                        this, propertyName + " must be specified.");
            } else {
                retval = defaultValue;
            }
        }
        return retval;
    }

    public boolean extractBoolean(String propertyName, boolean defaultValue)
            throws ClassCastException {
        // This throws ClassCastException for a numeric or text value; only .TRUE. or .FALSE. parse
        // to Boolean.
        Boolean value = (Boolean) getValue(propertyName);
        boolean retval;
        if (value != null) {
            retval = value.booleanValue();
        } else {
            retval = defaultValue;
        }
        return retval;
    } // extractBoolean

    /**
     * Map of property name to value that keeps keys in the order they were first put, so records
     * keep their input order. Repeated values for one key are gathered here rather than
     * overwritten.
     */
    class PropHash extends LinkedHashMap implements Serializable {
        static final long serialVersionUID = 1;

        public void put(String key) {
            put(key, null);
        }

        /**
         * Never replaces a value: a first put stores obj, a second turns the entry into a Vector
         * of both, and later puts append to that Vector. A key put with no value stores null, so
         * the next put for it takes the first branch and stores directly.
         */
        public void put(String key, Object obj) {
            Object value = get(key);
            if (value == null) {
                super.put(key, obj);
                return;
            }
            // Once a key holds any Collection, including one passed in by setValue, further puts
            // add to it rather than wrap it.
            if (value instanceof Collection) {
                ((Collection) value).add(obj);
            } else {
                Vector vec = new Vector();
                vec.add(value);
                vec.add(obj);
                super.put(key, vec);
            }
        }
    }
}
