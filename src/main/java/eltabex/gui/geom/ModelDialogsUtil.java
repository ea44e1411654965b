/*
 * Moves property values between a set of selected model objects and the dialog widgets that edit
 * them. The load methods read every selected object and show a shared value, or a mixed marker
 * when the values differ: state 2 on a multi-state checkbox, a blank double field, or
 * "<multiple>". The save methods skip a widget still in that mixed state, unchanged or empty, so
 * mixed values survive a save that does not touch them. Values are reached through Composite's
 * getProperty/setProperty with an IObjectProp, or through the Field getter/setter pair.
 */
package eltabex.gui.geom;

import static eltabex.domain.Composite.NON_UNIFORM;
import static eltabex.domain.Composite.NOT_SUPPORTED;
import static eltabex.domain.Composite.getProperty;
import static eltabex.domain.Composite.setProperty;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite.AObjectProp;
import eltabex.domain.Composite.IObjectProp;
import eltabex.domain.GeomUtil;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IModelObj;
import eltabex.util.Util;

import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.theUtil;

public class ModelDialogsUtil
{
	//=============================================================================================
	// 'read from model, display on dialog' functions
	//=============================================================================================
	
	public static void loadName(Collection<? extends IPyroObject> selObjs, guiTextField tfName)
	{
		// One object shows its own name; otherwise a count placeholder, e.g. three objects give
		// "<3 Objects Selected>".
		if(selObjs.size() == 1)
			tfName.setText(Util.getName(selObjs.iterator().next()));
		else
			tfName.setText("<" + selObjs.size() + " Objects Selected>");
	}


	public static <T extends IModelObj> void loadBoolean(
		Collection<? extends T> selObjs, guiMultiStateCheckBox cb, IObjectProp<T, Boolean> prop)
	{
		Object val = getProperty(prop, selObjs);
		// State 2 is the mixed state that saveBoolean treats as "leave unchanged"; any other
		// non-Boolean result, such as NOT_SUPPORTED, leaves the checkbox as it was.
		if( val == NON_UNIFORM)
			cb.setState(2);
		else if( val instanceof Boolean)
			cb.setSelected((Boolean) val);
	}
	
	
	public static <T extends IModelObj> void loadDouble(Collection<? extends T> selObjs,
		Field<Double, T> field, guiDoubleField df)
	{
		// An empty selection leaves the field untouched; otherwise the first next() would throw
		// NoSuchElementException.
		if( selObjs.isEmpty())
			return;

		// check for uniformity across all selected objects

		Iterator<? extends T> iSelObj = selObjs.iterator();
			
		Double val = field.getValue(iSelObj.next());
		
		// Stops at the first object whose value differs from the first object's value and shows
		// the field blank.
		while(iSelObj.hasNext())
		{
			if( !val.equals(field.getValue(iSelObj.next())))
			{// values are different -- no common value is available
				setDFValue(df, val, false);
				return;
			}
		}
		
		// if we reach this point, the field value is constant across all selected objects
		
		setDFValue(df, val, true);
	}


	/**
	 * Uniformity is tracked per component. For example, objects {1,2,3} and {1,5,3} give flags
	 * {true,false,true}, so the fields show 1, blank, 3.
	 */
	public static <T extends IModelObj> void loadDoubles(
		Collection<? extends T> selObjs, Field<double[], T> field, guiDoubleField... dfs)
	{
		if( selObjs.isEmpty())
			return;

		// check for uniformity across all selected objects (one flag for each value)

		Iterator<? extends T> iSelObj = selObjs.iterator();
		
		T obj = iSelObj.next();
		double[] vals = new double[dfs.length];
		double[] fldVal = field.getValue(obj);
		assert fldVal.length == dfs.length;
		for(int ii=0; ii<vals.length; ii++)
			vals[ii] = fldVal[ii];

		boolean[] flags = new boolean[vals.length];
		Arrays.fill(flags, true);
		
		while(iSelObj.hasNext())
		{
			fldVal = field.getValue(iSelObj.next());
			assert fldVal.length == vals.length;
			for(int iVal=0; iVal<vals.length; iVal++)
			{
				// A component that differs once stays non-uniform; the comparison is exact double
				// equality.
				if( flags[iVal] && fldVal[iVal] != vals[iVal])
					flags[iVal] = false;
			}
		}

		for(int ii=0; ii<dfs.length; ii++)
			setDFValue(dfs[ii], vals[ii], flags[ii]);
	}
	
	
	/**
	 * Sets value in a guiDoubleField depending on whether that value is to be displayed as uniform
	 * across all objects being edited.
	 */
	private static void setDFValue(guiDoubleField df, double val, boolean uniform)
	{
		if( uniform)
			df.setValue(val);
		else
			df.setText("");// indicate 'non-uniform' by just showing blank
	}
	
	
	public static void loadString(
		Collection<? extends IModelObj> selObjs,
		guiTextField tfValue, IObjectProp<IModelObj, String> prop)
	{
		Object objVal = getProperty(prop, selObjs);

		// The "<multiple>" text is written back only if the user edits the field, because
		// saveString checks isModified.
		if( objVal == NON_UNIFORM)
			tfValue.setValue(Intl.intl("<multiple>"));
		else if( objVal instanceof String)
			tfValue.setValue((String) objVal);
	}
	
	
	public static void loadColor(
		Collection<? extends IModelObj> selObjs, guiMultiStateCheckBox cbSetColor, ColorButton cbColor)
	{
		Object objVal = getProperty(colorProp, selObjs);

		if( objVal == NON_UNIFORM)
			cbSetColor.setState(2);
		else if( objVal != NOT_SUPPORTED)
		{
			Color[] vals = (Color[]) objVal;
			// A uniform array shows its first color, with null meaning no color. A null array also
			// enters this branch and means no color.
			if( vals == null || GeomUtil.isUniform(vals))
			{
				// The checkbox is on only when a real first color exists; the color button is left
				// unchanged otherwise.
				cbSetColor.setSelected(vals != null && vals[0] != null);
				if( vals != null && vals[0] != null)
					cbColor.setColor(vals[0]);
			}
			else
				cbSetColor.setState(2);
		}
	}
	
	
	// dispatches color access to the concrete object type; unsupported types report NOT_SUPPORTED
	public static final IObjectProp<IModelObj, Color[]> colorProp = new AObjectProp<IModelObj, Color[]>(IModelObj.class)
	{
		@Override
		public void set(IModelObj obj, Color[] val)
		{
			// Types other than FDSObject and GenericGeomSrc are skipped silently on write.
			if(      obj instanceof FDSObject)     { FDSObject.colorProp.set(obj, val); }
			else if( obj instanceof GenericGeomSrc) { GenericGeomSrc.colorProp.set(obj, val); }
		}
		
		@Override
		public Object get(IModelObj obj)
		{
			if(      obj instanceof FDSObject)      return FDSObject.colorProp.get(obj);
			else if( obj instanceof GenericGeomSrc) return GenericGeomSrc.colorProp.get(obj);
			else									return NOT_SUPPORTED;
		}
		
		@Override
		public boolean equal(Color[] val1, Color[] val2) { return Arrays.equals(val1, val2); }
	};

	
	//=============================================================================================
	// 'read from dialog, set on model' functions
	//=============================================================================================
	
	public static void saveName(PyroMod mod, boolean createNew,
		Collection<? extends IPyroObject> dlgSelObjs, guiTextField tfName)
	{
		// An existing object whose name field was not edited keeps its name; new objects are
		// always named.
		if( !createNew && !tfName.isModified())
			return;
		
		// Only INamed objects are renamed; other selected objects are ignored.
		Collection<? extends INamed> niSelObjs = theUtil.filter(dlgSelObjs, INamed.class);
		
		if( niSelObjs.isEmpty())
			return;
		
		String rootName = tfName.getText();
	
		// The number flag is the inverse of createNew, so edited objects and new objects are named
		// differently by generateValidNames.
		boolean addNumberToSingle = !createNew;
		List<String> names = mod.getNames().generateValidNames(niSelObjs, rootName, addNumberToSingle);
		
		Iterator<String> iName = names.iterator();
		
		// Names are consumed in the same iteration order as niSelObjs, one per object.
		for(INamed dlgObj : niSelObjs)
			dlgObj.setName(iName.next());
	}
	

	public static void validateName(PyroMod mod, boolean createNew,
		Collection<? extends IPyroObject> dlgSelObjs, guiTextField tfName) throws Exception
	{
		Collection<? extends INamed> niSelObjs = theUtil.filter(dlgSelObjs, INamed.class);
		
		// Validation applies only to a single named object; for a multi-selection, saveName relies
		// on generated names.
		if( niSelObjs.size() != 1)
			return;

		if( !createNew && !tfName.isModified())
			return;
		
		String name = tfName.getText();
		INamed selObj = niSelObjs.iterator().next();

		// Keeping an object's current name passes, even though that name is already registered to
		// the object itself.
		if( !createNew && name.equals(selObj.getName()))
			return;

		if( name.isEmpty())
			throw new Exception(Intl.intl("Name must not be empty"));

		if( mod.getNames(selObj).isRegistered(name))
			throw new Exception(Intl.intl("Name is already in use. Choose a different name."));
	}
	

	public static void saveString(Collection<? extends IModelObj> dlgSelObjs,
		guiTextField tfVal, IObjectProp<IModelObj, String> prop)
	{
		// The text is trimmed before it is stored, so surrounding spaces never reach the model.
		if( tfVal.isModified())
			setProperty(prop, tfVal.getValue().trim(), dlgSelObjs);
	}


	public static <T extends IModelObj> void saveBoolean(
		PyroMod mod, Collection<? extends T> selObjs,
		guiMultiStateCheckBox cb, IObjectProp<T, Boolean> prop)
	{
		// State 2 is the mixed display from loadBoolean; saving then leaves each object's own
		// value.
		if( cb.getState() == 2)
			return;
		
		boolean val = cb.isSelected();
		setProperty(prop, Boolean.valueOf(val), selObjs);
	}


	public static <T extends IModelObj> void saveDouble(
			PyroMod mod, Collection<? extends T> selObjs, ModelDialogsUtil.Field<Double, T> field, guiDoubleField dblField)
	{
		// An empty field means "no common value", so nothing is written.
		if( dblField.isEmpty())
			return;
		
		// Updates are paused around the loop so all objects change before the model refreshes.
		mod.pauseUpdates();

		Double val = dblField.getValue();

		for( T selObj : selObjs)
			field.setValue(selObj, val);

		mod.resumeUpdates();
	}


	public static <T extends IModelObj> void saveDoubles(
		PyroMod mod, Collection<? extends T> selObjs,
		Field<double[], T> field, guiDoubleField... dlgFlds)
	{
		mod.pauseUpdates();

		for( T selObj : selObjs)
		{
			// Each object keeps its own value in components whose dialog field is empty. For
			// example, fields (blank, 5, blank) turn {1,2,3} into {1,5,3} and {4,2,6} into
			// {4,5,6}.
			double[] vals = field.getValue(selObj);
			assert vals.length == dlgFlds.length;
			for(int ii=0; ii<vals.length; ii++)
			{
				if( !dlgFlds[ii].isEmpty())
					vals[ii] = dlgFlds[ii].getValue().doubleValue();
			}
			field.setValue(selObj, vals);
		}

		mod.resumeUpdates();
	}


	public static <T extends IModelObj> void bakeTransforms(
		PyroMod mod, Collection<? extends T> selObjs)
	{
		// Replaces each object's geometry with what bakeIfRecommended returns.
		for( IModelObj selObj: selObjs)
			selObj.setGeom(selObj.getGeom().bakeIfRecommended());
	}
	

	public static void saveColor(
		PyroMod mod, Collection<? extends IModelObj> selObjs,
		guiMultiStateCheckBox cbSetColor, ColorButton cbColor)
	{
		if( cbSetColor.getState() == 2)
			return;
		
		// An unchecked box stores a single null entry, which loadColor reads back as "no color".
		Color color = null;
	
		if( cbSetColor.isSelected())
			color = cbColor.getColor();
		
		setProperty(colorProp, new Color[]{color}, selObjs);
	}
	
	
	//=============================================================================================
	// Data Structures
	//=============================================================================================

	/** Encapsulates a particular field */
	public static interface Field<DataType, ObjType extends IModelObj>
	{
		public DataType getValue(ObjType selObj);
		public void setValue(ObjType selObj, DataType val);
	}

	
}
