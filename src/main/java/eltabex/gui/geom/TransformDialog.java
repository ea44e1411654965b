package eltabex.gui.geom;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.TransformTask;
import eltabex.util.GeomUtil;

import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IntVR;

/**
 * Base class for dialogs where some kind of transformation is applied
 * to objects in the model.  Derived classes should do the following:
 * <ul>
 *   <li> Provide the task to be used to perform the transformation. </li>
 *   <li> Provide controls to allow the user to input data based on a given
 * 		transformation base.  When the user changes the transform, and has
 * 		preview enabled, this class will do the following to preview the
 * 		transformation:
 * 		<ul>
 * 			<li> Validate the panel data. </li>
 * 			<li> Undo the previously executed transformation task. </li>
 * 			<li> Call <code>taskTransform</code>. </li>
 * 			<li> Execute the task returned by <code>taskTransform</code>. </li>
 * 		</ul>
 * </li>
 * </ul>
 *  
 */
public class TransformDialog extends guiDialog
{		
	/**
	 * Preview works by running the transform task and then undoing it through the mediator's task
	 * manager, so the mediator must own that manager.
	 */
	private final PyroMod d_mediator;
	private final Collection<? extends IPyroObject> d_objs;
	private final UnitPoint3D d_objCenter;
	private final JButton d_useCenterForBase;
	private final guiRadioButton d_copyButton;
	private final guiRadioButton d_moveButton;
	private final guiIntField d_numCopiesField;
	private final guiPanel d_modePanel;
	private final JButton d_previewButton;
	private final Observer d_changedObserver;
	/**
	 * When this is false, d_previewButton and d_changedObserver are null, and every preview path
	 * returns early.
	 */
	private final boolean d_previewEnabled;
	
	/**
	 * Dirty means the inputs changed since the last preview; transformed means a preview task is
	 * on the undo stack and must be undone or kept.
	 */
	private boolean d_transformDirty = true;
	private boolean d_transformed = false;
	
	private final int d_maxNumCopies;
	
	/**
	 * Use the specified point as the base point for doing the transformation.
	 * @param base base for the transformation.
	 */
	protected void setBase(UnitPoint3D base)
	{
	}

	/**
	 * Indicates whether the current transform is identity.
	 * @return as described.
	 */
	protected boolean isIdentityTransform()
	{
		return false;
	}
	
	/**
	 * Returns the task to execute the transformation.
	 * @param objs objects to transform.
	 * @return the task, or null if there is none.
	 */
	protected TransformTask taskTransform(
		Collection<? extends IPyroObject> objs)
	{
		return null;
	}
	
	/**
	 * Constructor.
	 * @param title title for dialog.
	 * @param mediator application mediator.
	 * @param objs objects to transform.
	 * @param multiCopies whether this dialog should allow multiple copies.
	 * @param previewEnabled whether enabled should support preview.
	 */
	public TransformDialog(
		String title,
		PyroMod mediator,
		Collection<? extends IPyroObject> objs,
		boolean multiCopies,
		boolean previewEnabled)
	{
		super(
			Application.getApp().getActiveFrame(),
			title,
			9);
			
		d_mediator = mediator;
		d_previewEnabled = previewEnabled;
		d_objs = objs;
		// Without multiple copies the cap is 1, so the count field is never shown and Copy always
		// means exactly one copy.
		d_maxNumCopies = multiCopies ? Integer.MAX_VALUE : 1;
		
		//	Base component.
		d_objCenter =
			GeomUtil.getCenter(
				Hierarchy.flatten(d_objs, IPyroGeomSrc.class));
		d_useCenterForBase = new JButton(Intl.intl("Use Center"));
		d_useCenterForBase.setToolTipText(
			"Use the center of the selected objects as the base.");
		d_useCenterForBase.addActionListener(new ActionListener()
		{
			/**
			 *	When the use center button is clicked. set the base point.
			 */
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setBase(d_objCenter);
			}
		});
		
		//	Mode component.
		d_copyButton = new guiRadioButton(Intl.intl("Copy"));
		d_moveButton = new guiRadioButton(Intl.intl("Move"));
		
		ButtonGroup group = new ButtonGroup();
		group.add(d_copyButton);
		group.add(d_moveButton);
		
		// The field rejects values below 1, so a visible copy count is always at least 1.
		d_numCopiesField = new guiIntField(1, IntVR.above(1, true));
		
		guiLabel numCopiesLbl =
			new guiLabel(Intl.intl("Number of Copies") + ":");
			
		LinkStatus.link(
			d_copyButton,
			new Component[] {d_numCopiesField, numCopiesLbl});
			
		d_modePanel = new guiPanel(new GridBagLayout());
		TitleSeparator modeLbl = new TitleSeparator(Intl.intl("Mode"));
		int iy = 0;
		GridBagUtil.add(
			d_modePanel,
			modeLbl,
			0,
			iy,
			0,
			1,
			0,
			0,
			0,
			0,
			GridBagConstraints.HORIZONTAL,
			1,
			0,
			GridBagConstraints.WEST);
		GridBagUtil.add(
			d_modePanel,
			d_moveButton,
			0,
			++iy,
			1,
			1,
			0,
			12,
			6,
			0,
			0,
			0,
			0,
			GridBagConstraints.WEST);
			
		GridBagUtil.add(
			d_modePanel,
			d_copyButton,
			0,
			++iy,
			1,
			1,
			0,
			12,
			0,
			6,
			0,
			0,
			0,
			GridBagConstraints.WEST);	
		if (d_maxNumCopies > 1)
		{
			GridBagUtil.add(
				d_modePanel,
				numCopiesLbl,
				1,
				iy,
				1,
				1,
				0,
				0,
				0,
				6,
				0,
				0,
				0,
				GridBagConstraints.WEST);
			
			GridBagUtil.add(
				d_modePanel,
				d_numCopiesField,
				2,
				iy,
				1,
				1,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				GridBagConstraints.WEST);
		}
		
		// Move is the default, so getNumCopies returns 0 until the user picks Copy.
		d_moveButton.setSelected(true);
		
		//	Preview component.
		if (previewEnabled)
		{
			d_previewButton =
				new JButton(
					new AbstractAction(Intl.intl("Preview"))
					{
						/**
						 *	When the preview button is clicked, transform the objects
						 */
						@Override
						public void actionPerformed(ActionEvent e)
						{
							if (validateData(true, true))
								transform();
						}
					});
			addButton(d_previewButton);
		
			// Any edit in the dialog pane marks the preview stale and enables the Preview button
			// again.
			d_changedObserver = new Observer()
			{
				/**
				 * When an entry this is observing changes, call transformChanged.
				 */
				@Override
				public void update(Observable o, Object arg)
				{
					transformChanged();
				}
			};	
			getDialogPane().addObserver(d_changedObserver);
		}
		else
		{
			d_changedObserver = null;
			d_previewButton = null;
		}
	}
	
	@Override
	protected void init()
	{
		// The base is set in init rather than the constructor, so subclass fields used by setBase
		// already exist.
		setBase(d_objCenter);
		if (d_previewEnabled)
			updatePreviewableStatus(true);
	}
	
	/**
	 * Returns the dof (degrees of freedom) to use to validate the transformation.
	 * @return as described.
	 */
	protected IDOF getDOF()
	{
		return GeomUtil.getDOF(Hierarchy.flatten(d_objs, IPyroGeomSrc.class));
	}
		
	/**
	 * Returns the title to the transformation.
	 * @return (never null) name.
	 */
	protected String getTaskDesc()
	{
		return Intl.intl("Transform Objects");
	}

	/**
	 * Returns the number of copies that should be made.
	 * @return 0 if no copies should be made.
	 */
	public int getNumCopies()
	{
		if (d_copyButton.isSelected())
		{
			// When multiple copies are not allowed, the count field is not laid out, so its value
			// is ignored.
			if (d_maxNumCopies == 1)
				return 1;
			else
				return ((Integer)d_numCopiesField.getValue()).intValue();
		}
		else
			return 0;
	}
	
	/**
	 * Returns the mode panel of the transform.
	 * @return (never null) as described.
	 */
	protected guiPanel getModePanel()
	{
		return d_modePanel;
	}
	
	/**
	 * Returns the mediator to access the model and task manger.
	 * @returns as described.
	 */
	protected PyroMod getMediator()
	{
		return d_mediator;
	}
	
	/**
	 * Returns the button used to use the center of the selected objects as
	 * the new base.
	 * @return as described.
	 */
	protected JButton getCenterForBaseButton()
	{
		return d_useCenterForBase;
	}
	
	/**
	 * Enables/disables ability to preview/cancel/apply based on whether
	 * the transform has been applied, and the before and after.
	 * @param previewable whether the transform can be previewed.
	 */
	private void updatePreviewableStatus(boolean previewable)
	{
		//	Ignore if not set up.
		if (!d_previewEnabled)
			return;
		d_previewButton.setEnabled(previewable);
	}
	
	/**
	 * Called when an event is fired from a component this object is listening. 
	 */
	private void transformChanged()
	{
		//	Ignore if not set up.
		if (!d_previewEnabled)
			return;
		
		d_transformDirty = true;
		updatePreviewableStatus(true);
	}
	
	@Override
	public boolean validateData(boolean showErrors, boolean okExit)
	{
		// The observer is removed during validation; any field change that validation makes would
		// otherwise mark the preview dirty.
		getDialogPane().removeObserver(d_changedObserver);
		boolean result = super.validateData(showErrors, okExit);
		getDialogPane().addObserver(d_changedObserver);
		
		if (!result)
			return false;
		
		// This assumes subclasses return a non-null task; the base class returns null, which would
		// fail at getXFormForIteration.
		TransformTask task = taskTransform(d_objs);
		
		//Validate the transform for each copy
		final int numCopies = Math.max(1, getNumCopies());	
		for (int i = 0; i < numCopies; ++i)
		{
			ITransform xform = task.getXFormForIteration(i+1);
			
			IDOF dof = this.getDOF();	
			
			// A single rejected iteration fails the whole transform, and the message lists every
			// rule the degrees of freedom impose.
			if (!xform.getInfo().isAccepted(dof))
			{
				if (showErrors)
				{
					final Set<String> rules = new LinkedHashSet<String>();
					dof.describeRules(rules);
					String msg = Intl.intl(
						"The transformation must obey the following rules:");
					for (String r: rules)
						msg += "\n    " + r;
					showInvalidEntryMessage(this, msg);
				}
				
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Executes the specified transformation if necessary. The object data needs
	 * to be valid before calling this method.
	 */
	private void transform()
	{
		//	Preconditions.
		if (!d_transformDirty)
			return;
			
		//	New transformation. Get rid of the old one.
		cancelTransform();
		
		TransformTask task = taskTransform(d_objs);
		if (task == null)
			return;
			
		//	Execute the new transform.
		getMediator().getTaskManager().exec(task, getTaskDesc());
		d_transformDirty = false;
		d_transformed = true;
		// Preview is disabled until the next edit marks the transform dirty again.
		updatePreviewableStatus(false);
	}
	
	/**
	 * If objects have been transformed, cancels the current transformation.
	 */
	private void cancelTransform()
	{
		if (!d_transformed)
			return;
			
		// This relies on the preview task being the most recent item on the undo stack.
		getMediator().getTaskManager().undo();
		d_transformed = false;
		d_transformDirty = true;
	}
	
	/**
	 * Returns the preview button used to preview the transformation.
	 * @return as described.  If previewing is not enabled, will be null.
	 */
	protected JButton getPreviewButton()
	{
		return d_previewButton;
	}
	
	@Override
	public int doModal()
	{
		int result = super.doModal();
		// OK keeps the current preview, or runs the transform if it is dirty or was never
		// previewed. Any other result undoes the preview.
		if (result == 1)
			transform();
		else
			cancelTransform();
		
		return result;
	}
}
