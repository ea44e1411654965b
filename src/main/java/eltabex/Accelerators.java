/*
 * Defines the application's keyboard shortcuts as shared Swing KeyStroke constants, each built
 * from a modifier mask and a virtual key code.
 */
package eltabex;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class Accelerators {
	private static final int Ctrl = InputEvent.CTRL_DOWN_MASK;
	private static final int Shift = InputEvent.SHIFT_DOWN_MASK;

	private static final int Alt = InputEvent.ALT_DOWN_MASK;

	/**
	 * Each DOWN_MASK is a separate bit, so OR combines them. Letters such as S can then be reused
	 * under different masks: SAVE is Ctrl+S, SHOW is Alt+Shift+S and NEW_SECTION_BOX is
	 * Ctrl+Shift+S.
	 */
	private static final int CtrlShift = Ctrl | Shift;
	private static final int AltShift = Alt | Shift;
	private static final int CtrlAlt = Ctrl | Alt;
	private static final int CtrlAltShirt = Ctrl | Alt | Shift;

	/**
	 * Takes the modifiers first but passes them second, because KeyStroke.getKeyStroke expects the
	 * key code first; (Ctrl, VK_N) gives ctrl pressed N.
	 */
	private static KeyStroke getKeyStroke(int modifiers,
			int virtKey) {
		return KeyStroke.getKeyStroke(virtKey, modifiers);
	}

	/**
	 * FILL_VIEW alone uses the char overload, which yields a KEY_TYPED stroke for a plain 'f' with
	 * no modifiers.
	 */
	public static final KeyStroke
	NEW = getKeyStroke(Ctrl, KeyEvent.VK_N),
	OPEN = getKeyStroke(Ctrl, KeyEvent.VK_O),
	SAVE = getKeyStroke(Ctrl, KeyEvent.VK_S),
	COPY = getKeyStroke(Ctrl, KeyEvent.VK_C),
	PASTE = getKeyStroke(Ctrl, KeyEvent.VK_V),
	CUT = getKeyStroke(Ctrl, KeyEvent.VK_X),
	HIDE = getKeyStroke(AltShift, KeyEvent.VK_H),
	FILTER = getKeyStroke(AltShift, KeyEvent.VK_F),
	SHOW_ALL = getKeyStroke(AltShift, KeyEvent.VK_A),
	SHOW = getKeyStroke(AltShift, KeyEvent.VK_S),
	UNDO = getKeyStroke(Ctrl, KeyEvent.VK_Z),
	REDO = getKeyStroke(Ctrl, KeyEvent.VK_Y),
	FILL_VIEW = KeyStroke.getKeyStroke('f'),
	RESET_VIEW = getKeyStroke(Ctrl, KeyEvent.VK_R),
	RESET_SELECTED = getKeyStroke(Ctrl, KeyEvent.VK_E),
	GARBAGE_COLLECTOR = getKeyStroke(CtrlShift, KeyEvent.VK_G),
	CRASH = getKeyStroke(CtrlAlt, KeyEvent.VK_F6),
	NEW_VIEW = getKeyStroke(CtrlShift, KeyEvent.VK_V),
	NEW_SECTION_BOX = getKeyStroke(CtrlShift, KeyEvent.VK_S),
	RESET_SECTION_BOX = getKeyStroke(CtrlShift, KeyEvent.VK_R),
	SAVE_VIEWPOINT = getKeyStroke(CtrlShift, KeyEvent.VK_P),
	SHOW_VIEWPOINT = getKeyStroke(CtrlShift, KeyEvent.VK_I),
	SHOW_SECTION_BOXES = getKeyStroke(CtrlShift, KeyEvent.VK_D),
	ENABLE_SECTION_BOXES = getKeyStroke(CtrlShift, KeyEvent.VK_E),
	FIND = getKeyStroke(Ctrl, KeyEvent.VK_F);
}
