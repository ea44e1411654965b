package eltabex.legacy_2006_2.io;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.TextureDB;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.PartRecord;
import eltabex.legacy_2006_2.domain.Ramp;
import eltabex.legacy_2006_2.domain.RampRecord;
import eltabex.legacy_2006_2.domain.TextureInfo;
import eltabex.legacy_2006_2.thunderheadeng.util.DoubleValueRange;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Warning;

/**
 * This class is used during parsing to process any SURF records
 * that may be encountered.
 */
class SurfProcessor extends AFDSRecordProcessor {

	//------------------------------------------------------------------------
	// INTERNAL VARIABLE DECLARATIONS
	//------------------------------------------------------------------------
	private Map<String, Collection<UnitlessRampRecord>> d_allRampRecords;
	/**
	 * Keyed by material name, so a later SURF with the same ID replaces the earlier pair; entries
	 * seeded from the model have a null record.
	 */
	private Map<String, MaterialRecPair> d_tempMats; //stores transient materials until the end of a parse
	
	//------------------------------------------------------------------------
	// IMPLEMENTED INTERFACE METHODS
	//------------------------------------------------------------------------
	public String getFDSTypeParsed() {
		return "SURF";
	}
	
	//------------------------------------------------------------------------
	// INSTANCE METHODS
	//------------------------------------------------------------------------

	
	/**
	 * Creates a SurfProcessor for parsing the input file represented by the passed
	 * FDSParsingInfo.
	 */
	public SurfProcessor(FDSParsingInfo info) {
		super(info);
		d_allRampRecords = new TreeMap<String, Collection<UnitlessRampRecord>>();
		d_tempMats = new TreeMap<String, MaterialRecPair>();
		// Existing non-predefined materials are seeded so done() still links their ramps and
		// re-adds them; predefined names are never touched.
		for (Material m : getContainer().getMaterials()) {
			if (!Material.isPredefinedMaterial(m.getName()))
				d_tempMats.put(m.getName(), new MaterialRecPair(m, null));
		}
	}
	
	/**
	 * Convenience method to load a texture image of the name provided.
	 * @param texName - The name of the image to load.
	 * @return If successful, the BufferedImage with the image loaded and
	 * 			otherwise will return null.
	 * @throws IOException if the file exists but is a directory rather than
	 * 		a regular file, does not exist, cannot be read, or if an I/O 
	 * 		error occurs or no appropriate ImageReader is found.
	 */
	private BufferedImage getTexImage(String texName) throws IOException {
		// Assumes the database directory contains a "textures" entry; if none exists, indexing [0]
		// throws ArrayIndexOutOfBoundsException.
		File texDir = (File)super.getParsingInfo().getContainer().getDBDir().
			listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.equals("textures");
			}
		})[0];
		File texFile = new File(texDir, texName); //is it in the textures directory?
		if (texFile != null && texFile.exists())
			return ImageIO.read(texFile);
		else {
			//See if the texture is in the same directory as the file we are parsing:
			String strCurrentFile = super.getParsingInfo().getCurrentParsingFile();
			// -> get the directory of the current file:
			strCurrentFile = strCurrentFile.substring(0, strCurrentFile.lastIndexOf(System.getProperty("file.separator")));
			File test = new File(strCurrentFile);
			//--------------------------------------------
			texFile = new File(test, texName);
			if (texFile != null && texFile.exists()) {
				BufferedImage tmp = ImageIO.read(texFile);
				//create a new BufferedImage of the same size ...
				BufferedImage bi = new BufferedImage(tmp.getWidth(), tmp.getHeight(), tmp.getType());
				Graphics2D tempG2 = bi.createGraphics();
				//and paint onto that new BufferedImage from the original BufferedImage (tmp)
				tempG2.drawImage(tmp, null, 0, 0);
				tempG2.dispose();
				return bi;
			}
			else
				return null;
		}
	}

	/**
	 * Processes the record and returns true if it successfully
	 * produced a SURF record, false otherwise.
	 */
	public boolean process(FDSInputRecord record) throws FDSRecordFormatException {
		FDSParsingInfo parsingInfo = getParsingInfo();
		boolean shouldLogError = false; //indicates whether an exception should be generated - used to throw correct error
		try {
			if ("SURF".equals(record.getType())) { //HANDLE SURF RECORD
				//The SURF record is like a CONFIG record in the sense that it
				//can be partially specified and build on previous SURF records.
				//Because of that, this method does not add anything to the model
				//until the end of the parse when done() is called.
				
				String id = (String)record.getValue("ID");
				if (id == null || id.equals(""))
					throw new FDSRecordFormatException(record, "Every SURF must have an ID.");
				// Predefined material IDs are accepted but ignored, so they cannot be redefined by
				// input.
				if (Material.isPredefinedMaterial(id))
					return true;

				Color matColor = parseColor(record);
				if (matColor == null) 
					matColor = parsingInfo.getDefaultMaterial().getColor();

				String texFName = (String)record.getValue("TEXTURE_MAP");
				Material mat = null;
				if (texFName != null) {
					//add the texture to the database:
					TextureDB db = getContainer().getTextureDB();
					DoubleValueRange pRange = DoubleValueRange.createCheckedMin(0, true);
					// Width and height default to 1 and must be at least 0; the defaults are
					// applied only when the key is actually present in the record.
					double texWidth = record.extractDouble("TEXTURE_WIDTH", 1, pRange);
					double texHeight = record.extractDouble("TEXTURE_HEIGHT", 1, pRange);
					
					// Does database have a texture with 'texFName' specified?
					TextureInfo texInfo = null;
					if (db.names().contains(texFName)) {
						texInfo = new TextureInfo( db.getDefaultInfo(texFName) );
					}
					else
					{
						// No? Add it to the db (IF an fds file has been read from disk.)

						if (parsingInfo.getCurrentParsingFile() != null)
						{
							// Any failure adding the texture, including runtime errors, only drops
							// the texture with a warning; the material is still created without
							// it.
							try
							{
								File curFDSFile = new File(parsingInfo.getCurrentParsingFile());
								texInfo = db.addToDB(new File(curFDSFile.getParentFile(), texFName));
								
								if (texInfo != null) {
									texInfo = new TextureInfo(texInfo);
									
									// Set texWidth/texHeight
									TextureInfo defInfo = db.getDefaultInfo(texInfo.getTexID());
									// The database default info is updated as well as the copy
									// used by this material, so the record's sizes become the
									// texture's defaults.
									if (record.getValue("TEXTURE_WIDTH") != null)
										defInfo.setWidth(new UnitDouble(texWidth, SI.METER));
									if (record.getValue("TEXTURE_HEIGHT") != null)
										defInfo.setHeight(new UnitDouble(texHeight, SI.METER));
								}

							}
							catch (Throwable t)
							{
								addWarning(record, "Unable to create texture: " + texFName, "Texture Removed");
								t.printStackTrace();
								texInfo = null;
							}
						}

					}

					if (texInfo != null) {
						if (record.getValue("TEXTURE_WIDTH") != null)
							texInfo.setWidth(new UnitDouble(texWidth, SI.METER));
						if (record.getValue("TEXTURE_HEIGHT") != null)
							texInfo.setHeight(new UnitDouble(texHeight, SI.METER));
						mat = new Material(id, matColor, texInfo);
					} else {
						mat = new Material(id, matColor);
					}
				} else {
					mat = new Material(id, matColor);
				}

				String[] vNames = Material.getValueNames();
				for (String vName : vNames) {
					Object obj = record.getValue(vName);
					if (obj == null)
						continue;//doesn't matter - not there

					//if this is a ramp, then record the ramp for done():
					Material.RampInfo rInfo = Material.getRampInfo(vName); //will be null if this is not a ramp
					// Ramp-valued fields keep the raw ramp ID here; done() replaces it with a Ramp
					// once all RAMP records are known.
					if (rInfo != null) {
						//we are just going to automatically set it for now and remember it for later:
						mat.setValue(vName, obj);
					} else {
						Material.ValueInfo valInfo = Material.getValueInfo(vName);
						// A value of the wrong FDS type is routed into the generic format error
						// via ClassCastException.
						if (!valInfo.d_fdsParsingDataType.isInstance(obj))
							throw new ClassCastException();
						Object convertedVal = valInfo.convertFDSValueToPyroValue(obj);
						mat.setValue(vName, convertedVal);
					}
				} //end - for (String vName : vNames)

				String pID =  (String)mat.getValue("PART_ID");
				if (pID != null) {
					// PART_ID must refer to a particle already in the model, so PART records must
					// precede this SURF.
					if ( (PartRecord)getResource(pID, PartRecord.class) == null)
						throw new FDSRecordFormatException(record, "No particle with the id (PART_ID), \"" + pID + ",\" could be found in the model.");
				}
				// PHASE defaults to SOLID when the record gives none.
				if(mat.getValue("PHASE") == null)
					mat.setValue("PHASE", "SOLID");
				
				//remember the material and record for this id for later:
				d_tempMats.put(mat.getName(), new MaterialRecPair(mat, record));
				return true;

			//END HANDLE SURF RECORD =============================================
			} else if ("RAMP".equals(record.getType())) { 
				//HANDLE RAMP RECORD
				//store these here for processing at the end of the parse
				String id = (String)record.getValue("ID");
				Double ramp_t = (Double)record.getValue("T");
				Double ramp_f = (Double)record.getValue("F"); 
				//now error check:
				if (id == null || ramp_t == null || ramp_f == null)
					throw new FDSRecordFormatException(record, "RAMP records must specify an ID, RAMP_T, and RAMP_F.");
				//and finally, create the ramp record and add it to the list:
				UnitlessRampRecord rRec = new UnitlessRampRecord(ramp_t.doubleValue(), ramp_f.doubleValue());
				// RAMP rows sharing an ID are grouped in input order; they may appear before or
				// after the SURF that uses them.
				Collection ramps = d_allRampRecords.get(id);
				if (ramps == null) {
					ramps = new Vector();
					d_allRampRecords.put(id, ramps);
				}
				ramps.add(rRec);
				return true;

			// END HANDLE RAMP RECORD ===============================
			}
			return false;

		} catch (ClassCastException e) {
			shouldLogError = true;
		} catch (ArrayIndexOutOfBoundsException e) {
			shouldLogError = true;
		} catch (FDSRecordFormatException e) {
			// At debug level 0 errors abort the parse; at any other level the record is only
			// reported as not processed.
			if (getParsingInfo().getDebugLevel() == 0)
				throw e; //throw FDSRecordFormatExceptions to the caller.
			else
				return false;
		} catch (Exception e) {
			shouldLogError = true;
		}

		if (shouldLogError) {
			if (getParsingInfo().getDebugLevel() == 0)
				throw new FDSRecordFormatException(record);
			else
				return false;
		}
		return true;
	}
	
	/**
	 * This method reports any problems found when validating the material
	 * and returns the material.
	 */
	public Material makeMatValid(MaterialRecPair pair) {
		Collection<Warning> tooLarges = Material.validateMaterial(pair.d_mat);
		for (Warning tooLarge : tooLarges)
			addWarning(pair.d_rec, tooLarge.getWarning(), tooLarge.getActionTaken());
		return pair.d_mat;
	}

	/**
	 * This method is called by the parser to tell the SurfProcessor that
	 * there are no more records to parse.
	 */
	public void done() throws FDSRecordFormatException {
		//do any final processing
		
		//Now that we are done parsing, we can finish linking up the ramps:
		for (MaterialRecPair pair : d_tempMats.values()) {
			// Resolves each ramp-typed field from ramp ID to a Ramp built from the collected rows.
			for (String id : Material.getRampTypes()) {
				//walk through the ramp IDs:
				Object rampVal = pair.d_mat.getValue(id);
				if (rampVal instanceof Ramp)
					continue; //already linked by an earlier parse
				String rampID = (String)rampVal;
				if (rampID == null)
					continue;
				Collection ramps = d_allRampRecords.get(rampID);
				if (ramps == null) {
					FDSParsingInfo parsingInfo = getParsingInfo();
					// A missing ramp is fatal at debug level 0; otherwise the field is cleared and
					// the material is kept.
					if (parsingInfo.getDebugLevel() == 0)
					{
						// Seeded materials have no source record, so the message-only exception
						// form is used.
						if (pair.d_rec != null)
							throw new FDSRecordFormatException(pair.d_rec, 
								"The RAMP, " + rampID + ", does not exist in the model.");
						else
							throw new FDSRecordFormatException("The RAMP, " + rampID + ", does not exist in the model.");
					}
					else
					{
						pair.d_mat.setValue(id, null);
						continue;
					}
					
				} 
				
				//for each ramp with the same id, create a ramp:
				Material.RampInfo rInfo = Material.getRampInfo(id);
				Collection rampVec = new Vector(ramps.size());
				for (Iterator iter = ramps.iterator(); iter.hasNext();) {
					UnitlessRampRecord rec = (UnitlessRampRecord)iter.next();
					// Ramp rows are stored unitless because their units depend on which material
					// field references them.
					Unit tUnit = FdsSISystem.getInstance().getUnit(rInfo.d_tUnit);
					Unit fUnit = FdsSISystem.getInstance().getUnit(rInfo.d_fUnit);
					RampRecord ramp = new RampRecord(
							rampID, 
							new UnitDouble(rec.d_k, tUnit), 
							new UnitDouble(rec.d_v, fUnit),
							rInfo.d_tUnit, 
							rInfo.d_fUnit);
					rampVec.add(ramp);
				}
				Ramp realRamp = new Ramp(rampID, rampVec);
				//set the real ramp for the value (id) found through RAMP PT
				pair.d_mat.setValue(id, realRamp);
			}
			// Recalculated after ramps are linked, since the ramp values are not set until this
			// point.
			pair.d_mat.recalcProfilePath();
			
			//validate the material and report any warnings
			pair.d_mat = makeMatValid(pair);
			
			//add the material to the model, removing the old record if there was one:
			Material oldMat = (Material)getContainer().getMaterials().get( pair.d_mat.getName() );
			// An existing material with the same name is swapped for the new one via taskRemove
			// rather than added twice.
			if (oldMat != null) { //need to remove first:
				getContainer().getMaterials().taskRemove(oldMat, pair.d_mat).run();
			} else {//automatically adds:
				getContainer().getMaterials().taskAdd(pair.d_mat).run();
			}
			
			flagPyroTypeAffected(Material.class);
		}
	}
	
	//------------------------------------------------------------------------
	// INNER CLASS
	//------------------------------------------------------------------------
	/**
	 * Utility class to store SURF records	 
	 */
	private static class MaterialRecPair {
		Material d_mat;
		FDSInputRecord d_rec;
		public MaterialRecPair(Material m, FDSInputRecord rec) {
			d_mat = m; d_rec = rec;
		}
	}
	
	/**
	 * Utility class to store ramp records without units.
	 */
	private static class UnitlessRampRecord {
		private double d_k;
		private double d_v;
		public UnitlessRampRecord(double t, double f) {
			d_k = t; d_v = f;
		}
	}


}
