/*
 * Models a sprinkler head whose activation rule is a LinkModel: either a TraditionalModel holding
 * a SprinklerLinkModel, or a QuantityModel pairing a quantity with a setpoint. It adds a link
 * alarm pin and a link quantity pin to the inherited output pins, and keeps a separate freeze
 * input pin. setLinkModel and its undoable taskSetLinkModel swap the model, and they re-unit
 * dependent double input pins only when the output quantity changes. The dependency methods report
 * the link model's references and the dry pipe, and build replacement tasks; the inner
 * QuantReplacer handles quantity references and carries the setpoint over to the new unit.
 */
package eltabex.domain.devices.sprayers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.signals.AOutPin;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * A sprinkler head that can be activated by an external signal or by
 * a user-specified model.
 *
 */
public class Sprinkler extends ASprayer implements IDirectDependent, IFreezable {

	static final long serialVersionUID = 1L;

	/**
	 * Model that determines when the sprinkler's link activates.
	 *
	 */
	public abstract static class LinkModel implements Serializable {

		static final long serialVersionUID = 1L;

		public final boolean d_initState;
		public final boolean d_latch;

		public LinkModel(boolean initState, boolean latch) {
			d_initState = initState;
			d_latch = latch;
		}

		@Override
		public boolean equals(Object obj) {
			if(obj == this)
				return true;
			if(!(obj instanceof LinkModel))
				return false;
			
			LinkModel other = (LinkModel)obj;
			return d_initState == other.d_initState && 
					d_latch == other.d_latch;
		}

		@Override
		public int hashCode() {
			// Depends only on the two flags that equals compares, so models that are equal hash
			// alike.
			return 0x9283fa + theUtil.hashCode(d_initState) + 
					theUtil.hashCode(d_latch);
		}
		
		/**
		 * LinkQuantOutPin takes its unit type from this quantity, and setLinkModel compares the
		 * old and new results to decide whether dependent input pins need a new unit.
		 */
		public abstract IQuantity getOutputQuantity();
	}

	/**
	 * Sets off sprinkler based on FDS's linking with a user specified link model.
	 *
	 */
	public static class TraditionalModel extends LinkModel {

		static final long serialVersionUID = 1L;

		public final SprinklerLinkModel d_link;

		public TraditionalModel(SprinklerLinkModel link) {
			// Defaults to initState false and latch true.
			this(link, false, true);
		}

		public TraditionalModel(SprinklerLinkModel link, boolean initState, 
				boolean latch) {
			super(initState, latch);
			d_link = link;
		}

		@Override
		public boolean equals(Object obj) {
			// Compares the link and the inherited initState and latch, matching hashCode.
			return obj == this || obj instanceof TraditionalModel && 
					d_link.equals(((TraditionalModel)obj).d_link) && super.equals(obj);
		}

		@Override
		public int hashCode() {
			return d_link.hashCode()+ 0x338472df + super.hashCode();
		}
		
		@Override
		public IQuantity getOutputQuantity() {
			// Every TraditionalModel reports temperature, whatever its link.
			return Quantity.TEMPERATURE.create();
		}

	}

	/**
	 * Sets off sprinkler based on user specified setpoint and quantity.
	 *
	 */
	public static class QuantityModel extends LinkModel {

		static final long serialVersionUID = 1L;

		public final IQuantity d_quantity;
		public final UnitDouble d_setPoint;

		public QuantityModel(IQuantity quant, UnitDouble setPoint) {
			// Same defaults as TraditionalModel: initState false, latch true.
			this(quant, setPoint, false, true);
		}

		public QuantityModel(IQuantity quant, UnitDouble setPoint, boolean initState, boolean latch) {
			super(initState, latch);
			d_quantity = quant;
			d_setPoint = setPoint;
		}

		@Override
		public boolean equals(Object obj) {
			if(obj == this)
				return true;
			if(!(obj instanceof QuantityModel))
				return false;
			
			QuantityModel other = (QuantityModel)obj;
			// Like TraditionalModel, this also compares initState and latch through super.equals,
			// matching hashCode.
			return d_quantity.equals(other.d_quantity) &&
					d_setPoint.equals(other.d_setPoint) && super.equals(obj);
		}

		@Override
		public int hashCode() {
			return 0x62347fa3 + super.hashCode() + d_quantity.hashCode() +
					d_setPoint.hashCode();
		}
		
		public static int getOutputType() {
			return 1;
		}

		public static QuantityType getQuantityType() {
			return QuantityType.GAS;
		}

		/**
		 * Accepts what QuantityUtil.TypeFilter passes for output type getOutputType() and gas
		 * quantities, plus TIME; TIME is tested first, so it is accepted even when the type filter
		 * would reject it.
		 */
		public static Predicate<Quantity> getQuantityFilter() {
			return new QuantityUtil.TypeFilter(getOutputType(), getQuantityType()) {
				public boolean test(Quantity q) {
					return q == Quantity.TIME || super.test(q);
				}
			};
		}

		@Override
		public IQuantity getOutputQuantity() {
			return d_quantity;
		}
	}

	/**
	 * Output pin carrying the value of the link model's output quantity.
	 */
	public static class LinkQuantOutPin extends AOutPin implements IDoubleOutPin {
		static final long serialVersionUID = 1L;

		public LinkQuantOutPin(Sprinkler owner) {
			super(owner, Intl.intl("LINK"));
		}

		@Override
		public boolean equals(Object obj) {
			return super.equals(obj) && obj instanceof LinkQuantOutPin;
		}

		@Override
		public void setSource(ISignalSource src) {
			// getSprinkler casts the attached source, so any other source type fails there; the
			// assert only runs with assertions enabled.
			assert(src instanceof Sprinkler);
			super.setSource(src);
		}

		public Sprinkler getSprinkler() {
			return (Sprinkler)getAttachedSource();
		}

		@Override
		public int getUnitType() {
			// Resolved on every call through the owner's current link model, so the unit type
			// follows setLinkModel with no cached value to refresh.
			return getSprinkler().getLinkModel().getOutputQuantity().get().unitType;
		}
	}

	// Changing the link model also changes the quantity output by
	// getLinkQuantityPin().
	private LinkModel d_linkModel;		
	/**
	 * Starts null until setDryPipe; equals compares it null-safely and takeDepSnapshot records it
	 * as a weak dependency.
	 */
	private DryPipe d_dryPipe;
	private LogicOutPin d_linkAlarmPin;
	private IDoubleOutPin d_linkQuantityPin;
	private OneLogicInPin d_freezePin;

	public Sprinkler(String name, SprayModel sprayModel, LinkModel linkModel, 
			FreePointLoc loc) {
		super(name, sprayModel, loc);
		d_linkModel = linkModel;
		// Built apart from initPins so readObject can restore the freeze pin and the output pins
		// independently.
		d_freezePin = new OneLogicInPin(this);
		initPins();
	}

	private void initPins() {
		d_linkAlarmPin = new LogicOutPin(this, Intl.intl("LINK"));
		d_linkQuantityPin = new LinkQuantOutPin(this);
	}

	@Override
	public Sprinkler clone() {
		// The pins are re-cloned with the copy as owner so the copy's pins point to the copy, not
		// the original; d_linkModel and d_dryPipe are not reassigned here.
		Sprinkler ret = (Sprinkler)super.clone();
		ret.d_linkAlarmPin = (LogicOutPin)d_linkAlarmPin.clone(ret);
		ret.d_linkQuantityPin = (IDoubleOutPin)d_linkQuantityPin.clone(ret);
		ret.d_freezePin = (OneLogicInPin)d_freezePin.clone(ret);
		return ret;
	}

	private  void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		// place to update version
		if(d_linkAlarmPin == null) {
			assert(d_linkQuantityPin == null);
			initPins();
		}
		if(d_freezePin == null)
			d_freezePin = new OneLogicInPin(this);
	}

	public List<? extends IOutPin> getOutputPins() {
		// Builds a new list, so callers never modify the superclass list; link alarm then link
		// quantity follow the inherited pins.
		List<IOutPin> ret = new ArrayList<>(super.getOutputPins());
		ret.add(d_linkAlarmPin);
		ret.add(d_linkQuantityPin);
		return ret;
	}

	public LogicOutPin getLinkAlarmPin() {
		return d_linkAlarmPin;
	}

	public IDoubleOutPin getLinkQuantityPin() {
		return d_linkQuantityPin;
	}

	@Override
	public OneLogicInPin getFreezePin() {
		return d_freezePin;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof Sprinkler))
			return false;

		Sprinkler o = (Sprinkler)obj;
		return super.equals(obj) &&	
				d_linkModel.equals(o.d_linkModel) &&
				Objects.equals(d_dryPipe,o.d_dryPipe) &&
				d_freezePin.equals(o.d_freezePin);
	}

	public DryPipe getDryPipe() {
		return d_dryPipe;
	}

	public void setDryPipe(DryPipe avt) {
		d_dryPipe = avt;
		// Fires a change event on every call, even when the same pipe is set again.
		changedEvt();
	}

	public LinkModel getLinkModel() {
		return d_linkModel;
	}

	public void setLinkModel(LinkModel model, Unit unit) {
		// Identity check: passing the current model returns without firing an event.
		if(d_linkModel == model)
			return; // no change

		// Read before the assignment so the old and new output quantities can be compared.
		IQuantity oldQuant = d_linkModel.getOutputQuantity();
		d_linkModel = model;

		// only update pins dependent on quantity if the quantity actually changed
		if(!oldQuant.equals(d_linkModel.getOutputQuantity()) && getDomain() != null) {
			for(Dependency dep : ((PyroMod)getDomain()).getDependencies(this).getDependents(this)) {
				Object source = dep.source;
				if(source instanceof IDoubleInPin) {
					((IDoubleInPin)source).updateInputUnit(unit);
				}
			}
		}
		changedEvt();
	}

	/**
	 * Like {@link #setLinkModel(LinkModel, Unit)}, but undoable.
	 * 
	 * @param model an immutable value
	 */
	public Task taskSetLinkModel(LinkModel model, Unit unit) {
		// Holds the current and the new model, and applies whichever is set through setLinkModel
		// with the unit given here.
		return new AReplaceRefTask<LinkModel>(d_linkModel, model) {
			protected void set(LinkModel ref) {
				setLinkModel(ref, unit);
			}
		};
	}

	@Override
	public void takeDepSnapshot(DepList deps) {
		super.takeDepSnapshot(deps);
		// Any link model that is not a TraditionalModel is cast to QuantityModel, so these two are
		// the only subclasses this method handles.
		if(d_linkModel instanceof TraditionalModel)
			deps.add(DLink.STRONG, ((TraditionalModel)d_linkModel).d_link);
		else {
			QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, 
					((QuantityModel)d_linkModel).d_quantity);
		}

		deps.add(DLink.WEAK, d_dryPipe);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T orig, Set<T> srcs) {
		// Checked in order: link model and dry pipe candidates are kept only if null or of the
		// same class; quantity references go to QuantReplacer; anything else goes to the
		// superclass.
		if(orig instanceof SprinklerLinkModel)
			Util.keepIfNullOr(srcs, SprinklerLinkModel.class);
		else if(orig instanceof DryPipe)
			Util.keepIfNullOr(srcs, DryPipe.class);
		else if(d_linkModel instanceof QuantityModel &&
				QuantityUtil.isQuantityRef(orig, 
						((QuantityModel)d_linkModel).d_quantity))
			new QuantReplacer().removeInvalidReplacements(orig, srcs, 
					((QuantityModel)d_linkModel).d_quantity);
		else
			super.removeInvalidReplacements(orig, srcs);
	}

	@Override
	public Task taskReplaceDep(IPyroObject orig, IPyroObject src) {
		if(orig instanceof SprinklerLinkModel) {
			assert(src != null);
			// The replacement model uses the default flags (initState false, latch true), not
			// those of the current model; its unit is the SI unit of temperature.
			LinkModel newModel = new TraditionalModel((SprinklerLinkModel)src);
			return taskSetLinkModel(newModel, SIUS.unit(newModel.getOutputQuantity().get().unitType));
		}
		if(orig instanceof DryPipe)
			return new AReplaceRefTask<DryPipe>(orig, src) {
				
				@Override
				protected void set(DryPipe ref) {
					setDryPipe(ref);
				}
			};
		// Only reached for quantity references when the current model is a QuantityModel;
		// otherwise the superclass decides.
		if(d_linkModel instanceof QuantityModel &&
				QuantityUtil.isQuantityRef(orig, 
						((QuantityModel)d_linkModel).d_quantity))
			return new QuantReplacer().taskReplaceDep(orig, src, 
					((QuantityModel)d_linkModel).d_quantity);
			
		return super.taskReplaceDep(orig, src);
	}


	/**
	 * Binds to this sprinkler's domain when constructed, which must be a PyroMod.
	 */
	private class QuantReplacer extends QuantityReplacer {

		public QuantReplacer() {
			super((PyroMod)Sprinkler.this.getDomain());
		}

		protected Task taskReplaceQuant(IQuantity quant, IQuantity rep) {
			assert(rep != null);
			QuantityModel oldModel = (QuantityModel)d_linkModel;
			Unit oldUnit = oldModel.d_setPoint.getUnit();
			Unit newUnit = SIUS.unit(rep.get().unitType);
			UnitDouble setPoint;
			// Example: a setpoint of 74 keeps its unit when the new quantity's SI unit is
			// compatible; otherwise the bare number 74 is kept and reinterpreted in the new unit.
			if(eltabex.domain.signals.Util.areCompatible(oldUnit, newUnit))
				setPoint = oldModel.d_setPoint;
			else
				setPoint = new UnitDouble(oldModel.d_setPoint.getValueNoUnit(), newUnit);
			// The new model takes the default flags rather than copying those of oldModel.
			QuantityModel newModel = new QuantityModel(rep, setPoint);
			return taskSetLinkModel(newModel, newUnit);
		}

	}

}
