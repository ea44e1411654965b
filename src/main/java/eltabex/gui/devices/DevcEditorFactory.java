package eltabex.gui.devices;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.AABoxMeasurer;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.devices.simctrl.ASimCtrlDevice;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.quantity.Quantity;

/**
 * Static methods for creating an {@link IDevcEditor} for a given device.
 */
public class DevcEditorFactory
{
    //---------------------------------------------------------------------------------------------
    //  members
    //---------------------------------------------------------------------------------------------

    /** Map of device editors. */
    private static final Map<Class<? extends IDevice>,Class<? extends IDevcEditor>> s_editorMap;

    //---------------------------------------------------------------------------------------------
    //  static methods
    //---------------------------------------------------------------------------------------------

    /** Static ctor. */
    static
    {
        // Create map of editors.
        s_editorMap = new HashMap<Class<? extends IDevice>,Class<? extends IDevcEditor>>();
        // Keys are exact classes: lookups below use get, so subclasses are not matched through
        // this map.
        add(Aspirator.class, AspiratorEditor.class);
        add(AspiratorSampler.class, AspiratorSamplerEditor.class);
        // The ASimCtrlDevice subclasses never reach the map lookup, because create handles them by
        // type first.
        add(ASimCtrlDevice.class, SimControlEditor.class);
        add(DryPipe.class, DryPipeEditor.class);
        add(FlowMeasurer.class, FlowMeasurerEditor.class);
        add(GasPointMeasurer.class, GasPointDevcEditor.class);
        add(HeatDetector.class, HeatDetectorEditor.class);
        add(AABoxMeasurer.class, HRRMsrEditor.class);
        add(LayerMeasurer.class, LayerMsrEditor.class);
        add(Nozzle.class, NozzleEditor.class);
        add(PathObscurationMeasurer.class, PathObscMsrEditor.class);
        add(SmokeDetector.class, SmokeDetectorEditor.class);
        add(SolidPointMeasurer.class, SolidPointDeviceEditor.class);
        add(Sprinkler.class, SprinklerEditor.class);
        add(SprinklerLink.class, SprinklerLinkEditor.class);
    }

    /**
     * Add the given editor to the map.
     *
     * @param cls Device class.
     * @param editorCls Editor class.
     */
    private static <T extends IDevice> void add(Class<T> cls, Class<? extends IDevcEditor<T>> editorCls)
    {
        // Registering the same device class twice keeps only the last editor.
        s_editorMap.put(cls, editorCls);
    }

    /**
     * @return All registered devices.
     */
    public static Collection<Class<? extends IDevice>> getAllDevcTypes()
    {
        // This is the live key set of the shared map, not a copy.
        return s_editorMap.keySet();
    }

    /**
     * Create an {@link IDevcEditor} for the given device class, with the given {@link IDevcEditor.Mode}.
     *
     * @param mod Model.
     * @param devcCls Device class.
     * @param mode Editor mode.
     * @param templateModel Template model, passed to the HVAC device editor.
     * @return Editor.
     */
    @SuppressWarnings("unchecked")
    public static <T extends IDevice> IDevcEditor<T> create(PyroMod mod, Class<T> devcCls,
                                                            IDevcEditor.Mode mode, int templateModel)
    {
        // Thermocouples use the gas point editor with the thermocouple quantity.
        if ( Thermocouple.class.isAssignableFrom(devcCls) )
            return (IDevcEditor<T>)new GasPointDevcEditor(mod, Intl.intl("Thermocouple"),
                                                          Intl.intl("THCP"),
                                                          Quantity.THERMOCOUPLE.create(), mode);

        // Simulation control devices
        if ( ASimCtrlDevice.class.isAssignableFrom(devcCls) )
            return (IDevcEditor<T>)new SimControlEditor(mode);

        // Solid point devices
        if ( SolidPointMeasurer.class.isAssignableFrom(devcCls) )
            return (IDevcEditor<T>)new SolidPointDeviceEditor(mod, mode);

        // Gas point devices
        if ( GasPointMeasurer.class.isAssignableFrom(devcCls) )
            return (IDevcEditor<T>)new GasPointDevcEditor(mod, mode);

        // HVAC devices also take the template model
        if ( HvacDevice.class.isAssignableFrom(devcCls) )
            return (IDevcEditor<T>)new HvacDevcEditor(mod, mode, templateModel);

        // Look for the class in the table.
        Class<? extends IDevcEditor> editorCls = s_editorMap.get(devcCls);
        // A class absent from the map returns null.
        if ( editorCls!=null )
        {
            // Search for a suitable constructor
            Constructor<?>[] cs = editorCls.getConstructors();
            // The first constructor that takes either one PyroMod-compatible argument or no
            // arguments is used; other signatures are skipped.
            for ( Constructor<?> c : cs )
            {
                try
                {
                    // If the constructor takes a PyroMod object, invoke the constructor with it.
                    //   Otherwise invoke the default constructor.
                    Class<?>[] args = c.getParameterTypes();
                    if ( (args.length==1) && (PyroMod.class.isAssignableFrom(args[0])) )
                        return (IDevcEditor<T>)c.newInstance(mod);
                    else if ( (args.length==0) )
                        return (IDevcEditor<T>)c.newInstance();
                }
                catch( Exception ex )
                {
                    // A failing constructor is logged and the search continues; if none succeeds,
                    // create returns null.
                    ex.printStackTrace();
                }
            }
        }
        return null;
    }
}
