/*
 * Checks the SI and English unit systems against every key declared in UnitSystem, found by
 * reflection. The completeness test requires each system to return a non-null Unit for each key.
 * The compatibility test converts a value between the two systems and compares the results in the
 * base system units. The compareTo test only prints diagnostics for keys whose system units
 * differ, so a new key must pass the first two tests.
 */
package eltabex.unitsystem;

import java.lang.reflect.Field;

import junit.framework.TestCase;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * Contains test cases for evaluating the completeness and correctness of implementation for 
 * UnitSystem sub-classes.   These test cases must be run to verify implementation of new units.
 */
public class UnitSystemTest extends TestCase {

	//-----------------------------------------------
	//{{{ testSIComplete 
	public void testSIComplete() {

		final SIUS us = SIUS.getInstance();
		testUnitSystemComplete(us);

	}//}}}
	//-----------------------------------------------
	//{{{ testEnglishComplete 
	public void testEnglishComplete() {

		final EnglishUS us = EnglishUS.getInstance();
		testUnitSystemComplete(us);
	}//}}}
	//-----------------------------------------------
	//{{{ private void testUnitSystemComplete 
	private void testUnitSystemComplete(final UnitSystem us) {
		try {
			// getFields returns only public fields, so the private name field is skipped; each
			// static int is boxed and cast to Integer.
			final Field[] f = UnitSystem.class.getFields();
			for (Field ff : f) {
				final Integer unit_key = (Integer) ff.get(null);
				if (unit_key == null)
					continue;

				final Unit<?> u = us.getUnit(unit_key);
				// The failure message reports the numeric key, not the constant's name.
				assertNotNull("Each UnitSystem must contain a unit for " + unit_key + ".", u);
			}
		} catch (IllegalAccessException e) {
			fail();
		}
	}//}}}
	//-----------------------------------------------
	//{{{ public void testCompatibility 
	public void testCompatibility() {
		/*
		 * Go through each unit of each system, and see if we can convert between the units of each system
		 */
		final EnglishUS us_eng = EnglishUS.getInstance();
		final SIUS us_si = SIUS.getInstance();

		try {
			final Field[] f = UnitSystem.class.getFields();
			for (Field ff : f) {
				final Integer unit_key = (Integer) ff.get(null);
				if (unit_key == null)
					continue;

				final Unit<?> u_eng = us_eng.getUnit(unit_key);
				final Unit<?> u_si = us_si.getUnit(unit_key);

				// A false result means the two systems map this key to different dimensions, and
				// the failure message names the constant.
				assertTrue(String.format("Unit Error (%s): %s is not compatible with %s.", ff.getName(), u_eng, u_si), u_eng
						.isCompatible(u_si));

				/*
				 * Check conversion
				 */
				final double val_orig = 3d;
				// For example, 3 in the SI unit becomes x in the English unit. Converting x
				// English units and 3 SI units each to the shared system unit must then agree
				// within an absolute 1e-9.
				final double val_si = u_si.getConverterTo(u_eng).convert(val_orig);

				final double val_from_eng = u_eng.getConverterTo(u_eng.getSystemUnit()).convert(val_si);
				final double val_from_si = u_si.getConverterTo(u_si.getSystemUnit()).convert(val_orig);

				assertTrue(Math.abs(val_from_eng - val_from_si) < 1e-9);
			}
		} catch (IllegalAccessException e) {
			fail();
		}

	}//}}}
	//-----------------------------------------------
	//{{{ public void testCompareTo 
	public void testCompareTo() {
		final EnglishUS us_eng = EnglishUS.getInstance();
		final SIUS us_si = SIUS.getInstance();
		try {
			final Field[] f = UnitSystem.class.getFields();
			for (Field ff : f) {
				final Integer unit_key = (Integer) ff.get(null);
				if (unit_key == null)
					continue;

				final Unit<?> u_eng = us_eng.getUnit(unit_key);
				final Unit<?> u_si = us_si.getUnit(unit_key);

				final Unit<?> u_eng_orig = u_eng.getSystemUnit();
				final Unit<?> u_si_orig = u_si.getSystemUnit();

				// Keys whose two system units are equal skip the rest of the loop, so the
				// UnitDouble checks below run only where they differ.
				if (!u_eng_orig.equals(u_si_orig)) {
					System.out.println(String.format("%d: %s incompatible with %s", unit_key, u_eng_orig.toString(), u_si_orig
							.toString()));

				} else {
					continue;
				}

				// Builds 0.9 in the English unit and 0.5 in the SI unit for the same key, then
				// converts each into both system units.
				final UnitDouble ud_eng_orig = EnglishUS.newud(0.9d, unit_key);
				final UnitDouble ud_si_orig = SIUS.newud(0.5d, unit_key);
				final UnitDouble ud_eng_eng = ud_eng_orig.convert(u_eng_orig);
				final UnitDouble ud_eng_si = ud_eng_orig.convert(u_si_orig);
				final UnitDouble ud_si_eng = ud_si_orig.convert(u_eng_orig);
				final UnitDouble ud_si_si = ud_si_orig.convert(u_si_orig);

				// Double.compare requires exact equality, and a mismatch only prints a message
				// instead of failing the test.
				if (Double.compare(ud_eng_eng.getValueNoUnit(), ud_eng_si.getValueNoUnit()) != 0) {
					System.out.println(String.format("---English Units cannot be consistently converted.---"));
				}

				if (Double.compare(ud_si_eng.getValueNoUnit(), ud_si_si.getValueNoUnit()) != 0) {
					System.out.println(String.format("---SI Units cannot be consistently converted.---"));
				}

				// Only an exception thrown here would fail the test, because the comparison result
				// is not asserted.
				ud_eng_orig.compareTo(ud_si_orig);
			}
		} catch (IllegalAccessException e) {
			fail();
		}
	}

	//}}}
	//-----------------------------------------------

}
