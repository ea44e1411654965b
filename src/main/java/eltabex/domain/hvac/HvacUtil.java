package eltabex.domain.hvac;

import java.util.ArrayList;
import java.util.List;

import eltabex.domain.Composite;
import eltabex.domain.bridge.BridgeList;

/**
 * Finds the ducts and duct losses around HVAC nodes.
 */
public class HvacUtil
{
    /** The ducts under root that end at node. */
    public static List<HvacDuct> getConnectedDucts(Composite<?> root, HvacNode node)
    {
        List<HvacDuct> rv = new ArrayList<>();
        // flatten also reaches ducts in nested groups.
        for (HvacDuct d : root.flatten(HvacDuct.class))
            if (d.getNodes().contains(node))
                rv.add(d);
        return rv;
    }

    /** The duct losses at node. */
    public static List<HvacDuctLoss> getDuctLosses(BridgeList bridges, HvacNode node)
    {
        List<HvacDuctLoss> rv = new ArrayList<>();
        for (HvacDuctLoss l : bridges.flatten(HvacDuctLoss.class))
            if (l.node == node)
                rv.add(l);
        return rv;
    }

    /** The duct losses at node that involve duct. */
    public static List<HvacDuctLoss> getDuctLosses(BridgeList bridges, HvacNode node, HvacDuct duct)
    {
        List<HvacDuctLoss> rv = new ArrayList<>();
        for (HvacDuctLoss l : getDuctLosses(bridges, node))
            if (l.duct1 == duct || l.duct2 == duct)
                rv.add(l);
        return rv;
    }
}
