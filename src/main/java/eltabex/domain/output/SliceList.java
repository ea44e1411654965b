package eltabex.domain.output;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

/**
 * The model's slice outputs (FDS SLCF).
 */
public class SliceList extends Composite<Slice> {
	static final long serialVersionUID = 1L;

	public SliceList() {
		this(Intl.intl("Slices"));
	}

	public SliceList(String name) {
		super(name, Slice.class);
	}

	/** True if no slice of the list is equal to s (writes the same output). */
	public boolean isUnique(Slice s) {
		for (Slice other : flatten())
			if (other != s && other.equals(s))
				return false;
		return true;
	}

	/** True if the list holds obj or a slice equal to it (the same output). */
	@Override
	public boolean contains(IPyroObject obj) {
		// This falls back to value equality, so a distinct but equal slice counts as contained.
		if (super.contains(obj))
			return true;
		for (Slice s : flatten())
			if (s.equals(obj))
				return true;
		return false;
	}
}
