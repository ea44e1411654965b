package eltabex.legacy_2012_1;

/**
 * A record of a 2012.1 model file that knows the current object it stands for.
 */
public interface ILegacy_2012_1
{
	/**
	 * @param dict the conversion under way, which maps the other 2012.1 records to their current
	 *             objects
	 * @return the current object this record stands for
	 */
	Object fromLegacy(LegacyDictionary_2012_1 dict);
}
