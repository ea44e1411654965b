package eltabex.domain.geom;

import eltabex.domain.Composite;

import thunderheadeng.units.UnitDouble;

/**
 * A solid obstruction (FDS OBST): faces with surfaces, options and an optional bulk density.
 */
public interface IObstruction extends ISurfObj {

	UnitDouble getBulkDensity();

	/** null leaves the bulk density to FDS. */
	void setBulkDensity(UnitDouble density);

	/**
	 * flags is a bit mask: true turns those bits on and false turns them off.
	 */
	void setOptions(int flags, boolean set);

	boolean getOptions(int flags);

	int getSetOptions();

	public static final Composite.IObjectProp<IObstruction, UnitDouble> bulkDensityProp =
		new Composite.AObjectProp<IObstruction, UnitDouble>(IObstruction.class) {
		@Override
		public void set(IObstruction obst, UnitDouble density) {
			obst.setBulkDensity(density);
		}

		@Override
		public Object get(IObstruction obst) {
			return obst.getBulkDensity();
		}
	};

	/** One option bit of the obstructions, as a group property. */
	public static class OptionProp extends Composite.AObjectProp<IObstruction, Boolean> {
		private final int d_option;

		public OptionProp(int option) {
			super(IObstruction.class);
			// The mask this property passes to setOptions and getOptions.
			d_option = option;
		}

		@Override
		public void set(IObstruction obst, Boolean on) {
			// on is unboxed, so it must not be null.
			obst.setOptions(d_option, on.booleanValue());
		}

		@Override
		public Object get(IObstruction obst) {
			// Boxed so that the group property holds a Boolean.
			return Boolean.valueOf(obst.getOptions(d_option));
		}
	}
}
