package eltabex.legacy_2006_2.domain;

/** The heat detectors of a 2006.2 model (FDS 4 HEAT records). */
public class HeatDetectorList extends ARecordList<HeatDetector>
{
	private static final long serialVersionUID = 1L;

	public HeatDetectorList()
	{
		super(HeatDetector.class);
	}

	@Override
	protected String keyOf(HeatDetector r)
	{
		// Keyed by object identity, as detectors have no name; two detectors differ in key unless
		// their identity hashes collide.
		return "#" + System.identityHashCode(r);
	}

	/** @return the list of a file before version 13 */
	public static HeatDetectorList fromLegacy(eltabex.legacy_2006_2.legacy.HeatDetectorList legacy)
	{
		HeatDetectorList out = new HeatDetectorList();
		for (Object h : legacy)
			out.add((HeatDetector) h);
		return out;
	}
}
