package eltabex.domain.particle;

import java.io.Serializable;

/**
 * How particles are colored in Smokeview: one color, or by droplet properties.
 */
public interface IColoring extends Serializable {
}
