package eltabex.mv.displays;

/**
 * The scenes a display can put objects into: the normal model scene and the scene of the caps
 * drawn where section boxes cut solids.
 */
public enum RenderTarget {
    /**
     * The model scene; CLIP_CAPS holds only the caps of cut solids.
     */
    NORMAL,
    CLIP_CAPS
}
