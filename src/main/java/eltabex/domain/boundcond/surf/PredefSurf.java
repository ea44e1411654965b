package eltabex.domain.boundcond.surf;

/**
 * The surfaces FDS predefines; a predefined surface of the model is named after its constant.
 */
public enum PredefSurf
{
    /**
     * The constant names are the surface names, so renaming a constant changes the name a
     * predefined surface has in the model.
     */
    INERT, ADIABATIC, OPEN, MIRROR, HVAC, PERIODIC
}
