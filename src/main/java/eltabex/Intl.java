package eltabex;

/**
 * Internationalization of user-visible text. The program ships one language,
 * so a text is shown as it is given.
 */
public class Intl {
	/**
	 * Returns the text to show for the given text.
	 *
	 * @param text the text in the program's language
	 * @return the text to show
	 */
	public static String intl(String text) {
		// Returns the same reference it is given, so a null text stays null.
		return text;
	}
}
