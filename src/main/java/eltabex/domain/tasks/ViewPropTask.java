/*
 * Sets or removes one property on a list of views as an undoable task. A function gives, for each
 * view and its list index, an Optional: present sets the wrapped value, which may be null, and
 * empty removes the property. The first run records each view's old value, and undo restores that
 * value or removes the property when it was undefined.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import eltabex.domain.view.View;
import eltabex.util.Nullable;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.IPropertySet;

public class ViewPropTask<T> extends AUndoableTask {
	public static <T> ViewPropTask<T> set(final List<View> views, final IPropertySet.Prop<T> prop, final BiFunction<View, Integer, T> newVals) {
		// The Nullable wrapper lets a null new value be set rather than rejected, since
		// Optional.of throws on null.
		return new ViewPropTask<>(views, prop, (v, i) -> Optional.of(new Nullable<>(newVals.apply(v, i))));
	}

	public static <T> ViewPropTask<T> remove(final List<View> views, final IPropertySet.Prop<T> prop) {
		return new ViewPropTask<>(views, prop, (v, i) -> Optional.empty());
	}

	private final List<View> d_views;
	private final IPropertySet.Prop<T> d_prop;
	private final BiFunction<View, Integer, Optional<Nullable<T>>> d_newVals;
	/**
	 * One entry per view: a null entry means the property was undefined, while a Nullable means it
	 * was defined, possibly with a null value.
	 */
	private List<Nullable<T>> d_oldVals;

	public ViewPropTask(final List<View> views, final IPropertySet.Prop<T> prop, final BiFunction<View, Integer, Optional<Nullable<T>>> newVals) {
		d_views = views;
		d_prop = prop;
		d_newVals = newVals;
		d_oldVals = null;
	}

	@Override
	public void run() {
		// Old values are recorded only on the first run, so a redo keeps the state from before
		// that run.
		if (d_oldVals == null) {
			d_oldVals = new ArrayList<>(d_views.size());

			for (final var view : d_views) {
				final Nullable<T> oldVal = view.isDefined(d_prop)
					? new Nullable<>(view.get(d_prop))
					: null;

				d_oldVals.add(oldVal);
			}
		}

		for (int i = 0; i < d_views.size(); i += 1) {
			final var view = d_views.get(i);
			// The function is applied again on every run, so a redo asks it afresh for each view's
			// value.
			final var newVal = d_newVals.apply(view, i);
			if (newVal.isPresent()) {
				view.set(d_prop, newVal.get().val);
			} else {
				view.remove(d_prop);
			}
		}
	}

	@Override
	public void undo() {
		// Undo needs a prior run, since d_oldVals is filled only there.
		for (int i = d_views.size() - 1; i >= 0; i -= 1) {
			final var view = d_views.get(i);
			final var oldVal = d_oldVals.get(i);
			if (oldVal == null) {
				view.remove(d_prop);
			} else {
				view.set(d_prop, oldVal.val);
			}
		}
	}
}
