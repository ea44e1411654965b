package eltabex.domain.dependencies;

/**
 * One reference found by a {@link DepSnapshot}: the object that holds it and its strength.
 */
public class Dependency {

	public final DLink link;
	public final IDirectDependent source;

	public Dependency(DLink link, IDirectDependent source) {
		this.link = link;
		this.source = source;
	}

	@Override
	public boolean equals(Object o) {
		// Sources compare by identity, so two equal but distinct holders remain separate
		// dependencies.
		return o instanceof Dependency && ((Dependency) o).source == source && ((Dependency) o).link == link;
	}

	@Override
	public int hashCode() {
		// The identity hash agrees with the identity comparison in equals.
		return System.identityHashCode(source) * 31 + link.hashCode();
	}
}
