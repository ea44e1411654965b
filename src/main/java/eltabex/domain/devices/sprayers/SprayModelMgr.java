/*
 * Holds the spray models as a named Composite restricted to SprayModel and supplies a default
 * water spray. That default is built from a liquid particle whose species matches a predefined
 * species, then added as a default or looked up by its localized name and checked for property
 * equality.
 */
package eltabex.domain.devices.sprayers;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.ExSpecList;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;

public class SprayModelMgr extends Composite<SprayModel> {

    static final long serialVersionUID = 1;

    public SprayModelMgr() {
        this(Intl.intl("Spray Models"));
    }

    public SprayModelMgr(String name) {
        super(name, SprayModel.class);
    }


    public SprayModel getDefaultWaterSpray(ParticleList particles){
        SprayModel result = null;

        //search for a water particle in the particle list
        for(Particle particle : particles.flatten()){
            if(particle.isType(Particle.Type.LIQUID) &&
               ExSpecList.equalsPredefinedSpecies(particle.getSpecies())){
                result = new SprayModel(Intl.intl("Water Spray"),particle);
            }
        }
        if(result == null) return null;

        //search for an equivalent spray model in this manager
        SprayModel tmp = get(Intl.intl("Water Spray"));
        if(tmp == null) return null;
        // The stored model is returned only if it equals the freshly built default; otherwise the
        // result is null.
        return tmp.equals(result) ? tmp : null;
    }


    public void addDefaults(ParticleList particles){
        for(Particle particle : particles.flatten()){
            if(particle.isType(Particle.Type.LIQUID)) {
               if(ExSpecList.equalsPredefinedSpecies(particle.getSpecies()))
                   addDefault(new SprayModel(Intl.intl("Water Spray"), particle));
                // Only the first liquid particle is examined. The loop stops there whether or not
                // its species matched.
                break;
            }
        }
    }
}
