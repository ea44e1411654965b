package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

/**
 * A species of a 2012.1 model (FDS SPEC), or one that the mixture fraction model computes (then
 * it has an {@link MFSpec}).
 */
public class ExSpec extends ARecordObject
{
	static final long serialVersionUID = 1L;

	private MFSpec d_mfSpec;

	public ExSpec(String name)
	{
		super(name);
	}

	/** @return how the mixture fraction model gives this species, null when FDS tracks it itself */
	public MFSpec getMFSpec()
	{
		return d_mfSpec;
	}

	@Override
	public boolean isMixFracOnly()
	{
		// Having an MFSpec is what makes a species mixture-fraction-only, meaning FDS does not
		// track it itself.
		return d_mfSpec != null;
	}

	/** A species of the mixture fraction model: the species of the model that it is. */
	public static class MFSpec implements Serializable
	{
		static final long serialVersionUID = 1L;

		/**
		 * Public and final, so it is fixed once the MFSpec is built.
		 */
		public final ExSpec spec;

		public MFSpec(ExSpec spec)
		{
			this.spec = spec;
		}
	}
}
