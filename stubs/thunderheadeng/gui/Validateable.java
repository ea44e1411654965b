/* Stand-in for the thunderheadeng Swing toolkit: the validation contract of editors. */
package thunderheadeng.gui;

/** Something whose entries can be checked before they are used. */
public interface Validateable
{
	/**
	 * @param showMsg tell the user what is wrong
	 * @param setFocus move the focus to the offending entry
	 * @return true when every entry is valid
	 */
	boolean validateData(boolean showMsg, boolean setFocus);
}
