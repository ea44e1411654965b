package eltabex.domain.view;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.SneakyThrows;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.PropertyObject;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;

/**
 * A <em>View</em> is a collection of graphical display properties, including
 * a set of clip planes, a camera state, section box, etc.
 */
public class View extends PropertyObject {
	static final long serialVersionUID = 1;

	/**
	 * The maximum number of clip planes allowed in a view.
	 */
	public static final int MAX_CLIP_PLANES = 4;
	
	/**
	 * Properties whose values are child objects of the view; used by the
	 * "clone" method and by {@link #getMembers()}.
	 */
	public static final List<ChildProp<? extends IPyroObject>> CHILD_PROPS = new ArrayList<>();
	/**
	 * Not a ChildProp, so clip planes are kept as children by hand in addClipPlane and
	 * removeClipPlane.
	 */
	private static final IPropertySet.Prop<Set<ClipPlane>> PROP_CLIP_PLANES =
		new IPropertySet.Prop<>(5002, Collections.EMPTY_SET);
	public static final IPropertySet.Prop<CameraState> PROP_CAMERA =
		new ChildProp<>(5004, null);
	public static final IPropertySet.Prop<SectionBox> PROP_SECTION_BOX =
		new ChildProp<>(5003, null);
	public static final IPropertySet.Prop<NavTool> PROP_NAV_TOOL =
		new IPropertySet.Prop<>(5005, NavTool.SELECT);

	/**
	 * Creating one registers it in CHILD_PROPS, so child properties must be static constants made
	 * once.
	 */
	public static class ChildProp<T extends IPyroObject> extends IPropertySet.Prop<T> {
		public ChildProp(Object key, T def) {
			super(key, def);
			CHILD_PROPS.add(this);
		}
	}

	/**
	 * Clip planes are left out of this set.
	 */
	public static final Set<IPropertySet.Prop<?>> ALL_PROPS =
		Sets.fromArrayHS(new IPropertySet.Prop<?>[]{PROP_SECTION_BOX, PROP_CAMERA, PROP_NAV_TOOL});
	
	/**
	 * The set of possible navigation tools in the 3D view.
	 */
	public enum NavTool {
		SELECT,
		PAN,
		ZOOM, ZOOM_BOX,
		ORBIT,
		ROAM
	};

	public View(String name) {
		super(name);
	}
	
	@Override
	@SneakyThrows
	public View clone() {
		// The clip plane set is deep-copied here, so a cloned view gets its own set
		// instance.
		View cloned = (View) super.clone();
		Set<ClipPlane> planes = get(PROP_CLIP_PLANES);
		if (!planes.isEmpty()) {
			Set<ClipPlane> planesClone = new LinkedIdentityHashSet<>();
			for (ClipPlane plane : planes) {
				planesClone.add((ClipPlane) plane.clone());
			}
			cloned.removeFromProps(PROP_CLIP_PLANES);
			cloned.setToProps(PROP_CLIP_PLANES, planesClone);
		}
		// the child objects are copied by reference by super.clone();
		// replace them with clones of their own
		for (ChildProp<? extends IPyroObject> prop : CHILD_PROPS) {
			IPyroObject o = get(prop);
			if (o != null) {
				IPyroObject oClone = (IPyroObject) o.clone();
				// Removed first so the parent's set does not treat the old child as replaced and
				// detach it from the original view.
				cloned.removeFromProps(prop);
				cloned.setToProps((ChildProp) prop, oClone);
			}
		}
		return cloned;
	}
	
	private <T> void removeFromProps(IPropertySet.Prop<T> prop) {
		super.remove(prop);
	}

	private <T> void setToProps(IPropertySet.Prop<T> prop, T value) {
		super.set(prop, value);
	}
	
	@Override
	public boolean equals(Object o) {
		return o==this || o instanceof View && super.equals(o);
	}

	@Override
	public <T> T set(IPropertySet.Prop<T> prop, T value) {
		// Updates are paused so the property change and child events go out as one batch.
		pauseUpdates();
		T ret = super.set(prop, value);
		// Children are reattached only when the instance really changes.
		if (prop instanceof ChildProp && ret!=value) {
			if (ret!=null)
				removeChild((IPyroObject)ret);
			if (value!=null) {
				addChild((IPyroObject)value);
			}
		}
		resumeUpdates();
		return ret;
	}

	@Override
	public <T> T remove(IPropertySet.Prop<T> prop) {
		pauseUpdates();
		T ret = super.remove(prop);
		if (prop instanceof ChildProp && ret!=null) {
			removeChild((IPyroObject)ret);
		}
		resumeUpdates();
		return ret;
	}

	protected void addChild(IPyroObject val) {
		val.setDomain((PyroMod)getDomain(), this);
		changedEvt(PyroMod.EVT_CHILDREN_ADDED);
	}
	protected void removeChild(IPyroObject val) {
		val.setDomain(null, this);
		changedEvt(PyroMod.EVT_CHILDREN_REMOVED);
	}
	
	// === clip planes ===
	
	public boolean isDefinedClipPlanes() {
		return isDefined(PROP_CLIP_PLANES);
	}

	/**
	 * Add a clip plane to this view. If the clip plane is already defined in this
	 * view, it is ignored.
	 * 
	 * @param plane the new clip plane
	 */
	public void addClipPlane(ClipPlane plane) {
		Set<ClipPlane> planes = get(PROP_CLIP_PLANES);
		if (planes.contains(plane))
			return;
		// The default is a shared immutable empty set, so the first plane gets a fresh set; later
		// ones modify it in place without a property event.
		if (planes.isEmpty()) {
			planes = new LinkedIdentityHashSet<>();
			planes.add(plane);
			set(PROP_CLIP_PLANES, planes);
		}
		else {
			planes.add(plane);
		}
		addChild(plane);
	}

	/**
	 * Remove a clip plane from this view.
	 * 
	 * @param plane the clip plane to remove
	 */
	public void removeClipPlane(ClipPlane plane) {
		Set<ClipPlane> planes = get(PROP_CLIP_PLANES);
		if (planes.remove(plane)) {
			// An emptied set is removed, which returns the property to its shared empty default.
			if (planes.isEmpty()) {
				remove(PROP_CLIP_PLANES);
			}
			removeChild(plane);
		}
	}

	/**
	 * Get the clip planes for this view.
	 *  
	 * @return Planes that clip the objects in the view
	 */
	public Set<ClipPlane> getClipPlanes() {
		return get(PROP_CLIP_PLANES);
	}
	
	@Override 
	public Collection<? extends IPyroObject> getMembers() {
		Set<ClipPlane> planes = getClipPlanes();
		List<IPyroObject> childList = new ArrayList<>(planes.size());
		childList.addAll(planes);
		for (ChildProp<? extends IPyroObject> prop : CHILD_PROPS) {
			IPyroObject value = get(prop);
			if (value != null) {
				childList.add(value);
			}
		}
		return childList;
	}
	
	// --- involves deserialization ---
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}

	// --- utilities ---
	
	public Optional<ViewMode> getViewMode() {
		CameraState camState = get(PROP_CAMERA);
		if (camState == null)
			return Optional.empty();
		return Optional.of(camState.getViewMode());
	}
	
	/**
	 * Detect if the camera has changed due to the state of {@link ViewMgr#getActiveView()}
	 * (for example switching from one view to another) or due to changes in the current
	 * active {@link View}.
	 * 
	 * @param mod the PyroMod model
	 * @param evt the change event being processed
	 * @return true if camera has changed, false otherwise
	 */
	public static boolean isCamChanged(PyroMod mod, Events evt) {
		// Whole-model changes or a switch of active view always count as camera changes.
		if (evt.getEvents(PyroMod.class).hasChangedObjs(PyroMod.EVT_MODEL_CHANGED) ||
			evt.getEvents(ViewMgr.class).hasChangedObjs(ViewMgr.EVT_ACTIVE_VIEW)) {
			return true;
		}
		View activeView = mod.getViews().getActiveView();
		if (evt.getEvents(View.class).getChangedObjs(View.PROP_CAMERA).contains(activeView))
			return true;
		IEventRecord<CameraState> evtRecord = evt.getEvents(CameraState.class);
		// only consider the active view
		evtRecord = evtRecord.filter((CameraState camState) -> {
			return camState.getParent()==activeView; 
		});
		if (evtRecord.hasChangedObjs(EventChannel.EVT_GENERAL, PyroMod.EVT_PARENT_CHANGED)) {
			// property value is either added or removed from parent
			return true;
		}
		if (evtRecord.hasAddedObjs()) {
			return true;
		}
		return false;
	}
}
