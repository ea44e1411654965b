/* Stand-in for the thunderheadeng utility layer: cancelled work. */
package thunderheadeng.util;

/** Thrown when the user cancels a piece of work. */
public class CancelledException extends Exception
{
    static final long serialVersionUID = 1L;

}
