package eltabex.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A record that keeps custom (unmodelled) FDS fields for each FDS record type it is written as.
 */
public interface ICustomFDSPropsContainer {

	/** Adds the FDS record types (e.g. "SURF") this object keeps custom properties for. */
	void getCustomFDSTypes(Collection<String> types);

	CustomFDSProps getCustomFDSProps(String type);

	void setCustomFDSProps(String type, CustomFDSProps props);

	default Collection<String> getCustomFDSTypes() {
		// Capacity 1 because most objects are written as a single record type.
		List<String> types = new ArrayList<>(1);
		getCustomFDSTypes(types);
		return types;
	}

	/** The custom properties of the first (for most objects the only) record type. */
	default CustomFDSProps getCustomFDSProps() {
		// Iterator.next throws NoSuchElementException when the object reports no type.
		return getCustomFDSProps(getCustomFDSTypes().iterator().next());
	}

	default void setCustomFDSProps(CustomFDSProps props) {
		// Same rule as the getter: this needs at least one type.
		setCustomFDSProps(getCustomFDSTypes().iterator().next(), props);
	}
}
