/*
 * Holds the settings for one simulation run and groups them into eight nested parts: time,
 * calculation, environment, radiation, file output, particles, misc and OpenMP, plus a global Pers
 * and a map of custom properties keyed by record name. Each setter stores its value and calls
 * changedEvt, except the ones marked as sending no change event and the OpenMP resume flag and
 * evac-map setters noted below. addToDomain and removeFromDomain pass the domain on to every part.
 * clone copies each part. The readObject hooks patch fields when the stream version is below fixed
 * thresholds. FileOutput and Misc hold references to other model objects (a smoke quantity and two
 * surfaces) and build undoable tasks that swap those references.
 */
package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.evac.Pers;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.geom.Geometry;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Parameters used in the actual simulation.
 */
public class SimParams extends APyroObject implements ICustomFDSPropsContainer
{
    static final long serialVersionUID = 1L;
    
    /**
     * The job title is a plain string that defaults to empty. It is not compared by equals or
     * isEquiv, so two SimParams that differ only in title compare equal.
     */
    private String d_jobTitle = "";
    
    /**
     * These six parts are built by field initializers, so their own constructors supply the
     * defaults. The misc, OpenMP and Pers parts are built in the SimParams constructor instead.
     */
    private Time d_time = new Time();
    private Calculations d_calcs = new Calculations();
    private Environment d_env = new Environment();
    private RadiationTransport d_radi = new RadiationTransport();
    private FileOutput d_fileOutput = new FileOutput();
    private Particles d_particles = new Particles();
    /**
     * Built in the constructor because Misc needs the SurfaceManager to look up its default
     * surfaces.
     */
    private Misc d_misc;
    private OpenMp d_openMp;
    
    /**
     * A Pers named "globals", created only by initPers. It is replaced wholesale by clearPers and
     * by readObject for streams below version 31.
     */
    @SkipDep private Pers d_persGlobals;
    
    /**
     * Maps a record name to its custom properties. createCustomPropsMap fills it with five fixed
     * keys, each holding CustomFDSProps.EMPTY. Keys are only ever added, never removed, so the set
     * of types stays fixed.
     */
    private Map<String, CustomFDSProps> d_customProps;
    
    
    /**
     * The SurfaceManager is used only to seed the misc part's default surfaces. It is not kept
     * afterwards.
     */
    public SimParams(SurfaceManager surfMan)
    {
        d_misc = new Misc(surfMan);
        d_persGlobals = initPers();
        d_openMp = new OpenMp();
        d_customProps = createCustomPropsMap();
    }
    
    /**
     * Returns a new map on each call, so instances never share one. The insertion order TIME,
     * DUMP, RADI, MISC, PRES is the order that getCustomFDSTypes reports.
     */
    private static Map<String, CustomFDSProps> createCustomPropsMap()
    {
        Map<String, CustomFDSProps> result = new LinkedHashMap<>();  // use LinkedHashMap to maintain insertion order
        result.put("TIME", CustomFDSProps.EMPTY);
        result.put("DUMP", CustomFDSProps.EMPTY);
        result.put("RADI", CustomFDSProps.EMPTY);
        result.put("MISC", CustomFDSProps.EMPTY);
        result.put("PRES", CustomFDSProps.EMPTY);
        return result;
    }
    
    /**
     * Appends the keys to the caller's collection in map order and does not clear it first.
     * Duplicates appear if the collection already holds some of them and allows repeats.
     */
    @Override
    public void getCustomFDSTypes(Collection<String> types)
    { types.addAll(d_customProps.keySet()); }
    
    /**
     * Returns null for a name that is not one of the map's keys, as Map.get does.
     */
    @Override
    public CustomFDSProps getCustomFDSProps(String type)
    { return d_customProps.get(type); }
    
    /**
     * The assert fires only when assertions are enabled. Without them, an unknown type is added as
     * a new key and is then also reported by getCustomFDSTypes.
     */
    @Override
    public void setCustomFDSProps(String type, CustomFDSProps props)
    {
        assert d_customProps.containsKey(type);
        d_customProps.put(type, props);
        changedEvt();
    }
    
    //--- Domain stuff ----
    @Override protected void removeFromDomain(PyroMod old)
    {
        // Calls the superclass first and then detaches each of the nine parts by giving them a
        // null domain and a null parent, in the same order addToDomain attaches them.
        super.removeFromDomain(old);
        
        d_time.setDomain(null, null);
        d_calcs.setDomain(null, null);
        d_env.setDomain(null, null);
        d_radi.setDomain(null, null);
        d_fileOutput.setDomain(null, null);
        d_particles.setDomain(null, null);
        d_misc.setDomain(null, null);
        d_persGlobals.setDomain(null, null);
        d_openMp.setDomain(null, null);
    }
    
    @Override protected void addToDomain(PyroMod newDomain, IPyroObject parentObject)
    {
        // The superclass runs first so that this object is in the new domain before its parts name
        // it as their parent.
        super.addToDomain(newDomain, parentObject);
        
        d_time.setDomain(newDomain, this);
        d_calcs.setDomain(newDomain, this);
        d_env.setDomain(newDomain, this);
        d_radi.setDomain(newDomain, this);
        d_fileOutput.setDomain(newDomain, this);
        d_particles.setDomain(newDomain, this);
        d_misc.setDomain(newDomain, this);
        d_persGlobals.setDomain(newDomain, this);
        d_openMp.setDomain(newDomain, this);
    }
    
    //---- equals and clone ----
    @Override
    public boolean equals(Object obj)
    {
        // Compares the eight parts, the global Pers and the custom-properties map with each part's
        // own equals. The job title is not compared.
        if (!(obj instanceof SimParams))
            return false;
        
        SimParams rhs = (SimParams)obj;
        
        return rhs.d_time.equals(d_time) && rhs.d_calcs.equals(d_calcs) && rhs.d_env.equals(d_env) &&
                rhs.d_radi.equals(d_radi) && rhs.d_fileOutput.equals(d_fileOutput) && rhs.d_particles.equals(d_particles) &&
                rhs.d_misc.equals(d_misc) && rhs.d_openMp.equals(d_openMp) && rhs.d_persGlobals.equals(d_persGlobals) &&
                rhs.d_customProps.equals(d_customProps);
    }
    
    /**
     * Uses the same field-by-field comparison as equals rather than the identity test that most
     * nested parts use for their own isEquiv.
     */
    @Override
    public boolean isEquiv(Object obj)
    {
        if (!(obj instanceof SimParams))
            return false;
        
        SimParams rhs = (SimParams)obj;
        
        return rhs.d_time.equals(d_time) && rhs.d_calcs.equals(d_calcs) && rhs.d_env.equals(d_env) &&
                rhs.d_radi.equals(d_radi) && rhs.d_fileOutput.equals(d_fileOutput) && rhs.d_particles.equals(d_particles) &&
                rhs.d_misc.equals(d_misc) && rhs.d_openMp.equals(d_openMp) && rhs.d_persGlobals.equals(d_persGlobals) &&
                rhs.d_customProps.equals(d_customProps);
    }
    
    @Override
    public Object clone()
    {
        // The superclass clone gives a copy that still points at this object's parts. Each part is
        // then replaced with its own clone so that edits to the copy cannot reach the original.
        SimParams result = (SimParams)super.clone();
        
        result.d_time = (Time)d_time.clone();
        result.d_calcs = (Calculations)d_calcs.clone();
        result.d_env = (Environment)d_env.clone();
        result.d_radi = (RadiationTransport)d_radi.clone();
        result.d_fileOutput = (FileOutput)d_fileOutput.clone();
        result.d_particles = (Particles)d_particles.clone();
        result.d_misc = (Misc)d_misc.clone();
        result.d_openMp = (OpenMp)d_openMp.clone();
        
        result.d_persGlobals = (Pers)d_persGlobals.clone();
        
        // A new LinkedHashMap keeps the key order of the source map. The values are shared because
        // CustomFDSProps is immutable.
        result.d_customProps = new LinkedHashMap<String, CustomFDSProps>();
        result.d_customProps.putAll(d_customProps);  // CustomFDSProps is immutable
        
        return result;
    }

    /**
     * Each call builds a new Pers, so clearPers never reuses the previous instance.
     */
    private static Pers initPers()
    { return new Pers("globals"); }
    
    /**
     * Resets the global personnel settings to a fresh instance.
     */
    public void clearPers()
    { d_persGlobals = initPers(); }
    
    //---- Serialization ----
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        // defaultReadObject fills only the fields present in the stream. The checks that follow
        // rebuild the parts that lower-version streams lack, which would otherwise stay null.
        ois.defaultReadObject();
        
        // For example, a stream reporting version 30 gets a new global Pers here, while one
        // reporting version 31 keeps the Pers that was read.
        if (EltaBexObjectInputStream.getVersion(ois) < 31)
            d_persGlobals = initPers();
        
        if (EltaBexObjectInputStream.getVersion(ois) < 61)
            d_openMp = new OpenMp();
        
        // A map that was missing from the stream is rebuilt with all five keys, PRES included.
        if (d_customProps == null)
            d_customProps = createCustomPropsMap();
        // For versions below 98 the PRES key is written in as well. If the key already exists, its
        // value is reset to EMPTY. If the map came from the stream without PRES, the key is
        // appended after the other keys.
        if (EltaBexObjectInputStream.getVersion(ois) < 98)
            d_customProps.put("PRES", CustomFDSProps.EMPTY);
    }
    
    //---- Accessors ----
    public String getJobTitle()
    { return d_jobTitle; }
    
    /**
     * Stores the reference unchanged, so null is kept as null and getJobTitle then returns null.
     */
    public void setJobTitle(String value)
    {
        d_jobTitle = value;
        changedEvt();
    }
    
    /**
     * Each getter returns the live part, not a copy, so setters called on it change this SimParams
     * and fire that part's own change event.
     */
    public Time getTime()
    { return d_time; }
    
    public Calculations getCalculations()
    { return d_calcs; }
    
    public Environment getEnvironment()
    { return d_env; }
    
    public RadiationTransport getRadiTransport()
    { return d_radi; }
    
    public FileOutput getFileOutput()
    { return d_fileOutput; }
    
    public Particles getParticles()
    { return d_particles; }
    
    public Misc getMisc()
    { return d_misc; }
    
    public Pers getPersGlobals()
    { return d_persGlobals; }
    
    public OpenMp getOpenMp()
    { return d_openMp; }

    /**
     * OpenMP runtime settings, each a flag paired with a string value. Values are kept as text and
     * not checked by these setters. Its isEquiv is an identity test.
     */
    public static class OpenMp extends APyroObject implements Serializable
    {
        static final long serialVersionUID = 1L;
        
        private boolean d_ompNumThreadsFlag = true; // whether to use OMP_NUM_THREADS
        /**
         * Computed once when the object is built: half the available processors, rounded down and
         * capped at 4. For example, 12 processors give 6, which is capped to "4". 3 processors
         * give "1", and a single processor gives "0".
         */
        private String d_ompNumThreads = "" + Math.min(Runtime.getRuntime().availableProcessors() / 2, 4);
        private boolean d_ompNumThreadsMPIFlag = true; // whether to use OMP_NUM_THREADS_MPI
        private String d_ompNumThreadsMPI = "1";
        private boolean d_ompStacksizeFlag = true; // whether to use OMP_STACKSIZE
        private String d_ompStacksize = "16M";
        
        private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
        {
            ois.defaultReadObject();
            
            // defaultReadObject leaves a field missing from the stream as null, because field
            // initializers do not run when a Serializable class is deserialized. This restores the
            // default of "1".
            if (d_ompNumThreadsMPI == null)
                d_ompNumThreadsMPI = "1";
        }
        
        public boolean getOmpNumThreadsFlag()
        { return d_ompNumThreadsFlag; }
        
        public void setOmpNumThreadsFlag(boolean value)
        {
            d_ompNumThreadsFlag = value;
            changedEvt();
        }
        
        public String getOmpNumThreads()
        { return d_ompNumThreads; }
        
        public void setOmpNumThreads(String value)
        {
            d_ompNumThreads = value;
            changedEvt();
        }
        
        public boolean getOmpNumThreadsMPIFlag()
        { return d_ompNumThreadsMPIFlag; }
        
        public void setOmpNumThreadsMPIFlag(boolean value)
        {
            d_ompNumThreadsMPIFlag = value;
            changedEvt();
        }
        
        public String getOmpNumThreadsMPI()
        { return d_ompNumThreadsMPI; }
        
        public void setOmpNumThreadsMPI(String value)
        {
            d_ompNumThreadsMPI = value;
            changedEvt();
        }
        
        public boolean getOmpStacksizeFlag()
        { return d_ompStacksizeFlag; }
        
        public void setOmpStacksizeFlag(boolean value)
        {
            d_ompStacksizeFlag = value;
            changedEvt();
        }
        
        public String getOmpStacksize()
        { return d_ompStacksize; }
        
        public void setOmpStacksize(String value)
        {
            d_ompStacksize = value;
            changedEvt();
        }
        
        /**
         * Counts only the same instance as equivalent, so two OpenMp objects with identical
         * settings are not equivalent.
         */
        @Override
        public boolean isEquiv(Object rhs)
        { return this == rhs; }
    }

    /**
     * Particle options. The particle cap defaults to 500000. MAX_PARTICLES_PER_MESH describes the
     * range allowed for it, but setMaxParticlesPerMesh does not check the value against that
     * range.
     */
    public static class Particles extends APyroObject implements Serializable
    {
        static final long serialVersionUID = 1L;
        
        public static final IntVR MAX_PARTICLES_PER_MESH = IntVR.above(0, false);
        
        private boolean d_porousFloor = true;
        private boolean d_allowUndersideDroplets = false;
        private int d_maxParticlesPerMesh = 500000;

        
        /**
         * The superclass clone is enough because every field is a primitive.
         */
        @Override
        public Object clone()
        { return super.clone(); }
        
        public boolean isPourousFloor()
        { return d_porousFloor; }
        
        public void setPourousFloor(boolean value)
        {
            d_porousFloor = value;
            changedEvt();
        }
        
        public boolean getAllowUndersideDroplets()
        { return d_allowUndersideDroplets; }
        
        public void setAllowUndersideDroplets(boolean value)
        {
            d_allowUndersideDroplets = value;
            changedEvt();
        }
        
        public int getMaxParticlesPerMesh()
        { return d_maxParticlesPerMesh; }
        
        public void setMaxParticlesPerMesh(int value)
        {
            d_maxParticlesPerMesh = value;
            changedEvt();
        }
        
        @Override
        public boolean isEquiv(Object rhs)
        { return this == rhs; }
    }
    
    /**
     * Output intervals and smoke-rendering options. It also holds a weak dependency on the smoke
     * quantity and can build tasks that swap that quantity for a valid replacement.
     */
    public static class FileOutput extends APyroObject implements Serializable, IDirectDependent
    {
        static final long serialVersionUID = 1L;
        
        public static final UnitDoubleVR TIME_RANGE_FILE_OUT = UnitDoubleVR.above(0, SIUS.getInstance().getTimeUnit(), true);
        public static final IntVR NUM_FRAMES_RANGE = IntVR.above(1, true);
        
        private boolean d_suppressDiagnostics = false;
        private boolean d_limitCSVColumns = true;
        /**
         * Most intervals default to null. Only the restart interval starts with a value. The
         * setters accept null, so null is a legal stored state for every interval.
         */
        private UnitDouble d_dtBoundaryFile = null;
        private UnitDouble d_dtDeviceFiles = null;
        private UnitDouble d_dtHeatReleaseRateFiles = null;
        private UnitDouble d_dtIsofFiles = null;
        private UnitDouble d_dtParticleFiles = null;
        private UnitDouble d_dtProfileDumpInterval;
        /**
         * The restart interval defaults to 300 seconds.
         */
        private UnitDouble d_dtRestartFile = new UnitDouble(300, SI.SECOND);
        private UnitDouble d_dtSliceFiles = null;
        private int d_numOutputFrames;
        private boolean d_visualize3dSmoke;
        private IQuantity d_smokeQuantity;
        private ExSpec d_smokeSpec; // only needed for pre 2.8 input files
        private boolean d_writeSpeciesMassFile;
        private UnitDouble d_dtMassFiles = null;
        private UnitDouble d_dtPlot3dFile = null;
        
        
        /**
         * The frame count defaults to 1000 and 3D smoke is on by default. The smoke quantity
         * starts as null until one is assigned or converted.
         */
        public FileOutput()
        {
            d_dtProfileDumpInterval = null;
            d_numOutputFrames = 1000;
            d_visualize3dSmoke = true;
            d_smokeQuantity = null;
            d_writeSpeciesMassFile = false;
        }
        
        /**
         * Shallow: the clone shares the UnitDouble and IQuantity references with the original, and
         * the setters replace those references rather than changing them in place.
         */
        @Override
        public Object clone()
        { return super.clone(); }
        
        public boolean isSuppressDiagnostics()
        { return d_suppressDiagnostics; }
        
        public void setSuppressDiagnostics(boolean value)
        {
            d_suppressDiagnostics = value;
            changedEvt();
        }
        
        public boolean isLimitCSVColumns()
        { return d_limitCSVColumns; }
        
        public void setLimitCSVColumns(boolean value)
        {
            d_limitCSVColumns = value;
            changedEvt();
        }
        
        public UnitDouble getDtBoundaryFile()
        { return d_dtBoundaryFile; }
        
        public void setDtBoundaryFile(UnitDouble value)
        {
            d_dtBoundaryFile = value;
            changedEvt();
        }
        
        public UnitDouble getDtDeviceFiles()
        { return d_dtDeviceFiles; }
        
        public void setDtDeviceFiles(UnitDouble value)
        {
            d_dtDeviceFiles = value;
            changedEvt();
        }
        
        public UnitDouble getDtHeatReleaseRateFiles()
        { return d_dtHeatReleaseRateFiles; }
        
        public void setDtHeatReleaseRateFiles(UnitDouble value)
        {
            d_dtHeatReleaseRateFiles = value;
            changedEvt();
        }
        
        public UnitDouble getDtIsofFiles()
        { return d_dtIsofFiles; }
        
        public void setDtIsofFiles(UnitDouble value)
        {
            d_dtIsofFiles = value;
            changedEvt();
        }
        
        public UnitDouble getDtParticleFiles()
        { return d_dtParticleFiles; }
        
        public void setDtParticleFiles(UnitDouble value)
        {
            d_dtParticleFiles = value;
            changedEvt();
        }
        
        public UnitDouble getDtRestartFile()
        { return d_dtRestartFile; }
        
        public void setDtRestartFile(UnitDouble value)
        {
            d_dtRestartFile = value;
            changedEvt();
        }
        
        public UnitDouble getDtSliceFiles()
        { return d_dtSliceFiles; }
        
        public void setDtSliceFiles(UnitDouble value)
        {
            d_dtSliceFiles = value;
            changedEvt();
        }
        
        public UnitDouble getDtMassFiles()
        { return d_dtMassFiles; }
        
        public void setDtMassFiles(UnitDouble value)
        {
            d_dtMassFiles = value;
            changedEvt();
        }
        
        public UnitDouble getDtPlot3dFile()
        { return d_dtPlot3dFile; }
        
        public void setDtPlot3dFile(UnitDouble value)
        {
            d_dtPlot3dFile = value;
            changedEvt();
        }
        
        public UnitDouble getDtProfileDumpInterval()
        { return d_dtProfileDumpInterval; }
        
        public void setDtProfileDumpInterval(UnitDouble value)
        {
            d_dtProfileDumpInterval = value;
            changedEvt();
        }
        
        public int getNumOutputFrames()
        { return d_numOutputFrames; }
        
        public void setNumOutputFrames(int value)
        {
            d_numOutputFrames = value;
            changedEvt();
        }
        
        public boolean isVisualize3dSmoke()
        { return d_visualize3dSmoke; }
        
        public void setVisualize3dSmoke(boolean value)
        {
            d_visualize3dSmoke = value;
            changedEvt();
        }
        
        public IQuantity getSmokeQuantity()
        { return d_smokeQuantity; }
        
        public void setSmokeQuantity(IQuantity quant)
        {
            d_smokeQuantity = quant;
            changedEvt();
        }
        
        /**
         * A quantity qualifies as smoke only when QuantityUtil says it is a species mass fraction.
         * The filter returned below and SmokeQuantReplacer both use this same test.
         */
        public static boolean isValidSmokeQuantity(Quantity quant)
        { return QuantityUtil.isSpecMassFraction(quant); }
        
        /**
         * Wraps isValidSmokeQuantity in a Predicate, so filtering through it accepts exactly the
         * quantities that the replacement logic accepts.
         */
        public static Predicate<Quantity> getSmokeQuantityFilter()
        {
            return new Predicate<Quantity>() {
                    @Override
                    public boolean test(Quantity quant)
                    { return isValidSmokeQuantity(quant); }
                };
        }
        
        /**
         * Builds a species-mass-fraction quantity from the stored spec and then clears the spec. A
         * second call therefore does nothing, and the call also does nothing when no spec was
         * read. It replaces any current smoke quantity and does not call changedEvt.
         */
        public void convertPre28SpecToQuantity()
        {
            if (d_smokeSpec != null)
            {
                d_smokeQuantity = Quantity.SPEC_MASS_FRACTION.create(d_smokeSpec);
                d_smokeSpec = null;
            }
        }
        
        public boolean isWriteSpeciesMassFile()
        { return d_writeSpeciesMassFile; }
        
        public void setWriteSpeciesMassFile(boolean value)
        {
            d_writeSpeciesMassFile = value;
            changedEvt();
        }
        
        /**
         * A new replacer bound to the current domain is built on each call. The domain must be a
         * PyroMod for the cast to succeed.
         */
        @Override
        public <T extends IPyroObject> void removeInvalidReplacements(T origObj,
                Set<T> replacements)
        {
            SmokeQuantReplacer rep = new SmokeQuantReplacer((PyroMod)getDomain());
            rep.removeInvalidReplacements(origObj, replacements, d_smokeQuantity);
        }
        
        /**
         * Builds its task through the same replacer type, so any swap it performs must pass
         * canReplaceQuant.
         */
        @Override
        public Task taskReplaceDep(IPyroObject origDep, IPyroObject replacement)
        {
            SmokeQuantReplacer rep = new SmokeQuantReplacer((PyroMod)getDomain());
            return rep.taskReplaceDep(origDep, replacement, d_smokeQuantity);
        }
        
        /**
         * Changes inside the smoke quantity need no update here, so an empty task is returned.
         */
        @Override
        public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
        { return EmptyTask.INSTANCE; }

        /**
         * Records the smoke quantity as a weak link, so the dependency is recorded without being
         * marked required.
         */
        @Override
        public void takeDepSnapshot(DepList snapshot)
        { QuantityUtil.takeDepSnapshot(snapshot, DLink.WEAK, d_smokeQuantity); }
        
        private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
        {
            ois.defaultReadObject();
            
            // Version-dependent fixes apply only when the stream is a EltaBexObjectInputStream; a
            // plain stream keeps whatever values were read.
            if (ois instanceof EltaBexObjectInputStream)
            {
                // For example, a stream at version 85 has the flag forced to false whatever was
                // read, while version 86 and above keep the stored value.
                int ver = ((EltaBexObjectInputStream)ois).getVersion();
                
                if (ver < 86)
                    d_suppressDiagnostics = false;
            }
        }
        
        @Override
        public boolean isEquiv(Object rhs)
        { return this == rhs; }
        
        
        /**
         * An inner class, so its task writes straight into the enclosing FileOutput through
         * setSmokeQuantity.
         */
        private class SmokeQuantReplacer extends QuantityReplacer
        {
            public SmokeQuantReplacer(PyroMod mod)
            { super(mod); }
            
            /**
             * Resolves the candidate to its underlying Quantity and accepts it only if that
             * Quantity is a valid smoke quantity. The original quantity is not looked at.
             */
            @Override
            protected boolean canReplaceQuant(IQuantity origQuant, IQuantity quant)
            {
                Quantity newQuant = quant.get();
                return isValidSmokeQuantity(newQuant);
            }
            
            /**
             * The task's set hook goes through setSmokeQuantity, so each assignment the task makes
             * also calls changedEvt.
             */
            @Override
            protected Task taskReplaceQuant(IQuantity origQuant, IQuantity quant)
            { return new AReplaceRefTask<IQuantity>(origQuant, quant) {
                        @Override
                        protected void set(IQuantity obj)
                        { setSmokeQuantity(obj); }
                    }; }
        }
    }
    
    /**
     * Radiation model settings. Its equals and isEquiv compare values field by field, unlike most
     * sibling parts.
     */
    public static class RadiationTransport extends APyroObject implements Serializable
    {
        static final long serialVersionUID = 1L;
        
        public static final UnitDoubleVR TEMPERATURE_RANGE = UnitDoubleVR.above(0, SI.KELVIN, true);
        public static final IntVR ANGLE_NUM_RANGE = IntVR.above(0, true);
        public static final IntVR TIME_STEP_RANGE = IntVR.above(1, true);
        public static final IntVR ANGLE_INCREMENT_RANGE = IntVR.above(1, true);
        public static final DoubleVR RADIATIVE_FRACTION_RANGE = DoubleVR.between(0, 1, true, true);
        
        private boolean d_radiationOn = true;
        private int d_angleIncrement = 5;
        /**
         * Starts at zero per metre. It must stay non-null, because equals and isEquiv call equals
         * on it directly.
         */
        private UnitDouble d_constAbsorptionCoef = new UnitDouble(0, SI.METER.pow(-1)); // kappa
        private int d_numPolarAngles = 15;
        private int d_numSolidAngles = 100;
        /**
         * May be null. The comparisons use theUtil.equal for it and for the source temperature.
         */
        private UnitDouble d_radCalcPathLen = null;
        private double d_radiativeLossFraction = 0.35;
        /**
         * Defaults to 900 degrees Celsius.
         */
        private UnitDouble d_assumedRadSourceTemp = new UnitDouble(900, SI.CELSIUS);
        private int d_timeStepInc = 3;
        private boolean d_nonGrayGasAssumption = false;
        
        @Override
        public Object clone()
        { return super.clone(); }
        
        @Override
        public boolean isEquiv(Object rhs)
        {
            if (!(rhs instanceof RadiationTransport))
                return false;
            
            RadiationTransport t = (RadiationTransport)rhs;
            
            // Compares every field except the radiative loss fraction, so two instances that
            // differ only in that fraction count as equivalent.
            return (d_radiationOn == t.d_radiationOn) && (d_angleIncrement == t.d_angleIncrement) &&
                    d_constAbsorptionCoef.equals(t.d_constAbsorptionCoef) && (d_numPolarAngles == t.d_numPolarAngles) &&
                    (d_numSolidAngles == t.d_numSolidAngles) && theUtil.equal(d_radCalcPathLen, t.d_radCalcPathLen) &&
                    theUtil.equal(d_assumedRadSourceTemp, t.d_assumedRadSourceTemp) && (d_timeStepInc == t.d_timeStepInc) &&
                    (d_nonGrayGasAssumption == t.d_nonGrayGasAssumption);
        }
        
        @Override
        public boolean equals(Object rhs)
        {
            if (!(rhs instanceof RadiationTransport))
                return false;
            
            RadiationTransport t = (RadiationTransport)rhs;
            
            // Uses the same field list as isEquiv, so the radiative loss fraction is again not
            // compared.
            return (d_radiationOn == t.d_radiationOn) && (d_angleIncrement == t.d_angleIncrement) &&
                    d_constAbsorptionCoef.equals(t.d_constAbsorptionCoef) && (d_numPolarAngles == t.d_numPolarAngles) &&
                    (d_numSolidAngles == t.d_numSolidAngles) && theUtil.equal(d_radCalcPathLen, t.d_radCalcPathLen) &&
                    theUtil.equal(d_assumedRadSourceTemp, t.d_assumedRadSourceTemp) && (d_timeStepInc == t.d_timeStepInc) &&
                    (d_nonGrayGasAssumption == t.d_nonGrayGasAssumption);
        }
        
        public boolean isRadiationOn()
        { return d_radiationOn; }
        
        public void setRadiationOn(boolean value)
        {
            d_radiationOn = value;
            changedEvt();
        }
        
        public int getAngleIncrement()
        { return d_angleIncrement; }
        
        public void setAngleIncrement(int value)
        {
            d_angleIncrement = value;
            changedEvt();
        }
        
        public UnitDouble getConstAbsorptionCoef()
        { return d_constAbsorptionCoef; }
        
        public void setConstAbsorptionCoef(UnitDouble coef)
        {
            d_constAbsorptionCoef = coef;
            changedEvt();
        }
        
        public int getNumPolarAngles()
        { return d_numPolarAngles; }
        
        public void setNumPolarAngles(int value)
        {
            d_numPolarAngles = value;
            changedEvt();
        }
        
        public int getNumSolidAngles()
        { return d_numSolidAngles; }
        
        public void setNumSolidAngles(int value)
        {
            d_numSolidAngles = value;
            changedEvt();
        }
        
        public UnitDouble getRadCalcPathLen()
        { return d_radCalcPathLen; }
        
        public void setRadCalcPathLen(UnitDouble value)
        {
            d_radCalcPathLen = value;
            changedEvt();
        }
        
        public double getRadiativeLossFraction()
        { return d_radiativeLossFraction; }
        
        public void setRadiativeLossFraction(double value)
        {
            d_radiativeLossFraction = value;
            changedEvt();
        }
        
        public UnitDouble getAssumedRadSourceTemp()
        { return d_assumedRadSourceTemp; }
        
        public void setAssumedRadSourceTemp(UnitDouble value)
        {
            d_assumedRadSourceTemp = value;
            changedEvt();
        }
        
        public int getTimeStepInc()
        { return d_timeStepInc; }
        
        /**
         * Set the number of time steps between radiation calculations.
         */
        public void setTimeStepInc(int value)
        {
            d_timeStepInc = value;
            changedEvt();
        }

        public boolean isNonGrayGasAssumption()
        { return d_nonGrayGasAssumption; }

        public void setNonGrayGasAssumption(boolean value)
        {
            d_nonGrayGasAssumption = value;
            changedEvt();
        }
    }
    
    /**
     * Ambient conditions and gravity. Humidity is stored as a bare percent number and rebuilt into
     * a UnitDouble on each read.
     */
    public static class Environment extends APyroObject implements Serializable
    {
        static final long serialVersionUID = 1L;
        
        public static final UnitDoubleVR RELATIVE_HUMIDITY_RANGE = UnitDoubleVR.between(0, 100, NonSI.PERCENT, true, true);
        public static final UnitDoubleVR AMBIENT_PRESSURE_RANGE = UnitDoubleVR.above(0, SI.PASCAL, true);
        public static final UnitDoubleVR TEMPERATURE_RANGE = UnitDoubleVR.above(0, SI.KELVIN, true);
        
        /**
         * Three shared static profiles, one per axis. Each constructor call takes the default
         * Variant of these profiles. Only the Z profile has a nonzero default, of -9.81.
         */
        public static final VariantProfile GRAVX_PROFILE = newGravProfile(0);
        public static final VariantProfile GRAVY_PROFILE = newGravProfile(0);
        public static final VariantProfile GRAVZ_PROFILE = newGravProfile(-9.81);
        
        
        /**
         * Relative humidity in percent, defaulting to 40. RELATIVE_HUMIDITY_RANGE describes 0 to
         * 100, but setRelHumidity does not check the value against it.
         */
        private double d_relHumidity = 40;
        private UnitPoint3D d_ambVel;
        private UnitDouble d_ambTemp;
        private UnitDouble d_ambPressure;
        private UnitDouble d_ambMFO2;
        private UnitDouble d_ambMFCO2;
        private UnitDouble d_atmLapseRate;
        private UnitDouble d_groundLevel;
        private UnitDouble d_maxVis;
        private double d_visFactor;
        private Variant d_gravityX;
        private Variant d_gravityY;
        private Variant d_gravityZ;
        
        public Environment()
        {
            SIUS us = SIUS.getInstance();
            d_ambVel = new UnitPoint3D(0, 0, 0, us.getVelocityUnit());
            d_ambTemp = new UnitDouble(20, us.getTempUnit());
            // 1013.25 × 100 gives 101325 Pa.
            d_ambPressure = new UnitDouble(1013.25*100, SI.PASCAL); // mbars to Pa
            d_ambMFO2 = new UnitDouble(0.232378, us.getMassFractionUnit());
            d_ambMFCO2 = new UnitDouble(0.000595, us.getMassFractionUnit());
            d_atmLapseRate = new UnitDouble(0, us.getAtmGradUnit());
            d_groundLevel = new UnitDouble(0, SI.METER);
            d_maxVis = new UnitDouble(30, us.getLengthUnit());
            d_visFactor = 3;
            d_gravityX = Environment.GRAVX_PROFILE.getDefault();
            d_gravityY = Environment.GRAVY_PROFILE.getDefault();
            d_gravityZ = Environment.GRAVZ_PROFILE.getDefault();
        }
        
        /**
         * Pairs a constant profile that holds defVal with a table-driven ramp profile that takes
         * time and x position as inputs. The constant profile supplies the default used by the
         * constructor.
         */
        private static VariantProfile newGravProfile(double defVal)
        {
            ConstProfile constProf = new ConstProfile(Intl.intl("Constant"), 6, SIUS.newud(defVal, 6));
            DefRampProfile rampProf = new DefRampProfile(Intl.intl("From Table"), 6,
                    new DefRampProfile.Input[] { DefRampProfile.Input.TIME, DefRampProfile.Input.XPOS });
            return new VariantProfile(constProf, rampProf);
        }
        
        @Override
        public Object clone()
        { return super.clone(); }
        
        /**
         * Returns a new UnitDouble on each call, so changing the result does not touch the stored
         * value.
         */
        public UnitDouble getRelHumidity()
        { return new UnitDouble(d_relHumidity, NonSI.PERCENT); }
        
        /**
         * Converts the argument to percent before storing it, so a value given in any other unit
         * with a defined conversion to percent is kept as its percent equivalent. A null argument
         * throws.
         */
        public void setRelHumidity(UnitDouble value)
        {
            d_relHumidity = value.get(NonSI.PERCENT);
            changedEvt();
        }

        /**
         * Sets all three axes together and fires a single change event.
         */
        public void setGravityAccel(Variant x, Variant y, Variant z)
        {
            d_gravityX = x;
            d_gravityY = y;
            d_gravityZ = z;
            changedEvt();
        }
        
        public Variant getGravityX()
        { return d_gravityX; }
        
        public Variant getGravityY()
        { return d_gravityY; }
        
        public Variant getGravityZ()
        { return d_gravityZ; }

        public UnitDouble getAmbPressure()
        { return d_ambPressure; }

        public void setAmbPressure(UnitDouble value)
        {
            d_ambPressure = value;
            changedEvt();
        }

        public UnitDouble getAmbTemp()
        { return d_ambTemp; }

        public void setAmbTemp(UnitDouble value)
        {
            d_ambTemp = value;
            changedEvt();
        }

        public UnitPoint3D getAmbVel()
        { return d_ambVel; }

        public void setAmbVel(UnitPoint3D value)
        {
            d_ambVel = value;
            changedEvt();
        }

        public UnitDouble getAtmLapseRate()
        { return d_atmLapseRate; }

        public void setAtmLapseRate(UnitDouble value)
        {
            d_atmLapseRate = value;
            changedEvt();
        }

        public UnitDouble getGroundLevel()
        { return d_groundLevel; }

        public void setGroundLevel(UnitDouble value)
        {
            d_groundLevel = value;
            changedEvt();
        }

        public UnitDouble getAmbMFO2()
        { return d_ambMFO2; }

        public void setAmbMFO2(UnitDouble value)
        {
            d_ambMFO2 = value;
            // no change event for this
        }

        public UnitDouble getAmbMFCO2()
        { return d_ambMFCO2; }

        public void setAmbMFCO2(UnitDouble value)
        {
            d_ambMFCO2 = value;
            // no change event for this
        }

        public UnitDouble getMaxVisibility()
        { return d_maxVis; }
        
        public void setMaxVisibility(UnitDouble value)
        {
            d_maxVis = value;
            // no change event for this
        }

        public double getVisibilityFactor()
        { return d_visFactor; }
        
        public void setVisibilityFactor(double value)
        {
            d_visFactor = value;
            // no change event for this
        }

        @Override
        public boolean isEquiv(Object rhs)
        { return this == rhs; }
    }
    
    /**
     * Numerical scheme settings. The CFL and VN limits are each stored as a pair of bounds and set
     * together.
     */
    public static class Calculations extends APyroObject implements Serializable
    {
        static final long serialVersionUID = 1L;
        
        public static final DoubleVR SC_RANGE = DoubleVR.UNBOUNDED;
        public static final DoubleVR PR_RANGE = DoubleVR.UNBOUNDED;
        public static final DoubleVR CSMAG_RANGE = DoubleVR.UNBOUNDED;
        
        private boolean d_correctBaroclinicTorque = true;
        private boolean d_calcDNS = false;
        /**
         * The CFL and VN bounds both default to 0.8 to 1.0. Neither setter checks that min is less
         * than or equal to max.
         */
        private double d_cflMin = 0.8;
        private double d_cflMax = 1.0;
        private double d_vnMin = 0.8;
        private double d_vnMax = 1.0;
        private double d_csmag = 0.2;
        private double d_prandtlNum = 0.5;    // turbulent Prandtl number
        private double d_schmidtNum = 0.5;    // turbulent Schmidt number
        private double d_initUnmixedFraction = 1.0;
        
        private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
        {
            // The version check below is applied only when the stream is an
            // EltaBexObjectInputStream.
            ois.defaultReadObject();
            
            if (ois instanceof EltaBexObjectInputStream)
            {
                int ver = ((EltaBexObjectInputStream)ois).getVersion();
                
                // Field initializers do not run when a Serializable class is deserialized, so a
                // stream without this field would leave it at 0.0. Streams below version 55 get
                // the default of 1.0 back.
                if (ver < 55)
                    d_initUnmixedFraction = 1.0;
            }
        }
        
        @Override
        public Object clone()
        { return super.clone(); }
        
        public boolean calcDNS()
        { return d_calcDNS; }
        
        public void setCalcDNS(boolean calcDNS)
        {
            d_calcDNS = calcDNS;
            changedEvt();
        }
        
        /**
         * Returns a new two-element array {min, max}. Writing into it does not change the stored
         * bounds.
         */
        public double[] getCflRange()
        { return new double[] {d_cflMin, d_cflMax}; }
        
        /**
         * Both bounds are written before the single change event.
         */
        public void setCflRange(double min, double max)
        {
            d_cflMin = min;
            d_cflMax = max;
            changedEvt();
        }
        
        public boolean isCorrectBaroclinicTorque()
        { return d_correctBaroclinicTorque; }
        
        public void setCorrectBaroclinicTorque(boolean value)
        {
            d_correctBaroclinicTorque = value;
            changedEvt();
        }

        public double getCsmag()
        { return d_csmag; }
        
        public void setCsmag(double value)
        {
            d_csmag = value;
            changedEvt();
        }
        
        /**
         * Returns the turbulent Prandtl number.
         */
        public double getPrandtlNum()
        { return d_prandtlNum; }
        
        /**
         * Sets the turbulent Prandtl number.
         */
        public void setPrandtlNum(double value)
        {
            d_prandtlNum = value;
            changedEvt();
        }

        /**
         * Returns the turbulent Schmidt number.
         */
        public double getSchmidtNum()
        { return d_schmidtNum; }
        
        /**
         * Sets the turbulent Schmidt number.
         */
        public void setSchmidtNum(double value)
        {
            d_schmidtNum = value;
            changedEvt();
        }

        public double getInitUnmixedFraction()
        { return d_initUnmixedFraction; }
        
        public void setInitUnmixedFraction(double value)
        {
            d_initUnmixedFraction = value;
            changedEvt();
        }
        
        /**
         * Returns a new two-element array {min, max}, so writing into it does not change the
         * stored bounds.
         */
        public double[] getVnRange()
        { return new double[] {d_vnMin, d_vnMax}; }
        
        /**
         * Both VN bounds are written before the single change event, with no check that min is
         * less than or equal to max.
         */
        public void setVnRange(double min, double max)
        {
            d_vnMin = min;
            d_vnMax = max;
            changedEvt();
        }
        
        @Override
        public boolean isEquiv(Object rhs)
        { return this == rhs; }
    }
    
    /**
     * Run timing and time-step settings, plus a map of evacuation timing values keyed by name.
     */
    public static class Time extends APyroObject implements Serializable
    {
        static final long serialVersionUID = 1L;
        
        public static final UnitDoubleVR TIME_STEP_RANGE = UnitDoubleVR.above(0, SIUS.getInstance().getTimeUnit(), false);
        public static final IntVR WALL_INC_RANGE = IntVR.above(1, true);
        
        /**
         * The start and stop times default to 0 s and 10 s. Both setters store the reference
         * unchanged without checking that start comes before stop.
         */
        private UnitDouble d_startTime;
        private UnitDouble d_stopTime;
        private UnitDouble d_dt = null;
        private UnitDouble d_dtHvac = null;
        private int d_wallIncrement;
        private boolean d_lockTimeStep;
        private boolean d_restrictTimeStep;
        private Map<String, Object> d_evacProps;
        
        /**
         * Default c'tor.
         */
        public Time()
        {
            d_startTime = new UnitDouble(0, SI.SECOND);
            d_stopTime = new UnitDouble(10, SI.SECOND);
            d_lockTimeStep = false;
            d_restrictTimeStep = true;
            d_wallIncrement = 2;
            d_evacProps = initEvacProps();
        }
        
        /**
         * Overridden so the evacuation properties map is copied.
         */
        @Override
        public Object clone()
        {
            // The new HashMap gives the clone its own key set, but the values are shared.
            // Replacing a value in the copy leaves the original alone, while changing a shared
            // value object in place affects both.
            Time result = (Time)super.clone();
            result.d_evacProps = new HashMap<String, Object>(d_evacProps);
            return result;
        }

        /**
         * Public and static, and it returns a new map on each call with EVAC_DT_FLOWFIELD set to
         * 0.01 s and EVAC_DT_STEADY_STATE set to 0.05 s. Callers can change the result without
         * affecting any instance.
         */
        public static Map<String, Object> initEvacProps()
        {
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("EVAC_DT_FLOWFIELD", new UnitDouble(0.01, SI.SECOND));
            result.put("EVAC_DT_STEADY_STATE", new UnitDouble(0.05, SI.SECOND));
            
            return result;
        }
        
        private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
        {
            ois.defaultReadObject();
            
            if (ois instanceof EltaBexObjectInputStream)
            {
                int ver = ((EltaBexObjectInputStream)ois).getVersion();
                
                // Streams below version 31 have the time-step restriction turned back on and the
                // evacuation map rebuilt with the defaults from initEvacProps. The values that
                // were read are discarded.
                if (ver < 31)
                {
                    d_restrictTimeStep = true;
                    d_evacProps = initEvacProps();
                }
                
                // Streams below version 86 get no HVAC time step.
                if (ver < 86)
                    d_dtHvac = null;
            }
        }
        
        /**
         * Sets both flags together and fires one change event.
         */
        public void setTimeStepLocks(boolean lockTimeStep, boolean restrictTimeStep)
        {
            d_lockTimeStep = lockTimeStep;
            d_restrictTimeStep = restrictTimeStep;
            changedEvt();
        }
        
        public boolean lockTimeSteps()
        { return d_lockTimeStep; }
        
        public boolean restrictTimeSteps()
        { return d_restrictTimeStep; }
        
        public int getWallIncrement()
        { return d_wallIncrement; }
        
        public void setWallIncrement(int value)
        {
            d_wallIncrement = value;
            changedEvt();
        }
        
        public UnitDouble getStartTime()
        { return d_startTime; }
        
        public void setStartTime(UnitDouble startTime)
        {
            d_startTime = startTime;
            changedEvt();
        }
        
        public UnitDouble getStopTime()
        { return d_stopTime; }
        
        public void setStopTime(UnitDouble value)
        {
            d_stopTime = value;
            changedEvt();
        }
        
        public UnitDouble getInitTimeStep()
        { return d_dt; }
        
        /**
         * Can be null.
         */
        public void setInitTimeStep(UnitDouble initDt)
        {
            d_dt = initDt;
            changedEvt();
        }
        
        public UnitDouble getHvacTimeStep()
        { return d_dtHvac; }
        
        /**
         * Can be null.
         */
        public void setHvacTimeStep(UnitDouble hvacDt)
        {
            d_dtHvac = hvacDt;
            changedEvt();
        }
        
        /**
         * Stores the caller's map itself, without copying it and without calling changedEvt. Later
         * changes the caller makes to that map show up here.
         */
        public void setEvacProps(Map<String, Object> evacProps)
        { d_evacProps = evacProps; }
        
        /**
         * Compares old and new by reference, so only the very same object counts as unchanged. An
         * equal but separate object is still put and triggers a change event. A name that is not
         * in the map is added, because its existing value reads as null.
         */
        public void setEvacProp(String name, Object val)
        {
            Object existingVal = d_evacProps.get(name);
            if (existingVal != val)
            {
                d_evacProps.put(name, val);
                changedEvt();
            }
        }
        
        public Object getEvacProp(String name)
        { return d_evacProps.get(name); }
        
        /**
         * Returns the live map. Writing into it skips changedEvt.
         */
        public Map<String, Object> getEvacProps()
        { return d_evacProps; }
        
        @Override
        public boolean isEquiv(Object rhs)
        { return this == rhs; }
    }

    /**
     * Miscellaneous settings, including a required link to the default surface and a weak link to
     * the evacuation default surface held in the evac map. The two links are replaced through
     * undoable tasks.
     */
    public static class Misc extends APyroObject implements IDirectDependent, Serializable
    {
        static final long serialVersionUID = 1L;
        
        private Surface d_surfDefault;
        private UnitPoint3D d_textureOrigin;
        private boolean d_predictCOProd;
        private Map<String, Object> d_evacProps;
        /**
         * Transient, so it is not written to the stream and reads back as false. It acts as a
         * one-shot flag that getAndClearResume consumes.
         */
        private transient boolean d_resume = false;
        
        private boolean d_forceMixFrac;
        
        
        public Misc(SurfaceManager surfMan)
        {
            // Both the default surface and the evacuation default surface start out as the same
            // INERT surface from the manager.
            d_surfDefault = surfMan.get(PredefSurf.INERT);
            d_textureOrigin = Geometry.UP3D_ZERO;
            d_predictCOProd = false;
            initEvacProps(surfMan);
        }
        
        /**
         * Overridden so the evacuation properties map is copied.
         */
        @Override
        public Object clone()
        {
            // The clone gets its own evac map but shares the surfaces and the texture origin with
            // the original.
            Misc result = (Misc)super.clone();
            result.d_evacProps = new HashMap<String, Object>(d_evacProps);
            return result;
        }
        
        /**
         * Replaces the whole evac map with a new one holding the four defaults, without calling
         * changedEvt. Any evac values set earlier are lost.
         */
        public void initEvacProps(SurfaceManager surfMan)
        {
            d_evacProps = new HashMap<String, Object>();
            d_evacProps.put("EVACUATION_MC_MODE", false);
            d_evacProps.put("EVAC_PRESSURE_ITERATIONS", 50);
            d_evacProps.put("EVAC_TIME_ITERATIONS", 50);
            d_evacProps.put("EVAC_SURF_DEFAULT", surfMan.get(PredefSurf.INERT));
        }
        
        public void setResume(boolean value)
        { d_resume = value; }
        
        /**
         * Returns the flag and clears it, so only the first call after setResume(true) sees true.
         */
        public boolean getAndClearResume()
        {
            boolean ret = d_resume;
            d_resume = false;
            return ret;
        }
        
        @Override
        public void takeDepSnapshot(DepList snapshot)
        {
            // The cast requires the map entry to be a Surface or null.
            Surface evacProp = (Surface)getEvacProp("EVAC_SURF_DEFAULT");
            // The default surface is a required dependency, while the evacuation surface is only a
            // weak one.
            snapshot.add(DLink.REQUIRED, d_surfDefault);
            snapshot.add(DLink.WEAK, evacProp);
        }
        
        @Override
        public Task taskReplaceDep(final IPyroObject origDep, final IPyroObject replacement)
        {
            // Each of the two links is checked against origDep separately, so one call can replace
            // both.
            Task defSurfTask = null; 
            Task evacSurfTask = null;
            
            // Compared by reference. The replacement is cast to Surface, so a non-Surface
            // replacement throws here.
            if (origDep == getSurfDefault())
                defSurfTask = taskSetSurfDefault((Surface)replacement);
            
            // For example, with the constructor defaults both checks match the same INERT surface,
            // so both tasks are built and returned together as one composite.
            if (origDep == getEvacProp("EVAC_SURF_DEFAULT"))
            {
                // Undo puts back the original dependency. The replacement is stored as it is, with
                // no cast.
                evacSurfTask = new AUndoableTask() {
                    @Override
                    public void run()
                    { setEvacProp("EVAC_SURF_DEFAULT", replacement); }
                    
                    @Override
                    public void undo()
                    { setEvacProp("EVAC_SURF_DEFAULT", origDep); }
                };
            }
            
            // When neither link matches origDep, the empty task is returned, so callers always
            // receive a non-null Task.
            if (defSurfTask != null && evacSurfTask != null)
            {
                CompositeTask res = new CompositeTask(getDomain());
                res.addTask(defSurfTask);
                res.addTask(evacSurfTask);
                return res;
            }
            else if (defSurfTask != null)
                return defSurfTask;
            else if (evacSurfTask != null)
                return evacSurfTask;
            else
                return EmptyTask.INSTANCE;
        }
        
        /**
         * Changes inside a referenced surface need no update here, so an empty task is returned.
         */
        @Override
        public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
        { return EmptyTask.INSTANCE; }
        
        public boolean predictCOProd()
        { return d_predictCOProd; }
        
        public Surface getSurfDefault()
        { return d_surfDefault; }
        
        public void setSurfDefault(Surface value)
        {
            d_surfDefault = value;
            changedEvt();
        }
        
        public void setEvacProp(String name, Object val)
        {
            Object existingVal = d_evacProps.get(name);
            if (existingVal != val)
            {
                d_evacProps.put(name, val);
                changedEvt();
            }
        }
        
        public Object getEvacProp(String name)
        { return d_evacProps.get(name); }
        
        /**
         * taskReplaceDep casts a default-surface replacement to Surface, so the candidate set is
         * narrowed here with Util.keepIfNullOr and Surface.class.
         */
        @Override
        public <T extends IPyroObject> void removeInvalidReplacements(T origObj, Set<T> replacements)
        { Util.keepIfNullOr(replacements, Surface.class); }
        
        /**
         * The current default surface is captured as the original when the task is built. The set
         * hook goes through setSurfDefault, so each assignment the task makes also calls
         * changedEvt.
         */
        public Task taskSetSurfDefault(Surface value)
        { 
            return new AReplaceRefTask<Surface>(d_surfDefault, value) {
                    @Override
                    protected void set(Surface value)
                    { setSurfDefault(value); }
                }; }
        
        public UnitPoint3D getTextureOrigin()
        { return d_textureOrigin; }
        
        /**
         * Stores the reference unchanged. The default is the shared Geometry.UP3D_ZERO point, and
         * no copy of it is made.
         */
        public void setTextureOrigin(UnitPoint3D value)
        {
            d_textureOrigin = value;
            changedEvt();
        }
        
        /**
         * Counts only the same instance as equivalent, so two Misc objects with identical settings
         * are not equivalent.
         */
        @Override
        public boolean isEquiv(Object rhs)
        { return this == rhs; }
    }
}
