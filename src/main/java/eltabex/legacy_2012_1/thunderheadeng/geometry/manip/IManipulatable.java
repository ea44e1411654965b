package eltabex.legacy_2012_1.thunderheadeng.geometry.manip;

import java.util.Collection;

/** 2012.1 geometry that offers drag handles. */
public interface IManipulatable
{
	Collection<? extends IHandle> generateManipHandles();
}
