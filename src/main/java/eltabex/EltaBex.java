package eltabex;

import thunderheadeng.gui.Application;

/**
 * The EltaBex application and its main window.
 */
public class EltaBex extends Application {
	protected EltaBex() {
		super(Version.APP_NAME, null);
	}

	public static EltaBex getApp() {
		return (EltaBex) Application.getApp();
	}
}
