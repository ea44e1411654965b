/* Stand-in for the thunderheadeng utility layer: parsing of separated values. */
package thunderheadeng.util;

/** Parsing of separated values. */
public final class CSVLineParser
{
}
