package eltabex.domain.hvac;

import java.util.Collection;

import eltabex.domain.IPyroObject;
import eltabex.domain.bridge.ABridgeObj;

import thunderheadeng.units.UnitDouble;

/**
 * A "bridge object" relating an HvacNode which serves as connection between 2 ducts and an angular
 * loss.
 */
public class HvacDuctLoss extends
        ABridgeObj
{
    static final long serialVersionUID = 1L;

    public final HvacNode node;
    public final HvacDuct duct1, duct2;
    /**
     * fwdLoss belongs to duct1 and revLoss to duct2, as getLoss returns them.
     */
    public final UnitDouble fwdLoss, revLoss; // loss from duct1 to duct2

    public HvacDuctLoss(HvacNode n, HvacDuct d1, HvacDuct d2,
            UnitDouble fLoss, UnitDouble bLoss)
    {
        node = n;
        duct1 = d1;
        duct2 = d2;
        fwdLoss = fLoss;
        revLoss = bLoss;
    }

    /**
     * @see eltabex.domain.hvac.HvacDuctLoss#isEquiv(java.lang.Object)
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        boolean b = (o instanceof HvacDuctLoss);
        if (b)
        {
            HvacDuctLoss l2 = (HvacDuctLoss)o;
            // Equality ignores duct order: ducts may be swapped as long as each duct keeps the
            // same loss.
            b = (((l2.duct1 == duct1) && (l2.duct2 == duct2)) || ((l2.duct1 == duct2) && (l2.duct2 == duct1)))
                    && l2.getLoss(duct1).equals(getLoss(duct1))
                    && l2.getLoss(duct2).equals(getLoss(duct2));
        }
        return b;
    }

    /**
     * @see eltabex.domain.hvac.HvacDuctLoss#equals(java.lang.Object)
     */
    @Override
    public int hashCode()
    {
        // The hash sums its parts, so it does not change when the ducts are swapped.
        return 0x324f83fa
                ^ (node.hashCode() + duct1.hashCode() + duct2.hashCode() + fwdLoss.hashCode() + revLoss
                        .hashCode());
    }

    /**
     * @see eltabex.domain.IPyroObject#isEquiv(java.lang.Object)
     */
    public boolean isEquiv(Object o)
    {
        return equals(o);
    }

    /**
     * @param duct
     * @return the associated loss
     */
    public UnitDouble getLoss(HvacDuct duct)
    {
        // A duct that is neither end gives null, which callers must handle.
        if (duct == duct1)
            return fwdLoss;
        if (duct == duct2)
            return revLoss;
        return null;
    }

    /**
     * Given a duct part of the loss, return the other duct.
     * 
     * @param duct
     * @return the duct not passed in
     */
    public HvacDuct otherDuct(HvacDuct duct)
    {
        if (duct == duct1)
            return duct2;
        if (duct == duct2)
            return duct1;
        return null;
    }

    @Override
    public void getBridgedObjects(Collection<IPyroObject> des)
    {
        des.add(node);
        des.add(duct1);
        des.add(duct2);
    }
}
