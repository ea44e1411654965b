/*
 * Drives the application's menus through the window fixture to check how old inputs become the
 * current model. The inputs are FDS 5 and FDS 4 text imported with a version choice, model files
 * of the 2012.1 and 2006.2 releases, files of unsupported or newer versions, and the FDS 4 writer.
 * Each result is judged by comparing the FDS text written for the resulting model with the text
 * asFDS6 writes after reading an FDS 6 equivalent. Both sides therefore pass through the same
 * writer. Old model files are built inside the test by saving legacy models through OldNames,
 * which rewrites class names in the stream.
 */
package eltabex;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamConstants;
import java.io.ObjectStreamField;
import java.io.OutputStream;
import java.lang.reflect.Modifier;


import org.junit.Test;

import eltabex.gui.DialogDriver;
import eltabex.gui.JobsFixture;
import eltabex.gui.WindowJobsFixture;
import eltabex.legacy_2006_2.io.FDSInputFile;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/** FDS 5 and FDS 4 input, model files of the 2012.1 and 2006.2 releases, old versions. */
public class LegacyJobsTest extends WindowJobsFixture
{
	/**
	 * Surface BURNER has HRRPUA but the text has no REAC, so the converted model is expected to
	 * gain a propane reaction, as FDS5_AS_6 spells out. The text also covers an unnamed and a
	 * named OBST, an MB vent, a HOLE and a two-point ramp named by RAMP_Q.
	 */
	private static final String FDS5 = "&HEAD CHID='room', TITLE='Room fire' /\n&MESH IJK=20,10,10, XB=0.0,2.0,0.0,1.0,0.0,1.0 /\n"
		+ "&TIME T_END=60.0 /\n&MISC TMPA=25.0 /\n&RAMP ID='fireramp', T=0.0, F=0.0 /\n&RAMP ID='fireramp', T=10.0, F=1.0 /\n"
		+ "&SURF ID='BURNER', HRRPUA=1000.0, RAMP_Q='fireramp', COLOR='RED' /\n"
		+ "&MATL ID='GYPSUM', CONDUCTIVITY=0.48, SPECIFIC_HEAT=0.84, DENSITY=1440. /\n"
		+ "&SURF ID='WALL', MATL_ID='GYPSUM', THICKNESS=0.012, RGB=200,200,200 /\n"
		+ "&OBST XB=0.5,1.0,0.2,0.8,0.0,0.3, SURF_IDS='BURNER','WALL','WALL' /\n&OBST ID='Shelf', XB=1.2,1.8,0.1,0.3,0.5,0.55, SURF_ID='WALL' /\n"
		+ "&VENT XB=0.6,0.9,0.3,0.7,0.3,0.3, SURF_ID='BURNER' /\n&VENT MB='XMAX', SURF_ID='OPEN' /\n&HOLE XB=1.5,1.7,0.4,0.6,0.0,0.5 /\n"
		+ "&DEVC ID='TC1', XYZ=1.0,0.5,0.9, QUANTITY='TEMPERATURE' /\n&SLCF PBY=0.5, QUANTITY='TEMPERATURE', VECTOR=.TRUE. /\n"
		+ "&BNDF QUANTITY='WALL TEMPERATURE' /\n&ISOF QUANTITY='TEMPERATURE', VALUE(1)=100.0 /\n&TAIL /\n";
	/**
	 * Same room in FDS 4 form. GRID and PDIM give the mesh, TWFIN the end time, THCP with LABEL
	 * the device, CB='XBAR' the open vent, and the text after an OBST's slash its ID, as FDS4_AS_6
	 * expects them to become.
	 */
	private static final String FDS4 = "&HEAD CHID='room', TITLE='Room fire' /\n&GRID IBAR=20, JBAR=10, KBAR=10 /\n"
		+ "&PDIM XBAR0=0.0, XBAR=2.0, YBAR0=0.0, YBAR=1.0, ZBAR0=0.0, ZBAR=1.0 /\n&TIME TWFIN=60.0 /\n"
		+ "&MISC TMPA=25.0, REACTION='PROPANE', SURF_DEFAULT='WALL' /\n&SURF ID='BURNER', HRRPUA=1000.0, RGB=1.0,0.0,0.0 /\n"
		+ "&SURF ID='WALL', KS=0.5, C_P=1.0, DENSITY=800.0, DELTA=0.02 /\n&OBST XB=0.5,1.0,0.2,0.8,0.0,0.3, SURF_IDS='BURNER','WALL','WALL' / Box\n"
		+ "&VENT XB=0.6,0.9,0.3,0.7,0.3,0.3, SURF_ID='BURNER' /\n&VENT CB='XBAR', SURF_ID='OPEN' /\n&HOLE XB=1.5,1.7,0.4,0.6,0.0,0.5 /\n"
		+ "&THCP XYZ=1.0,0.5,0.9, QUANTITY='TEMPERATURE', LABEL='TC1' /\n&SLCF PBY=0.5, QUANTITY='TEMPERATURE' /\n"
		+ "&BNDF QUANTITY='WALL_TEMPERATURE' /\n&ISOF QUANTITY='TEMPERATURE', VALUE(1)=100.0 /\n";
	/** What FDS5 says, in FDS 6 terms: it burns propane when no REAC names a fuel. */
	private static final String FDS5_AS_6 = FDS5.replace("&TAIL", "&REAC ID='PROPANE', FUEL='PROPANE' /\n&TAIL");
	/** What FDS4 says, in FDS 6 terms. */
	private static final String FDS4_AS_6 = "&HEAD CHID='room', TITLE='Room fire' /\n&MESH IJK=20,10,10, XB=0.0,2.0,0.0,1.0,0.0,1.0 /\n"
		+ "&TIME T_END=60.0 /\n&MISC TMPA=25.0, SURF_DEFAULT='WALL' /\n&REAC ID='PROPANE', FUEL='PROPANE' /\n"
		+ "&SURF ID='BURNER', HRRPUA=1000.0, RGB=255,0,0 /\n&MATL ID='WALL MATL', CONDUCTIVITY=0.5, SPECIFIC_HEAT=1.0, DENSITY=800.0 /\n"
		+ "&SURF ID='WALL', MATL_ID='WALL MATL', THICKNESS=0.02 /\n&OBST ID='Box', XB=0.5,1.0,0.2,0.8,0.0,0.3, SURF_IDS='BURNER','WALL','WALL' /\n"
		+ "&VENT XB=0.6,0.9,0.3,0.7,0.3,0.3, SURF_ID='BURNER' /\n&VENT MB='XMAX', SURF_ID='OPEN' /\n&HOLE XB=1.5,1.7,0.4,0.6,0.0,0.5 /\n"
		+ "&DEVC ID='TC1', XYZ=1.0,0.5,0.9, QUANTITY='TEMPERATURE' /\n&SLCF PBY=0.5, QUANTITY='TEMPERATURE' /\n"
		+ "&BNDF QUANTITY='WALL TEMPERATURE' /\n&ISOF QUANTITY='TEMPERATURE', VALUE(1)=100.0 /\n&TAIL /\n";
	/** The FDS text the program writes for the model read from the FDS 6 text. */
	private String asFDS6(String fds) throws Exception
	{
		PyroMod mod = new PyroMod(true);
		// Reading the expected text and writing it again makes both sides of each comparison come
		// from the same FDS writer, so layout and number formatting do not decide the result.
		mod.readFDS6File(write("six.fds", fds).getPath(), true);
		return JobsFixture.fds(mod);
	}

	/** FDS 5 and FDS 4 input, chosen in the import's version prompt, become the model the same records give in FDS 6. */
	@Test
	public void importOldFDS() throws Exception
	{
		File f5 = write("room.fds", FDS5);
		// The file dialog gets the FDS 5 text and the version prompt is answered with the FDS5
		// choice.
		menu("File", "Import FDS/CAD File...", DialogDriver.file(f5), DialogDriver.choose("FDS5"));
		assertEquals(asFDS6(FDS5_AS_6), JobsFixture.fds(d_app.getMediator()));
		// After the import the application's file name is the imported file's path.
		assertEquals(f5.getPath(), d_app.getFilename());
		// A REAC with none of the keys FUEL, C or H is written with FUEL='PROPANE' by the
		// conversion, which the next line checks in the written text.
		menu("File", "Import FDS/CAD File...", DialogDriver.file(write("reac.fds", "&REAC ID='R', SOOT_YIELD=0.02 /\n")), DialogDriver.choose("FDS5"));
		assertTrue(JobsFixture.fds(d_app.getMediator()), JobsFixture.fds(d_app.getMediator()).contains("FUEL='PROPANE'"));
		// A ramp named on MISC stays on MISC, not on the other parameter records.
		String ramp = "&HEAD CHID='g' /\n&MESH IJK=10,10,10, XB=0.0,1.0,0.0,1.0,0.0,1.0 /\n&TIME T_END=30.0 /\n"
			+ "&MISC TMPA=25.0, RAMP_GX='g' /\n&RAMP ID='g', T=0.0, F=1.0 /\n&RAMP ID='g', T=30.0, F=0.5 /\n&TAIL /\n";
		menu("File", "Import FDS/CAD File...", DialogDriver.file(write("ramp.fds", ramp)), DialogDriver.choose("FDS5"));
		assertEquals(asFDS6(ramp), JobsFixture.fds(d_app.getMediator()));
		// The FDS 4 import is answered with OK alone; the returned text of what was shown must
		// name the version selection dialog, and the model must then equal the FDS 4 expectation.
		String shown = menu("File", "Import FDS/CAD File...", DialogDriver.file(write("room.data", FDS4)), "OK");
		assertTrue(shown, shown.contains("FDS Version Selection Dialog"));
		assertEquals(asFDS6(FDS4_AS_6), JobsFixture.fds(d_app.getMediator()));
	}

	/** Writes objects under the class names the older release gave them (its classes were eltabex.* then). */
	private static class OldNames extends ObjectOutputStream
	{
		/**
		 * Package prefix of the legacy classes whose names are rewritten in the stream.
		 */
		private final String d_legacy;

		OldNames(OutputStream out, String legacy) throws IOException
		{
			super(out);
			d_legacy = legacy;
		}

		private String old(String name)
		{
			// The thunderheadeng prefix is replaced first so those classes lose the legacy prefix
			// entirely. For example, eltabex.legacy_2012_1.thunderheadeng.X becomes
			// thunderheadeng.X and eltabex.legacy_2012_1.domain.Floor becomes
			// eltabex.domain.Floor. Slash forms are handled for field type signatures such as
			// Leltabex/legacy_2012_1/domain/Floor;.
			return name.replace(d_legacy + ".thunderheadeng.", "thunderheadeng.").replace(d_legacy + "/thunderheadeng/", "thunderheadeng/")
				.replace(d_legacy + ".", "eltabex.").replace(d_legacy + "/", "eltabex/");
		}

		@Override
		protected void writeClassDescriptor(ObjectStreamClass d) throws IOException
		{
			// The descriptor is written field by field in the stream's own order: name,
			// serialVersionUID, flags, field count, then each field.
			Class<?> c = d.forClass();
			writeUTF(old(d.getName()));
			writeLong(d.getSerialVersionUID());
			int flags = c.isEnum() ? ObjectStreamConstants.SC_ENUM | ObjectStreamConstants.SC_SERIALIZABLE : ObjectStreamConstants.SC_SERIALIZABLE;
			try {
				// Only a private writeObject(ObjectOutputStream) declared on the class itself sets
				// SC_WRITE_METHOD; inherited ones are not seen by getDeclaredMethod.
				if (Modifier.isPrivate(c.getDeclaredMethod("writeObject", ObjectOutputStream.class).getModifiers()))
					flags |= ObjectStreamConstants.SC_WRITE_METHOD;
			} catch (NoSuchMethodException e) {
				// default serialization
			}
			writeByte(flags);
			writeShort(d.getFields().length);
			for (ObjectStreamField f : d.getFields()) {
				writeByte(f.getTypeCode());
				writeUTF(f.getName());
				// Primitive fields need only their type code; object fields also carry their
				// renamed type signature, written as a string object.
				if (!f.isPrimitive())
					writeObject(old(f.getTypeString()));
			}
		}
	}

	/**
	 * Model files of the 2012.1 and 2006.2 releases open (after the offered backup) into the
	 * model that their FDS 5 and FDS 4 imports give.
	 */
	@Test
	public void openOldModels() throws Exception
	{
		File psm = new File(d_dir, "old.psm");
		eltabex.legacy_2012_1.PyroMod m5 = new eltabex.legacy_2012_1.PyroMod();
		assertTrue(m5.readFDS5File(write("room.fds", FDS5).getPath(), true));
		// Writes a 2012.1 file by hand: the version string, the values the reader takes before and
		// after the model, and the model saved under the old class names.
		try (ObjectOutputStream out = new OldNames(new FileOutputStream(psm), "eltabex.legacy_2012_1")) {
			out.write("PSM0048".getBytes());
			out.writeInt(0);
			out.writeObject(null);
			m5.saveModel(out);
			out.writeDouble(0.5);
			out.writeBoolean(true);
			out.writeInt(1);
		}
		// Yes answers the backup offer, which the check on old.psm.bak below relies on.
		menu("File", "Open...", DialogDriver.file(psm), "Yes", "OK");
		assertEquals(asFDS6(FDS5_AS_6), JobsFixture.fds(d_app.getMediator()));
		assertTrue(new File(d_dir, "old.psm.bak").isFile());
		eltabex.legacy_2006_2.PyroMod m4 = new eltabex.legacy_2006_2.PyroMod();
		assertTrue(m4.readFDS4File(write("room.data", FDS4).getPath()));
		File psm4 = new File(d_dir, "older.psm");
		// The 2006.2 file has a different layout: its version string, the legacy model's ser
		// object, and the trailing values.
		try (ObjectOutputStream out = new OldNames(new FileOutputStream(psm4), "eltabex.legacy_2006_2")) {
			out.write("PSM0019".getBytes());
			out.writeObject(m4.ser);
			out.writeDouble(0.5);
			out.writeBoolean(true);
			out.writeObject(null);
		}
		// Here the prompt is answered No, and only the converted model is checked.
		menu("File", "Open...", DialogDriver.file(psm4), "No");
		assertEquals(asFDS6(FDS4_AS_6), JobsFixture.fds(d_app.getMediator()));
	}

	/** A file of an unsupported old version opens only if the user agrees; one of a newer version is refused. */
	@Test
	public void oldAndNewVersions() throws Exception
	{
		String before = JobsFixture.fds(d_app.getMediator());
		// Both files share one layout and differ only in the version string, so the two outcomes
		// below come from the version alone.
		for (String v : new String[] { "PSM0050", "PSM0100" })
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(d_dir, v + ".psm")))) {
				out.write(v.getBytes());
				out.writeInt(15);
				out.writeObject("2009");
			}
		String shown = menu("File", "Open...", DialogDriver.file(new File(d_dir, "PSM0050.psm")), "Cancel");
		assertTrue(shown, shown.contains("Unsupported Version (50)"));
		shown = menu("File", "Open...", DialogDriver.file(new File(d_dir, "PSM0100.psm")), "OK");
		assertTrue(shown, shown.contains("The file was made with a newer version of EltaBex."));
		// The model and file name are unchanged, so neither file was opened.
		assertEquals(before, JobsFixture.fds(d_app.getMediator()));
		assertNull(d_app.getFilename());
	}

	/** The FDS 4 writer (which nothing reaches) writes, with its Smokeview .ini, what reads back into the same model. */
	@Test
	public void fds4Writer() throws Exception
	{
		eltabex.legacy_2006_2.PyroMod m4 = new eltabex.legacy_2006_2.PyroMod();
		m4.readFDS4File(write("room.data", FDS4).getPath());
		File again = new File(d_dir, "again.data");
		// Writing again.data also writes again.ini next to it.
		FDSInputFile.writeFile(again.getPath(), m4);
		assertTrue(new File(d_dir, "again.ini").isFile());
		eltabex.legacy_2006_2.PyroMod back = new eltabex.legacy_2006_2.PyroMod();
		back.readFDS4File(again.getPath());
		String[] fds = new String[2];
		// Converts the model read from the original text and the one read back through fromLegacy.
		// Equal FDS text for the two shows the writer lost nothing the conversion uses; warnings
		// go to a report that is not checked.
		for (int i = 0; i < 2; i++) {
			PyroMod mod = new PyroMod(true);
			mod.fromLegacy(null, i == 0 ? m4 : back, new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(), new String[] { "Record", "Action" }, 0));
			fds[i] = JobsFixture.fds(mod);
		}
		assertEquals(fds[0], fds[1]);
	}
}
