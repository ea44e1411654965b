/* Stand-in for the outside geometry loaders' API (pyroloader): a surface and its appearance. */
package pyroloader;

import java.awt.Color;

/**
 * A surface as a geometry loader sees it: name, colour, texture size and appearance attributes.
 */
public interface IPyroSurface
  {
  /** An appearance attribute and the type of its value. */
  final class Prop<T>
    {
    private Prop()
      {
      }
    }

  Prop<PyroTexture> BUMP = new Prop<>();
  Prop<Double> BUMP_SCALE = new Prop<>();
  Prop<Color> AMBIENT_COLOR = new Prop<>();
  Prop<PyroTexture> AMBIENT_TEXTURE = new Prop<>();
  Prop<Double> AMBIENT_FADE = new Prop<>();
  Prop<Color> DIFFUSE_COLOR = new Prop<>();
  Prop<PyroTexture> DIFFUSE_TEXTURE = new Prop<>();
  Prop<Double> DIFFUSE_FADE = new Prop<>();
  Prop<Color> EMISSIVE_COLOR = new Prop<>();
  Prop<PyroTexture> EMISSIVE_TEXTURE = new Prop<>();
  Prop<Double> EMISSIVE_FADE = new Prop<>();
  Prop<PyroTexture> NORMAL = new Prop<>();
  Prop<Color> OPACITY_COLOR = new Prop<>();
  Prop<PyroTexture> OPACITY_TEXTURE = new Prop<>();
  Prop<Double> OPACITY_FADE = new Prop<>();
  Prop<Color> REFLECTION_COLOR = new Prop<>();
  Prop<PyroTexture> REFLECTION_TEXTURE = new Prop<>();
  Prop<Double> REFLECTION_FADE = new Prop<>();
  Prop<Color> SPECULAR_COLOR = new Prop<>();
  Prop<PyroTexture> SPECULAR_TEXTURE = new Prop<>();
  Prop<Double> SPECULAR_FADE = new Prop<>();
  Prop<Double> SHININESS = new Prop<>();
  Prop<Integer> OPTIONS = new Prop<>();

  String getName();

  Color getColor();

  double[] getDimensions();

  PyroTexture getDiffuseTexture();

  <T> T getAttribute(Prop<T> prop);
  }
