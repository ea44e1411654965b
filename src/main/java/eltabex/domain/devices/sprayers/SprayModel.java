/*
 * Describes one named sprinkler or nozzle spray model: the particle it sprays, the spray offset, a
 * flow-rate definition, one or more jets, the drops per second, custom FDS properties and free FYI
 * text. Each setter stores its value and then calls changedEvt. The dependency methods record the
 * particle as a strong link, filter candidate replacements down to non-tracer particles, and swap
 * the particle through an undoable task. The nested Jet and FlowRate classes are immutable holders
 * with public final fields and value-based equals and hashCode, which propEquals uses to compare
 * whole models.
 */
package eltabex.domain.devices.sprayers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.IDeviceModel;
import eltabex.domain.particle.Particle;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class SprayModel extends NamedPyroObject implements IDirectDependent, IDeviceModel {

    static final long serialVersionUID = 1;

    private Particle d_particle;
    private String d_fyi;
    private UnitDouble d_sprayOffset;

    private FlowRate d_flowRate;
    private List<Jet> d_jets;
    private int d_dropsPerSecond;
    /**
     * Starts as CustomFDSProps.EMPTY rather than null so propEquals and propHash can call equals
     * and hashCode on it; readObject restores this after deserialization.
     */
    private CustomFDSProps d_customProps = CustomFDSProps.EMPTY;


    public SprayModel(String name, Particle particle){

        // Defaults: a 0.05 m offset, an ExplicitFlowRate with its own defaults, 5000 drops per
        // second and a single default Jet.
        this(name, particle,
                /*sprayOffset*/ new UnitDouble(0.05,SI.METER),
                /*flowRate*/    new ExplicitFlowRate(),
                /*dropsPerS*/   5000,
                /*Jet*/         new Jet());
    }

    public SprayModel(String name, Particle particle,
                      UnitDouble sprayOffset,
                      FlowRate flowRate, int dropsPerSecond, Jet... jets){
        // Arrays.asList gives a fixed-size list backed by the varargs array, so jets cannot later
        // be added to or removed from that list in place.
        this(name, particle, sprayOffset, flowRate, dropsPerSecond, Arrays.asList(jets));
    }


    public SprayModel(String name, Particle particle,
                       UnitDouble sprayOffset,
                       FlowRate flowRate, int dropsPerSecond, List<Jet> jets){

        super(name);
        d_sprayOffset   = sprayOffset;
        d_particle      = particle;
        d_flowRate      = flowRate;
        d_dropsPerSecond= dropsPerSecond;
        // The non-empty rule is checked only when assertions are enabled; the list is stored as
        // given, without a copy.
        assert !jets.isEmpty();
        d_jets = jets;
    }

    //handle custom fds props nullness
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // A stream that lacks this field leaves it null after defaultReadObject. Replacing null
        // with EMPTY keeps the non-null invariant that propEquals and propHash depend on.
        if(d_customProps == null) d_customProps = CustomFDSProps.EMPTY;
    }


    /**
     * The key is not consulted: one props object serves every key, and setCustomFDSProps
     * overwrites it whatever key is passed.
     */
    public CustomFDSProps getCustomFDSProps(String key) {
        return d_customProps;
    }

    public void setCustomFDSProps(String key, CustomFDSProps props) {
        d_customProps = props;
        changedEvt();
    }

    public String getFYI() {
        // A null FYI reads back as an empty string, so callers never receive null here.
        return d_fyi==null ? "" : d_fyi;
    }

    public void setFYI(String fyi){
        d_fyi = fyi;
        changedEvt();
    }

    public int getDropsPerSecond() {
        return d_dropsPerSecond;
    }

    public void setDropsPerSecond(int dps){
        d_dropsPerSecond = dps;
        changedEvt();
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when the NamedPyroObject part matches and propEquals also matches.
        if(o == this)
            return true;
        else return super.equals(o) && propEquals(o);
    }

    /**
     * Compares offset, flow rate, jets, particle and custom props. Drops per second and FYI text
     * are not part of this comparison.
     */
    public boolean propEquals(Object o){
        if(o == this) return true;
        else if(!(o instanceof SprayModel)) return false;

        SprayModel sm = (SprayModel) o;
        return this.d_sprayOffset.equals(sm.d_sprayOffset) &&
               this.d_flowRate.equals(sm.d_flowRate) &&
               this.d_jets.equals(sm.d_jets) &&
               this.d_particle.equals(sm.d_particle) &&
               this.d_customProps.equals(sm.d_customProps);
    }

    public int propHash(){
        // Summing the same five fields that propEquals compares means property-equal models give
        // the same propHash.
        int hash = d_sprayOffset.hashCode();
        hash += d_flowRate.hashCode();
        hash += d_jets.hashCode();
        hash += d_particle.hashCode();
        hash += d_customProps.hashCode();
        return hash;
    }


    public static boolean isParticleValid(Particle particle){
        // Null and tracer particles are rejected; any other particle type is accepted.
        return particle != null &&
               !particle.isType(Particle.Type.TRACER);
    }

    public static Predicate<Particle> getParticleFilter(){
        return new Predicate<Particle>(){

            @Override
            public boolean test(Particle p) {
                // Applies the same tracer exclusion as isParticleValid, but without the null
                // check, so it must only be given non-null particles.
                return !p.isType(Particle.Type.TRACER);
            }
        };
    }

    public UnitDouble getSprayOffset(){
        return d_sprayOffset;
    }

    public void setSprayOffset(UnitDouble offset){
        d_sprayOffset = offset;
        changedEvt();
    }

    public Particle getParticle(){
        return d_particle;
    }

    public void setParticle(Particle particle){
        // The particle must be non-null and not a tracer; this is checked only when assertions are
        // enabled.
        assert isParticleValid(particle);
        d_particle = particle;
        changedEvt();
    }

    public void setFlowRate(FlowRate flowRate){
        d_flowRate = flowRate;
        changedEvt();
    }

    public FlowRate getFlowRate(){
        return d_flowRate;
    }

    public List<Jet> getJets(){
        // Callers get a read-only view of the stored list; setJets replaces the list reference
        // itself.
        return Collections.unmodifiableList(d_jets);
    }

    public void setJets(List<Jet> jets){
        d_jets = jets;
        changedEvt();
    }

    @Override
    public void takeDepSnapshot(DepList list) {
        // The particle is the only object this model records as a dependency, and the link is
        // strong.
        list.add(DLink.STRONG, d_particle);
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T object, Set<T> set) {
        // The cast in the loop below assumes this call leaves only nulls and Particle instances in
        // the set.
        Util.keepIfNullOr(set, Particle.class);
        //drop particles that cannot be used by a spray model
        Iterator<T> it = set.iterator();
        while(it.hasNext()){
            Particle particle = (Particle) it.next();
            // Null entries are kept; only non-null particles that fail isParticleValid, such as
            // tracers, are removed.
            if(particle != null && !isParticleValid(particle)) it.remove();
        }
    }

    @Override
    public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
        // Returns null when the object being replaced is not this model's current particle,
        // compared by identity, so there is nothing to replace.
        if(old != getParticle()) return null;
        assert replacement != null;
        // run installs the replacement and undo restores the old particle, both through
        // setParticle, so each step fires a change event and rechecks the tracer rule under
        // assertions.
        return new AUndoableTask(){

            @Override
            public void undo() {
                setParticle((Particle) old);
            }

            @Override
            public void run() {
                setParticle((Particle) replacement);
            }
        };
    }

    @Override
    public Task taskUpdateDep(IPyroObject object, Collection<Object> collection) {
        // Nothing here needs updating when a dependency changes, so a no-op task is returned.
        return EmptyTask.INSTANCE;
    }

    public static class Jet implements Serializable{
        static final long serialVersionUID = 1;

        public final UnitDouble d_velocity;
        public final UnitDouble d_orificeDiam;
        public final double                  d_flowFrac;
        public final UnitDouble d_long1;
        public final UnitDouble d_long2;
        public final UnitDouble d_lat1;
        public final UnitDouble d_lat2;

        /**
         * Defaults: flow fraction 1, no orifice diameter and lateral angles of 60 and 75 degrees.
         * The longitudinal angles are null, so isConicalSpray returns true.
         */
        public Jet(){
            this(SIUS.newud(5,8),
                    null,
                    1,//flowFrac
                    new UnitDouble(60,NonSI.DEGREE_ANGLE),//lat1
                    new UnitDouble(75,NonSI.DEGREE_ANGLE)//lat2
            );
        }

        public Jet(UnitDouble velocity, UnitDouble orificeDiam, double flowFrac, UnitDouble lat1, UnitDouble lat2){
            // Leaves both longitudinal angles null, which makes the jet conical.
            this(velocity, orificeDiam, flowFrac, null, null, lat1, lat2);
        }

        public Jet(UnitDouble velocity, UnitDouble orificeDiam, double flowFrac, UnitDouble long1, UnitDouble long2, UnitDouble lat1, UnitDouble lat2){
            d_velocity    = velocity;
            d_orificeDiam = orificeDiam;
            d_flowFrac    = flowFrac;
            d_long1       = long1;
            d_long2       = long2;
            d_lat1        = lat1;
            d_lat2        = lat2;
        }

        @Override
        public boolean equals(Object o) {
            // The flow fraction is compared exactly with ==. Fields the constructors may leave
            // null are compared through theUtil.equal.
            if(!(o instanceof Jet)) return false;
            Jet j = (Jet) o;
            return this.d_flowFrac == j.d_flowFrac &&
                   theUtil.equal(   this.d_velocity,    j.d_velocity) &&
                   theUtil.equal(   this.d_orificeDiam, j.d_orificeDiam) &&
                   theUtil.equal(   this.d_long1,j.d_long1) &&
                   theUtil.equal(   this.d_long2,j.d_long2) &&
                   theUtil.equal(   this.d_lat1, j.d_lat1) &&
                   theUtil.equal(   this.d_lat2, j.d_lat2);
        }

        @Override
        public int hashCode() {
            // Sums the hashes of the same seven fields that equals compares, so equal jets hash
            // alike.
            int hash = theUtil.hashCode(d_flowFrac);
            hash += theUtil.hashCode(d_velocity);
            hash += theUtil.hashCode(d_orificeDiam);
            hash += theUtil.hashCode(d_long1);
            hash += theUtil.hashCode(d_long2);
            hash += theUtil.hashCode(d_lat1);
            hash += theUtil.hashCode(d_lat2);
            return hash;
        }

        public boolean isConicalSpray(){
            // Conical means both longitudinal angles are absent; if either one is set, the jet is
            // not conical.
            return d_long1==null && d_long2==null;
        }

    }//Jet

    public static abstract class FlowRate implements Serializable{
        static final long serialVersionUID = 1;

        /**
         * The time function applied to the flow. Every subclass passes it to this constructor, and
         * equals and hashCode dereference it.
         */
        public final TimeFunction d_ramp;

        public FlowRate(TimeFunction ramp) {
            d_ramp = ramp;
        }

        @Override
        public boolean equals(Object o) {
            // Compares only the time function. Each subclass first checks its own type and then
            // adds its own fields.
            return o instanceof FlowRate && this.d_ramp.equals(((FlowRate)o).d_ramp);
        }

        @Override
        public int hashCode() {
            return d_ramp.hashCode();
        }
    }//FlowRate

    public static class ExplicitFlowRate extends FlowRate{
        static final long serialVersionUID = 1;

        public final UnitDouble d_rate;

        public ExplicitFlowRate(){
            // The default rate is SIUS.newud(1, 30), paired with a TanH time function built from 0
            // seconds.
            this(new TimeBasedValue<UnitDouble>(SIUS.newud(1, 30),new TimeFunction.TanH(new UnitDouble(0, SI.SECOND))));
        }

        public ExplicitFlowRate(TimeBasedValue<UnitDouble> timeBasedValue){
            // Splits a time-based value into its value, used as the rate, and its function, used
            // as the ramp.
            this(timeBasedValue.val,timeBasedValue.func);
        }
        public ExplicitFlowRate(UnitDouble rate, TimeFunction ramp){
            super(ramp);
            d_rate=rate;
        }

        @Override
        public boolean equals(Object o) {
            if(!(o instanceof ExplicitFlowRate)) return false;
            else {
                ExplicitFlowRate efr = (ExplicitFlowRate) o;
                return super.equals(o) && this.d_rate.equals(efr.d_rate);
            }
        }

        @Override
        public int hashCode() {
            return super.hashCode() + d_rate.hashCode();
        }

    }//ExplicitFlowRate

    public static class PressurizedFlowRate extends FlowRate{
        static final long serialVersionUID = 1;

        public final UnitDouble d_opPressure;
        public final UnitDouble d_kFactor;

        public PressurizedFlowRate(){
            // Operating pressure and K-factor come from SIUS.newud, with a TanH time function
            // built from 0 seconds.
            this(SIUS.newud(1,12),
                 SIUS.newud(1,58),
                 new TimeFunction.TanH(new UnitDouble(0, SI.SECOND)));
        }

        public PressurizedFlowRate(UnitDouble opPressure, UnitDouble kFactor, TimeFunction ramp){
            super(ramp);
            d_opPressure = opPressure;
            d_kFactor = kFactor;

        }

        @Override
        public boolean equals(Object o) {
            if(!(o instanceof PressurizedFlowRate)) return false;
            else {
                PressurizedFlowRate pfr = (PressurizedFlowRate) o;
                return super.equals(o) &&
                        this.d_opPressure.equals(pfr.d_opPressure)&&
                        this.d_kFactor.equals(pfr.d_kFactor);
            }
        }

        @Override
        public int hashCode() {
            return super.hashCode() + d_opPressure.hashCode() + d_kFactor.hashCode();
        }

    }//PressurizedFlowRate
    public static class VaryingFlowRate extends FlowRate{
        static final long serialVersionUID = 1;
        /**
         * A single shared ramp-input instance; readResolve in ActiveSprkRamp maps every
         * deserialized copy back to it.
         */
        public static final ActiveSprkRamp DEF_RAMP_INPUT = new ActiveSprkRamp();

        public final Ramp d_pressureRamp;
        public final UnitDouble d_opPressure;
        public final UnitDouble d_kFactor;
        public final UnitDouble d_rate;

        public VaryingFlowRate(Ramp pressureRamp, UnitDouble opPressure, UnitDouble kFactor, UnitDouble rate, TimeFunction ramp ){
            super(ramp);
            d_opPressure    = opPressure;
            d_kFactor       = kFactor;
            d_rate          = rate;
            d_pressureRamp  = pressureRamp;

            // Under assertions, construction fails unless at least two of pressure, K-factor and
            // rate are given.
            assert isValid();
        }

        public boolean isValid(){
            // Counts how many of the three quantities are non-null. For example, pressure and
            // K-factor set with rate null gives cnt 2, which is valid; only the rate set gives 1,
            // which is invalid.
            int cnt = 0;
            if(d_opPressure != null) cnt++;
            if(d_kFactor    != null) cnt++;
            if(d_rate       != null) cnt++;

            return cnt>=2;
        }

        @Override
        public boolean equals(Object o) {
            if(!(o instanceof VaryingFlowRate)) return false;
            else {
                VaryingFlowRate vfr = (VaryingFlowRate) o;
                // The three quantities and the pressure ramp may be null, so all of them are
                // compared through theUtil.equal.
                return super.equals(o) &&
                        theUtil.equal(this.d_opPressure,vfr.d_opPressure)&&
                        theUtil.equal(this.d_kFactor,vfr.d_kFactor) &&
                        theUtil.equal(this.d_rate,vfr.d_rate) &&
                        theUtil.equal(this.d_pressureRamp,vfr.d_pressureRamp);
            }
        }

        @Override
        public int hashCode() {
            int hash = super.hashCode() + theUtil.hashCode(d_opPressure) + theUtil.hashCode(d_kFactor) +
                    theUtil.hashCode(d_rate) + d_ramp.hashCode();
            return hash;
        }

        private static class ActiveSprkRamp implements IRampInput {
            static final long serialVersionUID = 1;
            public String getName() {
                // The display name goes through Intl.intl, so it follows the active localization.
                return Intl.intl("Num Active Sprinklers/Nozzles");
            }

            public int getUnitType() {
                return 28;
            }

            private Object readResolve() throws ObjectStreamException {
                // A deserialized instance is replaced by DEF_RAMP_INPUT, so code comparing against
                // the shared instance still matches after loading.
                return DEF_RAMP_INPUT;
            }

            public String getTVar() {
                return "T";
            }
        }//ActiveSprkRamp
    }//VaryingFlowRate
}
