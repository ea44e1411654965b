/* Stand-in for the thunderheadeng geometry kernel: element source */
package thunderheadeng.geometry.objs.elem;

/** Element source. */
public interface IElemSource<T>
{
}
