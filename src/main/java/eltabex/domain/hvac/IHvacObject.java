package eltabex.domain.hvac;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

/**
 * An HVAC component (FDS HVAC record) kept as its FDS fields: fan, filter, aircoil, duct or node.
 */
public interface IHvacObject extends IPyroObject, INamed
{
    /** The value of an FDS field (or an "opt_" editing option), or null. */
    <T> T getProp(String name);

    /**
     * HvacComponent skips an equal value without raising a change event.
     */
    void setProp(String name, Object value);

    String getDesc();

    void setDesc(String desc);
}
