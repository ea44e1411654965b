package eltabex.domain.view;

/**
 * The display mode of a view (2D or 3D model view, or record view).
 */
public enum ViewMode {
	/** 2D model view mode */
	MV_2D(true),
	/** 3D model view mode */
	MV_3D(true),
	/** record view mode */
	RECORD(false);
	
	/**
	 * True for the model views and false for the record view.
	 */
	public final boolean isModelView;
	private ViewMode(boolean isModelView) {
		this.isModelView = isModelView;
	}
	
	public static ViewMode getDefault() {
		return MV_3D;
	}

}
