/* Stand-in for the thunderheadeng utility layer: warnings collected while reading or converting. */
package thunderheadeng.util;

import java.io.Serializable;

/** A problem found and the action taken about it. Info 0 is the problem, 1 the action. */
public class Warning implements Serializable
{
    static final long serialVersionUID = 1L;

    private final String d_warning;
    private final String d_action;

    public Warning(String warning, String actionTaken)
    {
        d_warning = warning;
        d_action = actionTaken;
    }

    /** The info types a plain warning has: the problem and the action. */
    public static int[] getWarningInfoTypes() { return new int[] { 0, 1 }; }

    /** Column titles for the info types of {@link #getWarningInfoTypes()}. */
    public static String[] getWarningInfoDescriptions() { return new String[] { "Warning", "Action" }; }

    public String getWarning() { return d_warning; }

    public String getActionTaken() { return d_action; }

    /** One piece of the warning: 0 the problem, 1 the action; null for other types. */
    public Object getWarningInfo(int type)
    {
        return type == 0 ? d_warning : type == 1 ? d_action : null;
    }

    @Override
    public String toString() { return d_warning + " - " + d_action; }
}
