package eltabex.domain.hvac;

import eltabex.domain.geom.IModelObj;

/**
 * An HVAC component drawn in the model (duct, node); these live among the model objects.
 */
public interface IHvacGeomComp extends IHvacObject, IModelObj
{
    /**
     * This is also declared by IModelObj.
     */
    boolean isVisible();

    void setVisible(boolean visible);
}
