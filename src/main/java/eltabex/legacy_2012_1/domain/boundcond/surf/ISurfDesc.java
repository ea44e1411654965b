package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

/** The kind of boundary a surface of a 2012.1 model describes. */
public interface ISurfDesc extends Serializable
{
}
