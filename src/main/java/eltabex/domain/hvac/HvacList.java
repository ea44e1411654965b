package eltabex.domain.hvac;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's HVAC components that are not drawn (fans, filters, aircoils).
 */
public class HvacList extends Composite<IHvacObject>
{
    static final long serialVersionUID = 1L;

    public HvacList()
    {
        // The default name is the localized "HVAC".
        this(Intl.intl("HVAC"));
    }

    public HvacList(String name)
    {
        super(name, IHvacObject.class);
    }
}
