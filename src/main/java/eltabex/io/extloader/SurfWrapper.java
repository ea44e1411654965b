/*
 * Presents a boundary-condition Surface through IPyroSurface. Colour and texture dimensions come
 * from the surface's appearance Material when it provides them, falling back to the surface colour
 * and a 1 by 1 size. Generic attribute reads translate the requested key through a static table
 * into a material attribute key and read it from the surface's attribute set. Texture values are
 * converted through the DataStore and cached per wrapper.
 */
package eltabex.io.extloader;

import java.awt.Color;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.jscience.physics.units.SI;

import pyroloader.IPyroSurface;
import pyroloader.PyroTexture;

import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.util.IPropertySet;

/**
 * Wrapper for surface data.
 */
public class SurfWrapper implements IPyroSurface
  {
  /* ******************************************************** Class ****/

  private final DataStore d_store;

  private final Surface d_surf;

  /**
   * Keyed by object identity, so two equal but distinct Texture instances are converted and cached
   * separately. Access is guarded by synchronizing on this map.
   */
  private final Map<Texture, PyroTexture> d_texMap;
  
  /**
   * The arguments alternate key, value. Each IPyroSurface key maps to the IMatAttrs key of the
   * same name.
   */
  private static final Map<IPyroSurface.Prop, IMatAttrs.MatProp> s_propMap = constructMap(
      IPyroSurface.BUMP                   , IMatAttrs.BUMP                   ,
      IPyroSurface.BUMP_SCALE             , IMatAttrs.BUMP_SCALE             ,
      IPyroSurface.AMBIENT_COLOR          , IMatAttrs.AMBIENT_COLOR          ,
      IPyroSurface.AMBIENT_TEXTURE        , IMatAttrs.AMBIENT_TEXTURE        ,
      IPyroSurface.AMBIENT_FADE           , IMatAttrs.AMBIENT_FADE           ,
      IPyroSurface.DIFFUSE_COLOR          , IMatAttrs.DIFFUSE_COLOR          ,
      IPyroSurface.DIFFUSE_TEXTURE        , IMatAttrs.DIFFUSE_TEXTURE        ,
      IPyroSurface.DIFFUSE_FADE           , IMatAttrs.DIFFUSE_FADE           , 
      IPyroSurface.EMISSIVE_COLOR         , IMatAttrs.EMISSIVE_COLOR         ,
      IPyroSurface.EMISSIVE_TEXTURE       , IMatAttrs.EMISSIVE_TEXTURE       ,
      IPyroSurface.EMISSIVE_FADE          , IMatAttrs.EMISSIVE_FADE          ,
      IPyroSurface.NORMAL                 , IMatAttrs.NORMAL                 ,
      IPyroSurface.OPACITY_COLOR          , IMatAttrs.OPACITY_COLOR          ,
      IPyroSurface.OPACITY_TEXTURE        , IMatAttrs.OPACITY_TEXTURE        ,
      IPyroSurface.OPACITY_FADE           , IMatAttrs.OPACITY_FADE           ,
      IPyroSurface.REFLECTION_COLOR       , IMatAttrs.REFLECTION_COLOR       ,
      IPyroSurface.REFLECTION_TEXTURE     , IMatAttrs.REFLECTION_TEXTURE     ,
      IPyroSurface.REFLECTION_FADE        , IMatAttrs.REFLECTION_FADE        ,
      IPyroSurface.SPECULAR_COLOR         , IMatAttrs.SPECULAR_COLOR         ,
      IPyroSurface.SPECULAR_TEXTURE       , IMatAttrs.SPECULAR_TEXTURE       ,
      IPyroSurface.SPECULAR_FADE          , IMatAttrs.SPECULAR_FADE          ,
      IPyroSurface.SHININESS              , IMatAttrs.SHININESS              ,
      IPyroSurface.OPTIONS                , IMatAttrs.OPTIONS
      );

  /* ************************************************** Construction ****/

  private static <K, V> Map<K, V> constructMap(Object... keysAndValues)
    {
    Map<K, V> map = new HashMap<>();
    
    // Steps two at a time, so an odd argument count throws on the missing last value. The casts
    // are unchecked, so a wrong type shows up only when a value is used.
    for(int i = 0; i < keysAndValues.length; i += 2)
      {
      @SuppressWarnings("unchecked")
      K k = (K)keysAndValues[i + 0];
      
      @SuppressWarnings("unchecked")
      V v = (V)keysAndValues[i + 1];
      
      map.put(k, v);
      }
    
    return map;
    }
  
  /* ****************************************************** Lifecycle ****/

  public SurfWrapper(DataStore store, Surface surf)
    {
    d_store = store;
    d_surf = surf;

    d_texMap = new IdentityHashMap<>();
    }

  /* ******************************************************** Impl. ****/

  @Override
  public String getName()
    {
    return d_surf.getName();
    }

  @Override
  public Color getColor()
    {
    Material mat = d_surf.getAppearance();
    if(mat == null)
      return d_surf.getColor();

    // The diffuse colour of the appearance wins, and the surface colour is used when no appearance
    // or no diffuse colour is set.
    Color c = mat.getAttributes().getColor(MatChannel.DIFFUSE);
    return c == null ? d_surf.getColor() : c;
    }

  @Override
  public double[] getDimensions()
    {
    Material mat = d_surf.getAppearance();

    // Real sizes in metres are reported only when the appearance has a diffuse texture; otherwise
    // a unit size of 1 by 1 is returned.
    return mat != null && mat.getAttributes().getTexture(MatChannel.DIFFUSE) != null
        ? new double[] { mat.getWidth().getValue(SI.METER), mat.getHeight().getValue(SI.METER) }
        : new double[] { 1.0, 1.0 }
            ;
    }

  @Override
  public synchronized PyroTexture getDiffuseTexture()
    {
    return getAttribute(DIFFUSE_TEXTURE);
    }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAttribute(Prop<T> prop)
    {
    IMatAttrs.MatProp p = s_propMap.get(prop);
    Object o = d_surf.getAttributes().get((IPropertySet.Prop)p);
    
    if(o instanceof Texture)
      {
      // return the cached texture, or construct a new one, and cache and return that
      synchronized (d_texMap)
        {
        // Map.computeIfAbsent records nothing when the converter returns null, so a texture the
        // store cannot convert is retried on the next call.
        return (T)d_texMap.computeIfAbsent((Texture)o, this::getUncachedTexture);
        }
      }
    
    // Non-texture values are returned as stored, under an unchecked cast to the caller's type.
    return (T)o;
    }

  private PyroTexture getUncachedTexture(Texture tex)
    {
    if(tex == null)
      return null;

    // Called only as the cache loader, so each Texture instance is converted at most once while
    // its conversion succeeds.
    return d_store.getTexture(tex);
    }
  }
