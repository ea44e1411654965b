/*
 * Holds the project's Surface objects in a Composite. addPredefined seeds six predefined surfaces,
 * each named after its PredefSurf constant and paired with the matching SurfDescStatic
 * description. get(PredefSurf) finds one by that same name.
 */
package eltabex.domain.boundcond.surf;

import java.awt.Color;

import eltabex.Intl;
import eltabex.domain.Composite;

public class SurfaceManager extends Composite< Surface > {

    static final long serialVersionUID = 1L;

    public SurfaceManager()
    {
        // The collection name is the localized text for "Surfaces".
        this(Intl.intl("Surfaces"));
    }

    public SurfaceManager(String name)
    {
        super(name, Surface.class);
    }

    public void addPredefined()
    {
        // Naming each surface after its PredefSurf constant is what lets Surface.isPredefined and
        // get(PredefSurf) find it.
        addDefault(new Surface(PredefSurf.INERT.name(), new Color(255, 204, 102),
            null, new SurfDescStatic.Inert()));

        addDefault(new Surface(PredefSurf.ADIABATIC.name(), new Color(0.8f, 0.8f, 0.8f),
            null, new SurfDescStatic.Adiabatic()));

        addDefault(new Surface(PredefSurf.OPEN.name(), new Color(0f, 1f, 1f),
            null, new SurfDescStatic.Open()));

        addDefault(new Surface(PredefSurf.MIRROR.name(), new Color(0f, 1f, 1f),
            null, new SurfDescStatic.Mirror()));

        addDefault(new Surface(PredefSurf.HVAC.name(), new Color(0.75f, 0.58f, 0.89f),
            null, new SurfDescStatic.Hvac()));

        addDefault(new Surface(PredefSurf.PERIODIC.name(), new Color(0, 0xff, 0x69),
            null, new SurfDescStatic.Periodic()));
    }

    public Surface get(PredefSurf provider)
    {
        // Finds only surfaces named after the constant, as addPredefined creates them.
        return get(provider.name());
    }
}
