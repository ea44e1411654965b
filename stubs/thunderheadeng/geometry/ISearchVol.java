/* Stand-in for the thunderheadeng geometry kernel: a volume that spatial searches bound. */
package thunderheadeng.geometry;

/** A volume whose bounds a box can grow to hold. */
public interface ISearchVol
{
	/** Grows box to hold this volume; returns box. */
	AABox getBoundingBox(AABox box);
}
