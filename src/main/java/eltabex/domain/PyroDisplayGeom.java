/*
 * Wraps an existing DisplayGeom's node and props, adding inner primitive props and an options
 * bitmask.
 */
package eltabex.domain;

import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;

public class PyroDisplayGeom extends DisplayGeom
{
    /**
     * Bit flag tested against options.
     */
    public static final int OPT_WIREFRAME = 1;

    public final IPrimProps innerProps;
    /**
     * Bitmask of options (e.g., wireframe mode).
     */
    public final int options;

    public PyroDisplayGeom( DisplayGeom src, IPrimProps innerProps, int options ) {
        super( src.node, src.props );
        this.innerProps = innerProps;
        this.options = options;
    }
}
