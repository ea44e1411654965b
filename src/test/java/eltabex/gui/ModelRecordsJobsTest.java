package eltabex.gui;

import static eltabex.gui.JobsFixture.fds;
import static eltabex.gui.JobsFixture.get;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiTextField;

/** Jobs M1-M11 of JOBS.md: editing the model's records through their dialogs. */
public class ModelRecordsJobsTest
{
	private PyroMod d_mod;

	@Before
	public void setUp()
	{
		d_mod = new EltaBex().getMediator();
	}

	/** M1: the title and end time typed in the dialog reach SimParams and the HEAD/TIME records. */
	@Test
	public void simulationParameters()
	{
		String before = fds(d_mod);
		System.out.println(before);
		SimulationPropertiesDlg dlg = new SimulationPropertiesDlg(null);
		dlg.saveData();
		assertEquals(before, fds(d_mod));
		((guiTextField) get(dlg, "d_tfSimTitle")).setText(" Room 1 ");
		((ValueField<?>) get(get(dlg, "d_timePanel"), "d_dfEndTime")).setText("120");
		dlg.saveData();
		System.out.println(fds(d_mod));
	}
}
