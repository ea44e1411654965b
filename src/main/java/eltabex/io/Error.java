/*
 * Lists the result messages for reading a data file, from no error to specific read failures; each
 * constant's toString returns its message.
 */
package eltabex.io;

import eltabex.Intl;

/*
___________________________________
Local Errors
*/
public enum Error
{
    ERROR_NONE       (Intl.intl("No errors.")),
    ERROR_GENERIC    (Intl.intl("File format error or unsupported.")),
    ERROR_OPENING    (Intl.intl("Error opening file.")),
    ERROR_NTC        (Intl.intl("Error reading number of timesteps.")),
    ERROR_LABELS     (Intl.intl("Error reading labels.")),
    ERROR_QUANTITIES (Intl.intl("Error reading quantities.")),
    ERROR_UNITS      (Intl.intl("Error reading units.")),
    ERROR_VALUES_BASE(Intl.intl("The input file contains no data."))
    ;

    /**
     * Set once through Intl.intl when the enum initializes, so toString returns this stored text
     * rather than the constant's name.
     */
    private final String error_description;
    Error(String desc) { error_description=desc; }

    @Override
    public String toString() {
        return error_description;
    }
}
