package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.quantity.VelocitySign;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.signals.ISignalSink;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.IFDSRecordParser;
import eltabex.io.fds.v6.FDS6Colors;
import eltabex.io.fds.v6.QuantityMap;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.units.GeomUtil;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitLineSeg3D;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Pair;

/**
 * Base class for FDS 6 record parsers. The public process() feeds every record to the abstract
 * process(rec), collects the ones it declines and then calls done() exactly once.
 */
public abstract class AFDS6Parser implements IFDSRecordParser {
	//***************************************************************************
	// CONSTANTS

	/**
	 * Add to {@link #parseName(FDSParseRecord, String, Class, int)}'s "flags"
	 * parameter to make the parser add a warning when an ID is not specified
	 * and a name has to be generated.
	 */
	protected static final int NAMEOPT_WARN_EMPTY = 1 << 0;


	/** Returned by {@link #existsStatus(FDSParseRecord, INamed, Class)} when
	    the object is valid. */
	protected static final int VALID = 0;

	/** Returned by {@link #existsStatus(FDSParseRecord, INamed, Class)} when
	    the object was already processed. */
	protected static final int IGNORE = 1;

	/** Returned by {@link #existsStatus(FDSParseRecord, INamed, Class)} when
	    the record should go to the "Additional Records" section of the file. */
	protected static final int ADDITIONAL_RECORD = 2;

	/**
	 * A fully transparent black marker returned for COLOR='INVISIBLE'. It is its own subclass so
	 * callers can tell it apart from an ordinary color with alpha 0 by type or identity.
	 */
	protected static final Color INVISIBLE_COLOR = new InvsColor();




	//***************************************************************************
	// INSTANCE VARIABLES

	private FDS6ParsingInfo d_parsingInfo;




	//***************************************************************************
	// CONSTRUCTION

	public AFDS6Parser(FDS6ParsingInfo info) {
		super();

		d_parsingInfo = info;
	}




	//***************************************************************************
	// IFDSRecordParser

	@Override
	public void process(Collection<FDSParseRecord> validRecords, Collection<FDSParseRecord> unprocRecords) throws FDSRecordFormatException {
		// Records are handled in collection order. A record that throws stops the whole batch, so
		// the records after it are never processed and done() is not reached.
		for (FDSParseRecord rec : validRecords) {
			boolean extracted;

			try {
				// A record format error passes through unchanged. Any other exception is wrapped
				// so the caller always receives an FDSRecordFormatException tied to the offending
				// record.
				extracted = process(rec);
			} catch (FDSRecordFormatException e) {
				throw e;
			} catch(Exception e) {
				e.printStackTrace();
				throw new FDSRecordFormatException(rec);
			}

			// A false return means this parser did not consume the record, so it stays visible to
			// later handling as unprocessed.
			if (!extracted) {
				unprocRecords.add(rec);
			}
		}

		//See done() implementation for any subclass that overrides it for more info.
		done();
	}

	@Override
	public void postProcess() throws FDSRecordFormatException {}

	/**
	 * Process the next record. See {@link #process(Collection, Collection)}
	 * for more information.
	 *
	 * @param rec		  record to process
	 * @return <c>true</c> if the record was extracted, <c>false</c> to add it to the
	 * 				      unprocessed records
	 * @throws FDSRecordFormatException if the record is malformed
	 */
	protected abstract boolean process(FDSParseRecord rec) throws FDSRecordFormatException;

	/**
	 * All subclass parsers that want to add extracted objects as a single
	 * call to the parsing results <b>MUST</b> override this. This is called at
	 * the end of the {@link #process(Collection, Collection)} method implementation.
	 * If the parser adds extracted objects gradually as each record is parsed,
	 * this isn't necessary.
	 * @throws FDSRecordFormatException 
	 */
	protected void done() throws FDSRecordFormatException {}




	//***************************************************************************
	// MEMBER FUNCTIONS

	public PyroMod getContainer() {
		return d_parsingInfo.getContainer();
	}

	public FDS6ParsingInfo getParsingInfo() {
		return d_parsingInfo;
	}

	protected FDSParseResult getResult() {
		return d_parsingInfo.getParseResult();
	}

	public boolean isNameUsed(Class<?> cls, String name) {
		return getNames(cls).isRegistered(name);
	}

	public NameGenerator getNames(Class<?> cls) {
		return d_parsingInfo.getNames(cls);
	}
	/**
	 * A name that is null or only whitespace is replaced with a generated one. Unlike parseName,
	 * an explicit name is returned as is, with no duplicate check or rename.
	 */
	public String getValidName(FDSParseRecord rec, String idField, Class<?> cls) {
		String name = rec.getString(idField);

		if (name == null || name.trim().isEmpty()) {
			name = getNames(cls).generateName();
		}

		return name;
	}

	/**
	 * True only if every bit set in test is also set in flags.
	 */
	private static boolean test(int flags, int test) {
		return ((flags & test) == test);
	}

	/**
	 * Gets the name to use for an object. The name is extracted from the
	 * object's record and has a validator applied to it. If the ID is not
	 * defined, it will generate a name instead. Flag accepted is:
	 * <ul>
	 * <li>NAMEOPT_WARN_EMPTY - add a warning telling user the object has no ID
	 * </ul>
	 * @param rec		   record to extract name from
	 * @param idField	       field within record to check for the ID
	 * @param cls		   class of object to get name for
	 * @param flags		   see the notes on NAMEOPT_WARN_EMPTY for more info
	 * @return a name, which may be generated depending on the status of the name within the FDS file
	 */
	protected String parseName(FDSParseRecord rec, String idField, Class<?> cls, int flags) {
		String name = rec.getString(idField);

		// Only null or exactly empty triggers generation here. A whitespace-only ID is treated as
		// a real name and goes through the duplicate check.
		if (name == null || name.isEmpty()) {
			String genName = getNames(cls).generateName();

			if (test(flags, NAMEOPT_WARN_EMPTY)) {
				addWarning(rec, String.format(Intl.intl("%s missing ID."), rec.getType()), String.format(Intl.intl("Setting ID to %s."), genName));
			}

			name = genName;
		} else {
			// generateValidName returns a name that does not clash with registered names. Any
			// difference from the input means the ID was already taken, so the user is warned
			// about the rename.
			String validName = getNames(cls).generateValidName(name);
			boolean renamed = !validName.equals(name);

			if (renamed) {
				addWarning(rec, String.format(Intl.intl("Duplicate %1$s ID found: %2$s"), rec.getType(), name), String.format(Intl.intl("Renaming to \"%s\"."), validName));
				name = validName;
			}
		}

		return name;
	}

	/**
	 * Automatically applies a name validator to an object implementing the
	 * INamed interface.
	 * @param obj		   object to give a valid name
	 */
	public void autoRename(INamed obj) {
		Class<?> cls = obj.getClass();
		// Names are tracked per concrete runtime class, so a subclass instance is checked against
		// that subclass's registry, not its declared type's.
		String validName = getNames(cls).generateValidName(obj.getName());

		obj.setName(validName);
	}

	/**
	 * Flags the parser as having created an object this way the data transfer
	 * operation will detect that something happened (simple way of detecting
	 * whether any new objects where created).
	 * @param obj		   object that was created
	 */
	public void flagObjectAdded(IPyroObject obj) {
		getResult().extractedObjs.add(obj);

		if (obj instanceof INamed) {
			// Registering the name here is what makes later parseName/existsStatus calls see it as
			// taken. An object never passed through this method does not reserve its name.
			d_parsingInfo.getNames(obj.getClass()).registerName(((INamed) obj).getName());
		}
	}

	public void flagObjectsAdded(Collection<? extends IPyroObject> objs) {
		for (IPyroObject obj : objs) {
			flagObjectAdded(obj);
		}
	}

	public void flagEvac() {
		getContainer().setEvacEnabled(true);
	}

	public void addWarning(FDSParseWarning w) {
		d_parsingInfo.addWarning(w);
	}

	public void addWarning(FDSParseRecord rec, String message, String instruction) {
		d_parsingInfo.addWarning(new FDSParseWarning(rec, message, instruction));
	}

	public QuantityMap getQuantityMap() {
		return d_parsingInfo.getQuantityMap();
	}

	public IQuantity parseQuantity(FDSParseRecord rec, String qtyField, String partField, String specField, String densSpecField, String oilSpecField, String areaField, int flags, String warningInst, boolean mustOccur, boolean throwExc) throws FDSRecordFormatException {
		try {
			IQuantity qty = getQuantityMap().parseQuantity(getParsingInfo(), rec, qtyField, partField, specField, densSpecField, oilSpecField, areaField, mustOccur);

			// A parsed quantity that cannot be output under the given flags is discarded with a
			// warning, so callers see null exactly as if none had been given.
			if (qty != null && !QuantityUtil.canOutputAll(qty.get(), flags)) {
				addWarning(rec, String.format(Intl.intl("Quantity %s is invalid for output."), rec.getString(qtyField)), warningInst);
				qty = null;
			}

			return qty;
		} catch (FDSRecordFormatException e) {
			// With throwExc false, a parse error becomes a warning and null. A required quantity
			// can therefore still yield null, and callers must handle it.
			if (throwExc) {
				throw e;
			} else {
				addWarning(rec, e.getError(), warningInst);
				return null;
			}
		}
	}

	/**
	 * Parses a color from a record.
	 * @param rec		   record that color is in
	 * @param r_g_bField     RGB field to extract color value from, may be <c>null</c>
	 * @param colorField	   color name field to extract color value from, may be <c>null</c>
	 * @param trField		   transparency field to extract color alpha channel from, may be <c>null</c>
	 * @param required	   <c>true</c> if the record must specify a color, <c>false</c> otherwise
	 * @return the color, or <c>null</c> if none was specified and it is not required
	 */
	protected Color parseColor(FDSParseRecord rec, String r_g_bField, String colorField, String trField, boolean required) {
		return parseColor(getParsingInfo(), rec, r_g_bField, colorField, trField, required);
	}

	protected static Color parseColor(FDSParsingInfo info, FDSParseRecord rec, String r_g_bField, String colorField, String trField, boolean required) {
		Color color = null;

		// RGB takes priority over a color name. If both are present, the name is ignored.
		if (r_g_bField != null && rec.contains(r_g_bField)) {
			FDSArray rgbVals = rec.getArray(r_g_bField, false);
			color = interpColor(info, rec, (Double) rgbVals.get(0), (Double) rgbVals.get(1), (Double) rgbVals.get(2));
		} else if (colorField != null && rec.contains(colorField)) {
			String colorName = (String) rec.get(colorField);

			if (colorName.equals("INVISIBLE")) {
				return INVISIBLE_COLOR;
			} else {
				color = FDS6Colors.getColor(colorName);

				if (color == null) {
					info.addWarning(rec, String.format(Intl.intl("%s is not a valid FDS color name."), colorName), String.format(Intl.intl("Using default color.")));
				}
			}
		}

		// Fallback when nothing usable was found. The fields are read again with the second
		// argument true, then mid gray (128,128,128) is used if there is still no color.
		if (color == null) {
			if (!required) {
				return null;
			} else {
				// r_g_bField may be null here when only a name field was given, so this lookup
				// relies on the record tolerating a null field name.
				FDSArray rgbVals = rec.getArray(r_g_bField, true);

				if (rgbVals != null) {
					color = interpColor(info, rec, (Double) rgbVals.get(0), (Double) rgbVals.get(1), (Double) rgbVals.get(2));
				} else {
					String colorName = (String) rec.get(colorField, true);

					if (colorName != null) {
						color = FDS6Colors.getColor(colorName);
					}
				}
			}
		}

		int alpha = 255;

		if (trField != null && rec.contains(trField)) {
			// The transparency fraction is scaled to an alpha byte and truncated. For example, 0.5
			// gives 127 and 1.0 gives 255. Without the field, the color is fully opaque.
			alpha = (int) (((Double) rec.get(trField)) * 255);
		}

		if (color == null) {
			// Gray is used when a required color could not be resolved. The alpha still honors the
			// transparency field.
			color = new Color(128, 128, 128, alpha);
		} else {
			color = new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
		}

		return color;
	}

	private static Color interpColor(FDSParsingInfo info, FDSParseRecord rec, double r, double g, double b) {
		// Any component strictly between 0 and 1 marks the whole triple as the fractional form.
		// Values of exactly 0 or 1 alone are read as 0-255 integers, so (1,1,1) becomes almost
		// black, not white.
		if ((0 < r && r < 1) || (0 < g && g < 1) || (0 < b && b < 1)) {
			//Basically the RGB values are between 0 and 1 which
			//indicates the old range (values within [0 255] have been
			//widely used). This is from the old FDS doc:

			//RGB determines the color of the object as it will appear in Smokeview.
			// If you omit this parameter, the object will be drawn in grey.
			// The values range from 0 to 255.
			info.addWarning(rec, Intl.intl("Old-style RGB value detected."), Intl.intl("Converted to new range [0...255]."));

			// The float Color constructor maps 0..1 to 0..255, so (0.5,0.2,1.0) becomes about
			// (128,51,255).
			return new Color((float) r, (float) g, (float) b);
		} else {
			//Values in correct range.
			return new Color((int) r, (int) g, (int) b);
		}
	}

	/**
	 * Applies a MULT record if specified by the record. If the MULT is specified
	 * but not found, it just uses the object as is (but still adds a warning).
	 * @param <T>
	 * @param rec		   record
	 * @param multField      field that can reference the MULT ID (a record may choose not to have this field)
	 * @param obj		   object to apply to
	 * @return the name of the object, which may be defined by the MULT record, along with the list
	 * 				      of objects with the MULT applied or just the object if no MULT was specified
	 */
	protected <T extends IPyroGeomSrc> Pair<String, List<T>> applyMult(FDSParseRecord rec, String multField, T obj) {
		// A missing MULT reference just falls through, returning the object alone under its own
		// name.
		String multName = rec.getString(multField, false);

		if (multName != null) {
			Multiplier mult = getParsingInfo().getMultiplier(multName);

			if (mult != null) {
				return mult.applyTo(obj);
			} else {
				addWarning(rec, String.format(Intl.intl("Could not find MULT record, \"%s\""), multName), String.format(Intl.intl("Ignoring MULT and adding %s as defined."), rec.getType()));
			}
		}

		// Objects without a name get an empty string, so callers must not assume the returned name
		// is usable as an ID.
		String name = obj instanceof INamed ? ((INamed) obj).getName() : "";

		return new Pair<>(name, Arrays.asList(obj));
	}

	/**
	 * Parses an XB parameter as an axis-aligned box.
	 * @param xbField		  XB field
	 * @return the XB parameter value as a box if it was defined, <c>null</c> otherwise
	 */
	protected static AABoxGeom parseXBGeom(FDSParseRecord rec, String recName, String xbField, boolean mustOccur) throws FDSRecordFormatException {
		UnitPoint3D[] pPair = parseXB(rec, recName, xbField, mustOccur);

		if (pPair == null) {
			return null;
		} else {
			return new AABoxGeom(pPair[0].getPoint3dValue(Geometry.LU), pPair[1].getPoint3dValue(Geometry.LU), 0);
		}
	}

	protected static UnitPoint3D[] parseXB(FDSParseRecord rec, String recName, String xbField, boolean mustOccur) throws FDSRecordFormatException {
		FDSArray xb = null;

		if (rec.contains(xbField)) {
			xb = rec.getArray(xbField, true);
		}

		if (xb == null) {
			if (mustOccur) {
				throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s must specify geometry."), recName));
			}

			return null;
		} else {
			// XB is ordered x1,x2,y1,y2,z1,z2. Even indices form one corner and odd indices the
			// other. Rectifying then puts per-axis minima in [0] and maxima in [1], so an XB given
			// with reversed bounds still yields a valid box.
			UnitPoint3D p1 = new UnitPoint3D((UnitDouble) xb.get(0), (UnitDouble) xb.get(2), (UnitDouble) xb.get(4));
			UnitPoint3D p2 = new UnitPoint3D((UnitDouble) xb.get(1), (UnitDouble) xb.get(3), (UnitDouble) xb.get(5));
			UnitPoint3D[] pPair = GeomUtil.rectify(p1, p2);

			return pPair;
		}
	}

	protected static UnitAABox parseAABox(FDSParseRecord rec, String recName, String xbField, boolean mustOccur) throws FDSRecordFormatException {
		UnitPoint3D[] pPair = parseXB(rec, recName, xbField, mustOccur);

		if (pPair == null) {
			return null;
		} else {
			return new UnitAABox(pPair[0], pPair[1]);
		}
	}

	/**
	 * Parses an XB parameter as a linear segment.
	 * @param rec		       subject record
	 * @param xbField		  XB field
	 * @param mustOccur      <c>true</c> if <var>xbField</var> must be specified by the record, <c>false</c> otherwise
	 * @return the XB parameter value as a line segment if it was defined, <c>null</c> otherwise
	 * @throws FDSRecordFormatException 
	 */
	protected static UnitLineSeg3D parseLineSeg3D(FDSParseRecord rec, String recName, String xbField, boolean mustOccur) throws FDSRecordFormatException {
		UnitPoint3D[] pPair = parseXB(rec, recName, xbField, mustOccur);

		if (pPair == null) {
			return null;
		} else {
			return new UnitLineSeg3D(pPair[0], pPair[1]);
		}
	}

	protected static UnitPoint3D parseLoc(FDSParseRecord rec, String recName, String locField, boolean mustOccur) throws FDSRecordFormatException {
		return parseLoc(rec, recName, locField, true, mustOccur);
	}

	/**
	 * Parses an location parameter from an FDS record as a point.
	 * @param rec		      record to extract parameter from
	 * @param locField      LOC field
	 * @param mustOccur		<c>true</c> if <var>locField</var> must be specified by the record, <c>false</c> otherwise
	 * @return the LOC parameter value as a point if it was defined, <c>null</c> otherwise
	 * @throws FDSRecordFormatException 
	 */
	protected static UnitPoint3D parseLoc(FDSParseRecord rec, String recName, String locField, boolean emptyAllowed, boolean mustOccur) throws FDSRecordFormatException {
		FDSArray loc = rec.getArray(locField, emptyAllowed);

		// A LOC missing any of its three components counts as absent, just like a missing field.
		if (loc == null || loc.get(0) == null || loc.get(1) == null || loc.get(2) == null) {
			if (mustOccur) {
				throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s is missing a location."), recName));
			} else {
				return null;
			}
		} else {
			return new UnitPoint3D((UnitDouble) loc.get(0), (UnitDouble) loc.get(1), (UnitDouble) loc.get(2));
		}
	}

	protected static TexOrigin parseTexLoc(FDSParseRecord rec, Point3d geomCentr, String recName, String locField) throws FDSRecordFormatException {
		UnitPoint3D loc = parseLoc(rec, recName, locField, false);
		TexOrigin texOrigin;

		// A location equal to the default, or none at all, means world-origin texturing. A
		// location at the geometry's center in LU units means local texturing. Anything else is an
		// explicit world point.
		if (loc == null || loc.equals(TexOrigin.DEF_LOC)) {
			texOrigin = TexOrigin.defaultWorld();
		} else if (loc.getPoint3dValue(Geometry.LU).equals(geomCentr)) {
			texOrigin = TexOrigin.defaultLocal();
		} else {
			texOrigin = new TexOrigin(loc, false);
		}

		return texOrigin;
	}

	/**
	 * Counts the axes along which the two extreme points of a geometric object
	 * coincide.
	 * @param min		   minimum extreme point
	 * @param max		   maximum extreme point
	 * @return the number of coinciding axes, from 0 to 3
	 */
	protected static int countDimensions(UnitPoint3D min, UnitPoint3D max) {
		int ndims = 0;

		// Each axis of zero extent adds one. For example, a plane has 1 and a point has 3, so a
		// solid box returns 0.
		if (min.xu().equals(max.xu())) {
			++ndims;
		}

		if (min.yu().equals(max.yu())) {
			++ndims;
		}

		if (min.zu().equals(max.zu())) {
			++ndims;
		}

		return ndims;
	}

	/**
	 * Looks for a named object within the current parsing context.
	 * @param <T>
	 * @param cls		   object's class
	 * @param name		   name to search for
	 * @return the object if it was found, <c>null</c> otherwise
	 */
	protected <T extends IPyroObject> T findObject(Class<T> cls, String name) {
		try {
			return findObject(null, cls, name, false);
		} catch (FDSRecordFormatException e) {
			// With mustExist false the delegate never throws, so reaching this branch is
			// unexpected.
			assert (false);
			return null;
		}
	}

	protected <T extends IPyroObject> T findObject(FDSParseRecord rec, Class<T> cls, String name, boolean mustExist) throws FDSRecordFormatException {
		T obj = (T) getParsingInfo().findObject(cls, name);

		if (obj == null && mustExist) {
			throw new FDSRecordFormatException(rec, String.format(Intl.intl("Could not find %s."), name));
		}

		return obj;
	}

	/**
	 * Looks for a replacement for a named object within the current parsing
	 * context. Replacement objects have the same name but do not equal the
	 * object the ID is referring to. (The object theID is referring refers
	 * to is called the invalid object.)
	 * @param <T>
	 * @param cls		   object's class
	 * @param name		   name to search for
	 * @return the object if it was found, <c>null</c> otherwise
	 */
	protected <T extends IPyroObject> T findReplacementObject(Class<T> cls, String name) {
		return getParsingInfo().findReplacementObject(cls, name);
	}

	/**
	 * Checks if the record has a name specified. If it does not, this adds a
	 * warning saying that that record was not parsed.
	 * @param rec		  record that the name belongs to
	 * @param name		name that the record defines
	 * @return <c>true</c> if the name exists, <c>false</c> otherwise
	 */
	protected boolean checkName(FDSParseRecord rec, String name) {
		if (name == null || name.trim().equals("")) {
			addWarning(rec, String.format(Intl.intl("%s has no ID."), rec.getType()), String.format(Intl.intl("Adding %s to additional records section."), rec.getType()));
			return false;
		}

		return true;
	}

	/**
	 * Checks if an object with <var>obj</var>'s type and name exists.
	 * @param obj			object whose name to check for
	 * @return {@link #VALID} if the object was valid and {@link #IGNORE} if it
	 * 				      was already processed, {@link #ADDITIONAL_RECORD} if an object with
	 * 				      the same ID exists but is not the same as <var>obj</var>
	 */
	protected <T extends INamed> int existsStatus(FDSParseRecord rec, T obj, Class<T> cls) {
		// The replacement lookup is used only as a check that a clashing object exists. The
		// verdict comes from comparing the object actually registered under the name with obj,
		// where an equal object means it was already processed.
		if (getNames(cls).isRegistered(obj.getName())) {
			T testObj = findReplacementObject(cls, obj.getName());

			if (testObj != null) {
				testObj = findObject(cls, obj.getName());

				if (testObj == null || !testObj.equals(obj)) {
					addWarning(rec, String.format(Intl.intl("Duplicate %1$s ID found: %2$s"), rec.getType(), obj.getName()), String.format(Intl.intl("Adding to additional records section."), rec.getType()));
					return ADDITIONAL_RECORD;
				} else {
					return IGNORE;
				}
			} else {
				return VALID;
			}
		} else {
			return VALID;
		}
	}

	/**
	 * Maps a status to process()'s return value. Only IGNORE counts as consumed. VALID and
	 * ADDITIONAL_RECORD return false, leaving the record in the unprocessed set.
	 */
	protected boolean convertToReturn(int status) {
		switch (status) {
			case IGNORE:
				return true;
			case VALID:
			case ADDITIONAL_RECORD:
			default:
				return false;
		}
	}

	/**
	 * Parses a time function from an input record. Supports parsing of TCURVE
	 * or RAMP types fields.
	 * @param rec		  record that holds the time function
	 * @param tcurve	   t-curve field, may be <c>null</c>
	 * @param rampID  ramp ID field, may be <c>null</c>
	 * @return the time function specified by the record (will NEVER be null because the default
	 * 				      is used if parsing fails
	 */
	protected TimeFunction parseTimeFunction(FDSParseRecord rec, String tcurve, String rampID) {
		return parseTimeFunction(rec, tcurve != null ? rec.getUnitDouble(tcurve, true) : null, rampID != null ? rec.getString(rampID, false) : null);
	}

	protected TimeFunction parseTimeFunction(FDSParseRecord rec, UnitDouble tcurve, String rampID) {
		TimeFunction f = null;

		if (rampID != null) {
			// A ramp ID takes precedence over the TCURVE value. The TCURVE value is used only if
			// the ramp is absent or cannot be resolved.
			Ramp ramp = getParsingInfo().getRamp(rampID, RampInputs.TIME, 28, true);

			if (ramp == null) {
				addWarning(rec, String.format(Intl.intl("Ramp %s could not be found."), rampID), Intl.intl("Using the default ramp function."));
			} else {
				f = new TimeFunction.Custom(ramp);
			}
		}

		if (f == null) {
			f = parseTCurve(rec, tcurve);
		}

		assert (f != null);

		return f;
	}

	/**
	 * Parses a time function from an FDS tcurve input field. If tcurve is
	 * invalid, a default time function is returned.
	 * @param rec		  record that holds the field
	 * @param tcurve	   tcurve field ID to parse
	 * @return the time curve
	 */
	protected static TimeFunction parseTCurve(FDSParseRecord rec, String tcurve) {
		return parseTCurve(rec, rec.getUnitDouble(tcurve));
	}

	protected static TimeFunction parseTCurve(FDSParseRecord rec, UnitDouble tcurve) {
		TimeFunction f;

		if (tcurve != null) {
			// A negative TCURVE selects a t-squared curve using its magnitude, so -10 gives
			// TSquared(10). Zero or a positive value selects tanh. With no value, the default
			// function is used.
			if (tcurve.getValueNoUnit() < 0) {
				f = new TimeFunction.TSquared(tcurve.negate());
			} else {
				f = new TimeFunction.TanH(tcurve);
			}
		} else {
			f = TimeFunction.newDefault();
		}

		return f;
	}

	/**
	 * Gets the input ID associated with a record. This looks at the
	 * "CONNECTED_TO" and "ID" fields to determine which one to use.
	 * @param rec		  record to extract ID from
	 * @return the input ID associated with the record or <c>null</c> if one was not specified
	 */
	protected static String getInputID(FDSParseRecord rec, String connectedToField, String idField) {
		// CONNECTED_TO overrides ID whenever both are present.
		String id = rec.getString(connectedToField);

		if (id != null) {
			return id;
		} else {
			return rec.getString(idField);
		}
	}

	/**
	 * If the record has a defined input ID, this method adds the record to
	 * the pin connection parser's input retrieval jobs. If no ID is specified,
	 * this does nothing.
	 * @param rec		       record to mark a single input ID for
	 * @param sink		   sink to attach a new pin to
	 * @param connParser	   parser holding input retrieval jobs
	 * @param connectedToField      CONNECTED_TO field ID
	 * @param idField		   ID of field containing the input ID
	 */
	protected static void markSingleInputForRetrieval(FDSParseRecord rec, ISignalSink sink, PinConnParser connParser, String connectedToField, String idField) {
		String inputID = getInputID(rec, connectedToField, idField);

		if (inputID != null) {
			connParser.markInputForRetrieval(rec, sink.getInputPin(), Arrays.asList(inputID));
		}
	}

	/**
	 * Parses an integer into a valid velocity sign type. If the value is
	 * invalid, {@link VelocitySign#ALWAYS_POSITIVE} is used as the "default".
	 * @param rec		      record that the value was parsed from
	 * @param value		   integer value to parse
	 * @return the velocity sign
	 */
	protected VelocitySign parseVelocitySign(FDSParseRecord rec, Integer value) {
		if (value == null) {
			return VelocitySign.ALWAYS_POSITIVE;
		} else {
			// Codes 0-3 map to ALWAYS_POSITIVE and to matching the U, V and W velocity. Any other
			// code warns and falls back to ALWAYS_POSITIVE.
			switch (value) {
				case 0:
					return VelocitySign.ALWAYS_POSITIVE;
				case 1:
					return VelocitySign.MATCH_U;
				case 2:
					return VelocitySign.MATCH_V;
				case 3:
					return VelocitySign.MATCH_W;
				default:
					addWarning(new FDSParseWarning(rec, String.format(Intl.intl("Unknown Velocity Index: %d"), value), Intl.intl("Ignoring Velocity Index")));
					return VelocitySign.ALWAYS_POSITIVE;
			}
		}
	}

	/**
	 * Adds any unsupported values of an object to the object extracted from a
	 * supporting record.
	 * @param cont		      object that may have custom FDS properties
	 * @param rec	   record to collect custom properties from
	 * @return <c>true</c> if custom properties were parsed or <c>false</c> if no
	 * 				      custom props were parsed
	 */
	protected boolean parseCustomFDSProps(ICustomFDSPropsContainer cont, FDSParseRecord rec) {
		// Only record types the container declares are merged. The new values are unioned into any
		// properties already stored for that type, so repeated records accumulate.
		if (cont.getCustomFDSTypes().contains(rec.getType())) {
			CustomFDSProps tempProps = cont.getCustomFDSProps(rec.getType());
			CustomFDSProps newProps = getCustomVals(rec);

			tempProps = CustomFDSProps.union(tempProps, newProps);

			cont.setCustomFDSProps(rec.getType(), tempProps);

			//Treat these records as supported, don't let them show up in unused record dialog
			getParsingInfo().getParseResult().extractedUnsupportedRecs.add(rec);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gets all unsupported values in a record.
	 * @param rec		  record to collect values from
	 * @return the values collected from the record
	 */
	protected CustomFDSProps getCustomVals(FDSParseRecord rec) {
		Map<String, String> customProps = new LinkedHashMap<>();
		FDSRenderProps renderProps = EltaBex.getApp().getFDSRenderProps();

		{
			// The unsupported-field map is a HashMap, so property order is not deterministic.
			// Unknown props are appended afterwards and replace a rendered value with the same
			// key.
			Map<String, String> unsupportedFields = new HashMap<>();

			getUnsupportedFields(rec.getType(), unsupportedFields);

			for (Map.Entry<String, String> entry : unsupportedFields.entrySet()) {
				Object value = rec.get(entry.getKey());

				if (value != null) {
					FDSRecordSpec.Field field = rec.getSpec().fields.get(entry.getKey());

					if (field != null) {
						String valStr = field.render(renderProps, value);

						collectCustomVal(customProps, valStr);
					}
				}
			}
		}

		for (FDSRecord.UnknownProp prop : rec.getUnknownProps()) {
			customProps.put(prop.key, prop.renderVal());
		}

		return CustomFDSProps.get(customProps);
	}

	/**
	 * Splits a rendered "KEY=VALUE" string and adds it to the map. Strings
	 * without a non-empty key and value are skipped.
	 */
	protected void collectCustomVal(Map<String, String> props, String str) {
		int eqIndex = str.indexOf('=');

		// Rejects a missing '=', an empty key ("=X") and an empty value ("X="). For example, "A=1"
		// gives key A and value 1. Text after any later '=' stays in the value.
		if (eqIndex != -1 && eqIndex != 0 && eqIndex != str.length() - 1) {
			String key = str.substring(0, eqIndex);
			String val = str.substring(eqIndex + 1);

			assert (!key.isEmpty() && !val.isEmpty());

			props.put(key, val);
		}
	}


	private static class InvsColor extends Color {
		public InvsColor() {
			super(0, 0, 0, 0);
		}
	}
}
