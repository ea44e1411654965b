/*
 * Describes the shapes a surface can take: a default shape with no dimensions, and Cartesian,
 * spherical and cylindrical shapes whose dimensions are UnitDouble values that may be null. Each
 * variant is serializable and reports a localized name through Intl.intl. The constants built with
 * null dimensions act as dimensionless prototypes of each kind. Equality and hashing of the
 * dimensioned kinds compare dimensions through theUtil helpers, and Cylindrical reuses Spherical's
 * two radii and adds a length.
 */
package eltabex.domain.boundcond.surf;

import java.io.ObjectStreamException;
import java.io.Serializable;

import eltabex.Intl;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public interface IGeometry extends Serializable {
	public static final IGeometry.Default DEFAULT = new Default();
	public String getName();
	public static class Default implements IGeometry {
		static final long serialVersionUID = 1L;
		public String getName() { return Intl.intl("Default"); }
		/**
		 * Replaces any deserialized Default with the shared DEFAULT, so after reading there is one
		 * default object and identity checks against DEFAULT still hold.
		 */
		private Object readResolve() throws ObjectStreamException {
			return DEFAULT;
		}
	}
	
	/**
	 * All three dimensions are null, so this constant marks the Cartesian kind without giving
	 * sizes.
	 */
	public static final Cartesian CARTESIAN = new Cartesian(null, null, null);
	public static class Cartesian implements IGeometry {
		static final long serialVersionUID = 1L;
		public final UnitDouble length, width, thickness;
		public Cartesian(UnitDouble length, UnitDouble width) {
			this(length, width, null); }
		public Cartesian(UnitDouble length, UnitDouble width, UnitDouble thickness) {
			this.length = length;
			this.width = width;
			this.thickness = thickness; }
		/**
		 * Only length and width feed hashCode and equals, so two Cartesian shapes that differ only
		 * in thickness are equal and hash alike.
		 */
		@Override public int hashCode() { return ((7*31+theUtil.hashCode(this.length))*31+theUtil.hashCode(this.width)); }
		@Override public boolean equals(final Object o) {
			if (!(o instanceof Cartesian)) return false;
			final Cartesian other = (Cartesian)o;
			return (theUtil.equal(this.length,other.length) && theUtil.equal(this.width,other.width));
		}
		public String getName() { return Intl.intl("Cartesian"); }
	}
	
	public static final Spherical SPHERICAL = new Spherical(null, null);
	public static class Spherical implements IGeometry {
		static final long serialVersionUID = 1L;
		public final UnitDouble innerRadius, radius;
		public Spherical(UnitDouble innerRadius, UnitDouble radius) {
			this.innerRadius = innerRadius;
			this.radius = radius; }
		@Override public int hashCode() { return ((7*31+theUtil.hashCode(this.innerRadius))*31+theUtil.hashCode(this.radius)); }
		@Override public boolean equals(final Object o) {
			if (!(o instanceof Spherical)) return false;
			final Spherical other = (Spherical)o;
			return (theUtil.equal(this.innerRadius,other.innerRadius) && theUtil.equal(this.radius,other.radius));
		}
		public String getName() { return Intl.intl("Spherical"); }
	}
	
	public static final Cylindrical CYLINDRICAL = new Cylindrical(null, null, null);
	/**
	 * Inherits innerRadius and radius from Spherical and adds a length along the axis.
	 */
	public static class Cylindrical extends Spherical {
		static final long serialVersionUID = 1L;
		public final UnitDouble length;
		public Cylindrical(UnitDouble innerRadius, UnitDouble radius, UnitDouble length) {
			super(innerRadius, radius);
			this.length = length; }
		/**
		 * Folds the whole Spherical hash in before the length, giving 31*(217 + Spherical hash) +
		 * hash(length). Equal cylinders match on both radii and length, so they also hash alike.
		 */
		@Override public int hashCode() { return ((31*(7*31+super.hashCode()))+theUtil.hashCode(this.length)); }
		@Override public boolean equals(final Object o) {
			if (!(o instanceof Cylindrical)) return false;
			final Cylindrical other = (Cylindrical)o;
			return (super.equals(o) && theUtil.equal(this.length,other.length));
		}
		@Override public String getName() { return Intl.intl("Cylindrical"); }
	}
}
