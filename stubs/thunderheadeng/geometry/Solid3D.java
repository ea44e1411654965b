/* Stand-in for the thunderheadeng geometry kernel: closed polyhedral solid */
package thunderheadeng.geometry;

/** Closed polyhedral solid. */
public class Solid3D
{
}
