/* Stand-in for the thunderheadeng geometry kernel: receives the items a spatial search finds. */
package thunderheadeng.geometry.search;

/** Receives each item a search finds, with how it lies against the searched region. */
public interface IResult<T>
{
	void mark(T item, Containment containment);
}
