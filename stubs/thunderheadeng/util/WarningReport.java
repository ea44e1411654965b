/* Stand-in for the thunderheadeng utility layer: warnings. */
package thunderheadeng.util;

/** Warnings. */
public class WarningReport<W extends Warning> implements java.io.Serializable
{
}
