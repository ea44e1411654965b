/* Stand-in for the outside geometry loaders' API (pyroloader): a texture and its image bytes. */
package pyroloader;

import java.awt.Color;

/**
 * A texture as a geometry loader sees it: image file, UV set, modes and the raw image data.
 */
public final class PyroTexture
  {
  /** How the texture combines with the surface colour. */
  public enum Mode { MODULATE, BLEND, DECAL, REPLACE }

  /** How texture coordinates outside [0,1] are treated. */
  public enum Wrap { CLAMP, CLAMP_TO_EDGE, REPEAT }

  public final String filename;
  public final String uvSet;
  public final Mode mode;
  public final Wrap wrap;
  public final Color borderColor;
  public final byte[] data;

  public PyroTexture(String filename, String uvSet, Mode mode, Wrap wrap, Color borderColor, byte[] data)
    {
    this.filename = filename;
    this.uvSet = uvSet;
    this.mode = mode;
    this.wrap = wrap;
    this.borderColor = borderColor;
    this.data = data;
    }
  }
