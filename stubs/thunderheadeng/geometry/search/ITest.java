/* Stand-in for the thunderheadeng geometry kernel: the test a spatial search applies to each bound. */
package thunderheadeng.geometry.search;

/** Tells how a bound of type T lies against the searched region. */
public interface ITest<T>
{
	Containment test(T bound);
}
