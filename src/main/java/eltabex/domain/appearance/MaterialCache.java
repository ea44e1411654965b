/*
 * Builds a NewObjCache over existing materials, keying each by a HashMaterial wrapper, and exposes
 * its added objects as materials.
 */
package eltabex.domain.appearance;

import java.util.Collection;
import java.util.List;

import eltabex.util.NewObjCache;

public class MaterialCache extends NewObjCache<HashMaterial, Material> {

    public MaterialCache(Collection<? extends Material> oldObjects) {
        super(oldObjects, oldObj -> new HashMaterial(oldObj));
    }

    public List<Material> getAddedMaterials() {
        return getAddedObjects();
    }

}
