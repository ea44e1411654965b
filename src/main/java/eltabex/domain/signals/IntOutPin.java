/*
 * Whole-number output pin; given no name, it takes the localized default output name.
 */
package eltabex.domain.signals;

import eltabex.Intl;

/**
 * A whole-number output.
 */
public class IntOutPin extends AOutPin implements IIntegerOutPin {
	static final long serialVersionUID = 1L;

	public IntOutPin(ISignalSource source) {
		this(source, Intl.intl("OUTPUT"));
	}

	public IntOutPin(ISignalSource source, String name) {
		super(source, name);
	}
}
