/* Stand-in for the thunderheadeng geometry kernel: point classification against a solid */
package thunderheadeng.geometry.objs;

/** Point classification against a solid. */
public class ManifoldSolid
{
}
