/*
 * Describes one storey by its elevation, slab thickness, wall height, clip colour and optional
 * background image. Setters compare against the current value and call changedEvt only on a real
 * change. getSlabBottom and getCeilingLoc derive the vertical extent that intersects tests, while
 * CompareLevel orders floors by elevation alone. Setting a background image pins its model anchor
 * to the floor's elevation.
 */
package eltabex.domain;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Comparator;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class Floor extends NamedPyroObject  {

	static final long serialVersionUID = 1L;
	public static final Color DEFAULT_COLOR = Color.BLUE;

	private UnitDouble d_elevation;	
	private UnitDouble d_slabThickness;	// 0.25
	private UnitDouble d_wallHeight;	// 2.75
	private ModelImage d_bgImage;
	private Color d_clipColor;

	/**
	 * Orders floors by elevation only, lowest first; slab thickness and wall height play no part.
	 */
	public static class CompareLevel implements Comparator<Floor> {
		@Override
		public int compare(Floor o1, Floor o2) {
			UnitDouble d1 = o1.d_elevation;
			UnitDouble d2 = o2.d_elevation;
			return d1.compareTo(d2);			
		}
	}
	
	public Floor(String name) {
		// Defaults are elevation 0 m, slab 0.25 m, wall 2.75 m, no image and blue clipping, giving
		// a ceiling at 2.75 m and a slab bottom at -0.25 m.
		this(name, new UnitDouble(0.0, SI.METER), new UnitDouble(0.25, SI.METER), new UnitDouble(2.75, SI.METER), null, DEFAULT_COLOR);
	}
	
	public Floor(String name, UnitDouble elevation, UnitDouble slabThickness, UnitDouble wallHeight, ModelImage bgImage, Color clipColor) {
		super(name);
		d_elevation 	= elevation;
		d_slabThickness = slabThickness;
		d_wallHeight 	= wallHeight;
		d_clipColor 	= clipColor;
		setBgImage(bgImage);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// Data saved without a clip colour gets blue; setClipColor and equals call equals on this
		// field, so leaving it null would throw.
		if (d_clipColor == null) d_clipColor = DEFAULT_COLOR;
	}
	
	public void setClipColor(Color clipColor) {
		// Returning early avoids a change event when the colour is unchanged.
		if (d_clipColor.equals(clipColor)) return;
		d_clipColor = clipColor;
		changedEvt();
	}
	
	public Color getClipColor() {
		return d_clipColor;
	}
	
	public void setElevation(UnitDouble elevation) {
		if (d_elevation.equals(elevation)) return;
		d_elevation = elevation;
		changedEvt();
	}

	public UnitDouble getElevation() {
		return d_elevation;
	}
	
	public void setSlabThickness(UnitDouble slabThickness) {
		if (d_slabThickness.equals(slabThickness)) return;
		d_slabThickness = slabThickness;
		changedEvt();
	}
	
	public UnitDouble getSlabThickness() {
		return d_slabThickness;
	}
	
	public void setWallHeight(UnitDouble wallHeight) {
		if (d_wallHeight.equals(wallHeight)) return;
		d_wallHeight = wallHeight;
		changedEvt();
	}
	
	public UnitDouble getWallHeight() {
		return d_wallHeight;
	}
	
	public UnitDouble getCeilingLoc() {
		// For example, elevation 3 m plus wall 2.75 m gives 5.75 m.
		return d_elevation.add(d_wallHeight);
	}
	
	public UnitDouble getSlabBottom() {
		// For example, elevation 3 m minus slab 0.25 m gives 2.75 m.
		return d_elevation.sub(d_slabThickness);
	}
	
	public void setBgImage(ModelImage bgImage) {
		
		d_bgImage = bgImage;
		
		if (d_bgImage != null) {
			// change elevation of draping
			BGImageXform old = d_bgImage.getLWTransform();
			// Keeps the old image anchor, reference points, distance and angle, and replaces only
			// the model anchor's z with the elevation in metres so the image drapes at floor
			// level.
			BGImageXform newie = new BGImageXform(old.anchorImage, new Point3d(old.anchorModel.x, old.anchorModel.y, d_elevation.getValue(SI.METER)), 
				old.aImage, old.bImage, old.distABModel, old.abAngle);
		
			d_bgImage.setLWTransform(newie);
		}
		
		// Fires even when the same image is set again, and also during construction.
		changedEvt();
	}
	
	public ModelImage getBgImage() {
		return d_bgImage;
	}
	
	@Override 
	public boolean equals(Object obj) {
		// Every stored value takes part; the background image is compared through theUtil.equal
		// rather than a direct equals call.
		return obj == this ||
			(obj instanceof Floor && super.equals(obj) && 
			  ((Floor)obj).d_elevation.equals(d_elevation) &&
			  ((Floor)obj).d_slabThickness.equals(d_slabThickness) &&
			  ((Floor)obj).d_wallHeight.equals(d_wallHeight) &&
			  ((Floor)obj).d_clipColor.equals(d_clipColor) && 
			  theUtil.equal(((Floor)obj).d_bgImage, d_bgImage));
	}
	
	public boolean intersects(Floor other) {
		
		final double epsilon = 1e-9; // must>0 for typical use cases
		
		// Compares the slab-bottom-to-ceiling ranges in Geometry.LU units using theUtil's
		// epsilon-tolerant comparisons. A floor at 0 m spans -0.25 to 2.75 and one at 2 m spans
		// 1.75 to 4.75; since 1.75 < 2.75 and 4.75 > -0.25, they intersect.
		double myBot   = getSlabBottom().getValue(Geometry.LU);
		double myTop   = getCeilingLoc().getValue(Geometry.LU);
		double theirBot= other.getSlabBottom().getValue(Geometry.LU);
		double theirTop= other.getCeilingLoc().getValue(Geometry.LU);
		
		return theUtil.lt(theirBot,myTop,epsilon) && theUtil.gt(theirTop,myBot,epsilon);
	}
}
