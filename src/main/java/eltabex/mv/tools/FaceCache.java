package eltabex.mv.tools;

import java.util.List;
import java.util.Map;

import eltabex.PyroMod;
import eltabex.domain.geom.ISurfObj;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.legacy.v1.util.LinkedIdentityHashMap;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;

/**
 * Caches the flattened faces of surface objects. Entries are dropped when
 * their objects are removed or changed.
 */
public class FaceCache implements IEventObserver
{
    /**
     * Maximum number of objects whose faces are cached.
     */
    public static final int MAX_CACHE_SIZE = 20;

    private final Map<ISurfObj, Faces> d_faceCache;

    public FaceCache(PyroMod domain)
    {
        // The identity map keeps insertion order, and the entry at the front is the least recently
        // used.
        d_faceCache = new LinkedIdentityHashMap();
        domain.getEvents().addObserver(this);
    }
    
    public void update(Events events)
    {
        IEventRecord er = events.getEvents(ISurfObj.class);
        // Selection and visibility changes leave geometry as it is, so they do not evict entries;
        // any other change or a removal does.
        d_faceCache.keySet().removeAll(er.getRemovedObjs());
        d_faceCache.keySet().removeAll(
                er.getChangedNotOfType(PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED)
            );
    }
    
    public Faces getFaces(ISurfObj obj)
    {
        Faces faces = d_faceCache.get(obj);
        
        if(faces == null)
        {
            // flatten the geom to get good face coordinates.
            IGeomNode node = obj.getGeom().flatten();

            // store faces & element numbers.
            List<IFace> fcs = GeomUtil.explode(
                    node.getLocalGeom(), IFace.class
                );

            faces = new Faces(
                    fcs.toArray(new IFace[fcs.size()]),
                    node.getLocalElements()
                );

            // check cache limit; evict the least recently used entry
            if(d_faceCache.size() == MAX_CACHE_SIZE)
            {
                // Eviction happens before the insert, so the cache never holds more than
                // MAX_CACHE_SIZE entries.
                d_faceCache.remove(d_faceCache.keySet().iterator().next());
            }
            
            d_faceCache.put(obj, faces);
        }
        else
        {
            // always push to the end since it's most likely to be hit again
            d_faceCache.remove(obj);
            d_faceCache.put(obj, faces);
        }
        
        return faces;
    }
    
    public void clear()
    {
        d_faceCache.clear();
    }
    
    public static class Faces
    {
        public final IFace[] faces;
        public final IPropertySet elems;

        public Faces(IFace[] faces, IPropertySet elems)
        {
            this.faces = faces;
            this.elems = elems;
        }
    }
}
