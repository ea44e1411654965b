package eltabex.domain.boundcond.surf;

import java.io.Serializable;

/**
 * What a surface does (its type: inert, burner, supply, layered...), with that type's settings.
 */
public interface ISurfDesc extends Serializable
{
}
