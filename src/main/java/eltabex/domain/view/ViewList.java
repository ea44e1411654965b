/*
 * A named composite whose members are restricted to View objects, serving as a group of views.
 */
package eltabex.domain.view;

import java.io.Serializable;

import eltabex.domain.Composite;

public class ViewList extends Composite<View> implements Serializable, Cloneable {
	static final long serialVersionUID = 1;

	public ViewList(String name) {
		super(name, View.class);
	}

}
