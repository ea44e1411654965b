package eltabex.legacy_2006_2.domain;

import java.util.Iterator;

/** Goes through the geometric objects of a 2006.2 group and of all its sub-groups. */
public class DeepFDSObjectIterator implements Iterator<FDSObject>
{
	private final Iterator<FDSObject> d_objects;

	public DeepFDSObjectIterator(FDSComposite group)
	{
		// The objects are gathered once, here. Objects added to the group later are not seen, and
		// remove is not supported.
		d_objects = group.toCollection(FDSObject.class, true).iterator();
	}

	@Override
	public boolean hasNext()
	{
		return d_objects.hasNext();
	}

	@Override
	public FDSObject next()
	{
		return d_objects.next();
	}
}
