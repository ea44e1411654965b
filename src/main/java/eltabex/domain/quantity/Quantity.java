package eltabex.domain.quantity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.particle.Particle;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.util.Predicates;

/**
 * Each constant holds a display name, a unit-type id, a QuantityType, an outputTypes value and,
 * optionally, a mixture-fraction flag or a category together with the required object classes.
 * Constants with no classes are static quantities, and the others need objects supplied at
 * creation.
 */
public enum Quantity {
    /**The Domain Quantity ABSORPTION_COEFFICIENT*/
    ABSORPTION_COEFFICIENT(Intl.intl("Absorption Coefficient"), 13, QuantityType.GAS, 18809057),
    /**The Domain Quantity ASPIRATION*/
    ASPIRATION(Intl.intl("Aspiration"), 57, QuantityType.GAS, 0, true),
    /**The Domain Quantity AVERAGE_SPECIFIC_HEAT*/
    AVERAGE_SPECIFIC_HEAT(Intl.intl("Average Specific Heat"), 11, QuantityType.GAS, 18809057),
    /**The Domain Quantity CABLE_TEMPERATURE*/
    @FDSDeprecated(vFDS = "6.0.1", vPyro = 83) CABLE_TEMPERATURE(Intl.intl("Cable Temperature"), 1, QuantityType.GAS, 0),
    /**The Domain Quantity CONDUCTIVITY*/
    CONDUCTIVITY(Intl.intl("Conductivity"), 19, QuantityType.GAS, 18809057),
    /**The Domain Quantity DENSITY*/
    DENSITY(Intl.intl("Density"), 4, QuantityType.GAS, 20906465),
    /**The Domain Quantity DIVERGENCE*/
    DIVERGENCE(Intl.intl("Divergence"), 35, QuantityType.GAS, 18809057),
    /**The Domain Quantity ENTHALPY*/
    ENTHALPY(Intl.intl("Enthalpy"), 62, QuantityType.GAS, 20906209),
    /**The Domain Quantity SENSIBLE_ENTHALPY*/
    SENSIBLE_ENTHALPY(Intl.intl("Sensible Enthalpy"), 62, QuantityType.GAS, 20906209),
    /**The Domain Quantity EXTINCTION*/
    EXTINCTION(Intl.intl("Extinction"), 28, QuantityType.GAS, 129),
    /**The Domain Quantity EXTINCTION_COEFFICIENT*/
    EXTINCTION_COEFFICIENT(Intl.intl("Extinction Coefficient"), 51, QuantityType.GAS, 18809057, true),
    /**The Domain Quantity FED*/
    FED(Intl.intl("Fractional Effective Dose (FED)"), 28, QuantityType.GAS, 16777217, true),
    /**The Domain Quantity FIC*/
    FIC(Intl.intl("Fractional Irritant Concentration (FIC)"), 28, QuantityType.GAS, 16777217, true),
    /**The Domain Quantity H*/
    H(Intl.intl("H"), 36, QuantityType.GAS, 18809057),
    /**The Domain Quantity HRRPUL*/
    HRRPUL(Intl.intl("Heat Release Rate per Unit Length"), 88, QuantityType.GAS, 18808833),
    /**The Domain Quantity HRRPUA*/
    HRRPUA(Intl.intl("Heat Release Rate per Unit Area"), 22, QuantityType.GAS, 23003137),
    /**The Domain Quantity HRRPUV*/
    HRRPUV(Intl.intl("Heat Release Rate per Unit Volume"), 25, QuantityType.GAS, 20906209),
    /**The Domain Quantity MIXTURE_FRACTION*/
    MIXTURE_FRACTION(Intl.intl("Mixture Fraction"), 26, QuantityType.GAS, 18809057),
    /**The Domain Quantity OPTICAL_DENSITY*/
    OPTICAL_DENSITY(Intl.intl("Optical Density"), 63, QuantityType.GAS, 18809057, true),
    /**The Domain Quantity PRESSURE*/
    PRESSURE(Intl.intl("Pressure"), 39, QuantityType.GAS, 23003361),
    /**The Domain Quantity BACKGROUND_PRESSURE*/
    BACKGROUND_PRESSURE(Intl.intl("Background Pressure"), 39, QuantityType.GAS, 23003361),
    /**The Domain Quantity RADIATIVE_HEAT_FLUX_GAS*/
    RADIATIVE_HEAT_FLUX_GAS(Intl.intl("Radiative Heat Flux Gas"), 33, QuantityType.GAS, 1),
    /**The Domain Quantity RELATIVE_HUMIDITY*/
    RELATIVE_HUMIDITY(Intl.intl("Relative Humidity"), 64, QuantityType.GAS, 18809057),
    /**The Domain Quantity SPECIFIC_ENTHALPY*/
    SPECIFIC_ENTHALPY(Intl.intl("Specific Enthalpy"), 65, QuantityType.GAS, 18809057),
    /**The Domain Quantity SPECIFIC_SENSIBLE_ENTHALPY*/
    SPECIFIC_SENSIBLE_ENTHALPY(Intl.intl("Specific Sensible Enthalpy"), 65, QuantityType.GAS, 18809057),
    /**The Domain Quantity SPECIFIC_HEAT*/
    SPECIFIC_HEAT(Intl.intl("Specific Heat"), 11, QuantityType.GAS, 18809057),
    /**The Domain Quantity TEMPERATURE*/
    TEMPERATURE(Intl.intl("Temperature"), 1, QuantityType.GAS, 18809313),
    /**The Domain Quantity THERMOCOUPLE*/
    THERMOCOUPLE(Intl.intl("Thermocouple"), 1, QuantityType.GAS, 18808833),
    /**The Domain Quantity U_VELOCITY*/
    U_VELOCITY(Intl.intl("U-Velocity"), 8, QuantityType.GAS, 18809057),
    /**The Domain Quantity V_VELOCITY*/
    V_VELOCITY(Intl.intl("V-Velocity"), 8, QuantityType.GAS, 18809057),
    /**The Domain Quantity W_VELOCITY*/
    W_VELOCITY(Intl.intl("W-Velocity"), 8, QuantityType.GAS, 18809057),
    /**The Domain Quantity VELOCITY*/
    VELOCITY(Intl.intl("Velocity"), 8, QuantityType.GAS, 18809057),
    /**The Domain Quantity VISCOSITY*/
    VISCOSITY(Intl.intl("Viscosity"), 41, QuantityType.GAS, 18809057),
    /**The Domain Quantity VISIBILITY*/
    VISIBILITY(Intl.intl("Visibility"), 16, QuantityType.GAS, 18809057, true),
    //Solid
    /**The Domain Quantity ADIABATIC_SURFACE_TEMPERATURE*/
    ADIABATIC_SURFACE_TEMPERATURE(Intl.intl("Adiabatic Surface Temperature"), 1, QuantityType.SOLID, 458769),
    /**The Domain Quantity BACK_WALL_TEMPERATURE*/
    BACK_WALL_TEMPERATURE(Intl.intl("Back Wall Temperature"), 1, QuantityType.SOLID, 458769),
    /**The Domain Quantity BURNING_RATE*/
    BURNING_RATE(Intl.intl("Burning Rate"), 20, QuantityType.SOLID, 8847377),
    /**The Domain Quantity CONVECTIVE_FLUX*/
    CONVECTIVE_FLUX(Intl.intl("Convective Heat Flux"), 33, QuantityType.SOLID, 8847377),
    /**The Domain Quantity FRICTION_VELOCITY*/
    FRICTION_VELOCITY(Intl.intl("Friction Velocity"), 28, QuantityType.SOLID, 458769),
    /**The Domain Quantity GAS_TEMPERATURE*/
    GAS_TEMPERATURE(Intl.intl("Gas Temperature"), 1, QuantityType.SOLID, 458769),
    /**The Domain Quantity GAUGE_HEAT_FLUX*/
    GAUGE_HEAT_FLUX(Intl.intl("Gauge Heat Flux"), 33, QuantityType.SOLID, 8847377),
    /**The Domain Quantity HEAT_FLUX*/
    HEAT_FLUX(Intl.intl("Heat Flux"), 33, QuantityType.SOLID, 8847377),
    /**The Domain Quantity HEAT_TRANSFER_COEFFICIENT*/
    HEAT_TRANSFER_COEFFICIENT(Intl.intl("Heat Transfer Coefficient"), 22, QuantityType.SOLID, 8847377),
    /**The Domain Quantity INCIDENT_HEAT_FLUX*/
    INCIDENT_HEAT_FLUX(Intl.intl("Incident Heat Flux"), 33, QuantityType.SOLID, 8847377),
    /**The Domain Quantity INSIDE_WALL_TEMPERATURE*/
    INSIDE_WALL_TEMPERATURE(Intl.intl("Inside Wall Temperature"), 1, QuantityType.SOLID, 458753),
    /**The Domain Quantity NORMAL_VELOCITY*/
    NORMAL_VELOCITY(Intl.intl("Normal Velocity"), 8, QuantityType.SOLID, 458769),
    /**The Domain Quantity PRESSURE_COEFFICIENT*/
    PRESSURE_COEFFICIENT(Intl.intl("Pressure Coefficient"), 28, QuantityType.SOLID, 458769),
    /**The Domain Quantity RADIATIVE_FLUX*/
    RADIATIVE_FLUX(Intl.intl("Radiative Heat Flux"), 33, QuantityType.SOLID, 8847377),
    /**The Domain Quantity RADIOMETER*/
    RADIOMETER(Intl.intl("Radiometer"), 33, QuantityType.SOLID, 8847377),
    /**The Domain Quantity SOLID_CONDUCTIVITY*/
    SOLID_CONDUCTIVITY(Intl.intl("Solid Conductivity"), 19, QuantityType.SOLID, 458769),
    /**The Domain Quantity SOLID_SPECIFIC_HEAT*/
    SOLID_SPECIFIC_HEAT(Intl.intl("Solid Specific Heat"), 11, QuantityType.SOLID, 458769),
    /**The Domain Quantity SURFACE_DENSITY*/
    SURFACE_DENSITY(Intl.intl("Surface Density"), 23, QuantityType.SOLID, 8847377),
    /**The Domain Quantity WALL_TEMPERATURE*/
    WALL_TEMPERATURE(Intl.intl("Wall Temperature"), 1, QuantityType.SOLID, 458769),
    /**The Domain Quantity WALL_THICKNESS*/
    WALL_THICKNESS(Intl.intl("Wall Thickness"), 0, QuantityType.SOLID, 458753),
    /**The Domain Quantity NORMALIZED_HEATING_RATE*/
    NORMALIZED_HEATING_RATE(Intl.intl("Normalized Heating Rate"), 89, QuantityType.SOLID, 17),
    /**The Domain Quantity NORMALIZED_HEAT_RELEASE_RATE*/
    NORMALIZED_HEAT_RELEASE_RATE(Intl.intl("Normalized Heat Release Rate"), 89, QuantityType.SOLID, 17),
    /**The Domain Quantity MASS_LOSS*/
    @FDSDeprecated(vFDS = "6.0.1", vPyro = 52) MASS_LOSS(Intl.intl("Mass Loss"), 23, QuantityType.SOLID, 8847377),
    //Both
    /**The Domain Quantity HEAT_FLOW*/
    HEAT_FLOW(Intl.intl("Heat Flow"), 37, QuantityType.GAS, 2),
    /**The Domain Quantity HEAT_FLOW_WALL*/
    HEAT_FLOW_WALL(Intl.intl("Heat Flow Wall"), 37, QuantityType.SOLID, 2),
    /**The Domain Quantity HRR*/
    HRR(Intl.intl("Heat Release Rate"), 37, QuantityType.GAS, 4),
    /**The Domain Quantity MASS_FLOW*/
    MASS_FLOW(Intl.intl("Mass Flow"), 38, QuantityType.GAS, 2),
    /**The Domain Quantity MASS_FLOW_WALL*/
    MASS_FLOW_WALL(Intl.intl("Mass Flow Wall"), 38, QuantityType.SOLID, 2),
    /**The Domain Quantity VOLUME_FLOW*/
    VOLUME_FLOW(Intl.intl("Volume Flow"), 24, QuantityType.GAS, 2),
    /**The Domain Quantity VOLUME_FLOW_WALL*/
    VOLUME_FLOW_WALL(Intl.intl("Volume Flow Wall"), 24, QuantityType.SOLID, 2),
    //Zone
    /**The Domain Quantity LAYER_HEIGHT*/
    LAYER_HEIGHT(Intl.intl("Layer Height"), 0, QuantityType.GAS, 8),
    /**The Domain Quantity LOWER_TEMPERATURE*/
    LOWER_TEMPERATURE(Intl.intl("Lower Temperature"), 1, QuantityType.GAS, 8),
    /**The Domain Quantity PATH_OBSCURATION*/
    PATH_OBSCURATION(Intl.intl("Path Obscuration"), 80, QuantityType.GAS, 8, true),
    /**The Domain Quantity TRANSMISSION*/
    TRANSMISSION(Intl.intl("Transmission"), 31, QuantityType.GAS, 8),
    /**The Domain Quantity UPPER_TEMPERATURE*/
    UPPER_TEMPERATURE(Intl.intl("Upper Temperature"), 1, QuantityType.GAS, 8),
    /**The Domain Quantity CHAMBER_OBSCURATION*/
    CHAMBER_OBSCURATION(Intl.intl("Chamber Obscuration"), 31, QuantityType.GAS, 0),
    /**The Domain Quantity LINK_TEMPERATURE*/
    LINK_TEMPERATURE(Intl.intl("Link Temperature"), 1, QuantityType.GAS, 0),
    /**The Domain Quantity SPRINKLER_LINK_TEMPERATURE*/
    SPRINKLER_LINK_TEMPERATURE(Intl.intl("Sprinkler Link Temperature"), 1, QuantityType.GAS, 0),
    //Global
    /**The Domain Quantity ACTUATED_SPRINKLERS*/
    ACTUATED_SPRINKLERS(Intl.intl("Actuated Sprinklers"), 28, QuantityType.GAS, 1),
    /**The Domain Quantity CPU_TIME*/
    CPU_TIME(Intl.intl("CPU Time"), 2, QuantityType.GAS, 1),
    /**The Domain Quantity CPU_TIME_PER_STEP*/
    CPU_TIME_PER_STEP(Intl.intl("CPU Time per Step"), 2, QuantityType.GAS, 1),
    /**The Domain Quantity DEPOSITION_VELOCITY*/
    DEPOSITION_VELOCITY(Intl.intl("Deposition Velocity"), 8, QuantityType.GAS, 458769),
    /**The Domain Quantity ITERATION*/
    ITERATION(Intl.intl("Iteration"), 28, QuantityType.GAS, 1),
    /**The Domain Quantity NUMBER_OF_PARTICLES*/
    NUMBER_OF_PARTICLES(Intl.intl("Number of Particles"), 28, QuantityType.GAS, 1),
    /**The Domain Quantity OPEN_NOZZLES*/
    OPEN_NOZZLES(Intl.intl("Open Nozzles"), 28, QuantityType.GAS, 18808833),
    /**The Domain Quantity PRESSURE_ZONE*/
    PRESSURE_ZONE(Intl.intl("Pressure Zone"), 28, QuantityType.GAS, 129),
    /**The Domain Quantity TIME*/
    TIME(Intl.intl("Time"), 2, QuantityType.GAS, 18809057),
    /**The Domain Quantity TIME_STEP*/
    TIME_STEP(Intl.intl("Time Step"), 2, QuantityType.GAS, 1),
    /**The Domain Quantity TURBULENCE_RESOLUTION*/
    @FDSDeprecated(vFDS = "6.3", vPyro = 85) TURBULENCE_RESOLUTION(Intl.intl("Turbulence Resolution"), 28, QuantityType.GAS, 129),
    /**The Domain Quantity WALL_CLOCK_TIME*/
    WALL_CLOCK_TIME(Intl.intl("Wall Clock Time"), 2, QuantityType.GAS, 1),
    /**The Domain Quantity WALL_CLOCK_TIME_ITERATIONS*/
    WALL_CLOCK_TIME_ITERATIONS(Intl.intl("Wall Clock Time Iterations"), 2, QuantityType.GAS, 1),
    //One argument (objects)
    /**The Domain Quantity AERO_VOLUME_FRACTION*/
    AERO_VOLUME_FRACTION(Intl.intl("Aerosol Volume Fraction"), 32, QuantityType.GAS, 18809057, Intl.intl("Species"), ExSpec.class),
    /**The Domain Quantity SPEC_MASS_FRACTION*/
    SPEC_MASS_FRACTION(Intl.intl("Mass Fraction"), 18, QuantityType.GAS, 18809057, Intl.intl("Species"), ExSpec.class),
    /**The Domain Quantity SPEC_VOLUME_FRACTION*/
    SPEC_VOLUME_FRACTION(Intl.intl("Volume Fraction"), 32, QuantityType.GAS, 18809057, Intl.intl("Species"), ExSpec.class),
    /**The Domain Quantity SPEC_MASS_FLUX_X*/
    SPEC_MASS_FLUX_X(Intl.intl("Mass Flux in X Direction"), 45, QuantityType.GAS, 23003361, Intl.intl("Species"), ExSpec.class),
    /**The Domain Quantity SPEC_MASS_FLUX_Y*/
    SPEC_MASS_FLUX_Y(Intl.intl("Mass Flux in Y Direction"), 45, QuantityType.GAS, 23003361, Intl.intl("Species"), ExSpec.class),
    /**The Domain Quantity SPEC_MASS_FLUX_Z*/
    SPEC_MASS_FLUX_Z(Intl.intl("Mass Flux in Z Direction"), 45, QuantityType.GAS, 23003361, Intl.intl("Species"), ExSpec.class),
    /**The Domain Quantity SPEC_MASS_FLUX*/
    SPEC_MASS_FLUX(Intl.intl("Mass Flux"), 45, QuantityType.SOLID, 458769, Intl.intl("Species"), ExSpec.class),
    /**The Domain Quantity SPEC_DENSITY*/
    SPEC_DENSITY(Intl.intl("Density"), 4, QuantityType.GAS, 20906209, Intl.intl("Species"), ExSpec.class),
    /**The Domain Quantity SPEC_VISIBILITY*/
    SPEC_VISIBILITY(Intl.intl("Visibility"), 16, QuantityType.GAS, 18809057, Intl.intl("Species"), ExSpec.class),
    /**The Domain Quantity SPEC_OPTICAL_DENSITY*/
    SPEC_OPTICAL_DENSITY(Intl.intl("Optical Density"), 63, QuantityType.GAS, 18809057, Intl.intl("Species"), ExSpec.class),
    /**The Domain Quantity SPEC_SURFACE_DEPOSITION*/
    SPEC_SURFACE_DEPOSITION(Intl.intl("Surface Deposition"), 83, QuantityType.GAS, 23003153, Intl.intl("Species"), ExSpec.class),
    /**The Domain Quantity SPEC_AMPUA*/
    SPEC_AMPUA(Intl.intl("Accumulated Mass Per Unit Area"), 23, QuantityType.SOLID, 8847377, Intl.intl("Species"), ExSpec.class),
    /**The Domain Quantity SPEC_CPUA*/
    SPEC_CPUA(Intl.intl("Cooling Per Unit Area"), 33, QuantityType.SOLID, 8847377, Intl.intl("Species"), ExSpec.class),
    /**The Domain Quantity SPEC_MPUA*/
    SPEC_MPUA(Intl.intl("Mass Per Unit Area"), 23, QuantityType.SOLID, 8847377, Intl.intl("Species"), ExSpec.class),
    /**The Domain Quantity SPEC_MPUV*/
    SPEC_MPUV(Intl.intl("Mass Per Unit Volume"), 4, QuantityType.GAS, 20906177, Intl.intl("Species"), ExSpec.class),
    /**The Domain Quantity MATL_DENSITY*/
    MATL_DENSITY(Intl.intl("Density"), 4, QuantityType.GAS, 20906240, Intl.intl("Material"), Material.class),
    /**The Domain Quantity MATL_SOLID_DENSITY*/
    MATL_SOLID_DENSITY(Intl.intl("Solid Density"), 4, QuantityType.SOLID, 458753, Intl.intl("Material"), Material.class),
    /**The Domain Quantity PART_ACMPUA*/
    PART_ACMPUA(Intl.intl("Accumulated Mass Per Unit Area"), 23, QuantityType.SOLID, 8847377, Intl.intl("Particle"), Particle.class, new MasslessPartFilter()),
    /**The Domain Quantity PART_CPUA*/
    PART_CPUA(Intl.intl("Cooling Per Unit Area"), 33, QuantityType.SOLID, 8847377, Intl.intl("Particle"), Particle.class, new MasslessPartFilter()),
    /**The Domain Quantity PART_MASS_FLUX_X*/
    PART_MASS_FLUX_X(Intl.intl("Mass Flux of Droplets in X Direction"), 45, QuantityType.GAS, 23003328, Intl.intl("Particle"), Particle.class, new MasslessPartFilter()),
    /**The Domain Quantity PART_MASS_FLUX_Y*/
    PART_MASS_FLUX_Y(Intl.intl("Mass Flux of Droplets in Y Direction"), 45, QuantityType.GAS, 23003328, Intl.intl("Particle"), Particle.class, new MasslessPartFilter()),
    /**The Domain Quantity PART_MASS_FLUX_Z*/
    PART_MASS_FLUX_Z(Intl.intl("Mass Flux of Droplets in Z Direction"), 45, QuantityType.GAS, 23003328, Intl.intl("Particle"), Particle.class, new MasslessPartFilter()),
    /**The Domain Quantity PART_MPUA*/
    PART_MPUA(Intl.intl("Mass Per Unit Area"), 23, QuantityType.SOLID, 8847377, Intl.intl("Particle"), Particle.class, new MasslessPartFilter()),
    /**The Domain Quantity PART_MPUV*/
    PART_MPUV(Intl.intl("Mass Per Unit Volume"), 4, QuantityType.GAS, 20906177, Intl.intl("Particle"), Particle.class, new MasslessPartFilter()),
    //HVAC
    /**The Domain Quantity HVAC_AIRCOIL_HEAT_EXCHANGE*/
    HVAC_AIRCOIL_HEAT_EXCHANGE(Intl.intl("Heat Exchange Rate for an Aircoil"), 37, QuantityType.HVAC_DUCT, 0, Intl.intl("HVAC"), HvacDuct.class),
    /**The Domain Quantity HVAC_DUCT_DENSITY*/
    HVAC_DUCT_DENSITY(Intl.intl("Density of the Flow in a Duct"), 4, QuantityType.HVAC_DUCT, 0, Intl.intl("HVAC"), HvacDuct.class),
    /**The Domain Quantity HVAC_DUCT_MASS_FLOW*/
    HVAC_DUCT_MASS_FLOW(Intl.intl("Mass Flow in a Duct"), 38, QuantityType.HVAC_DUCT, 0, Intl.intl("HVAC"), HvacDuct.class),
    /**The Domain Quantity HVAC_DUCT_MASS_FRACTION*/
    HVAC_DUCT_MASS_FRACTION(Intl.intl("Mass Fraction of a Species in a Duct"), 18, QuantityType.HVAC_DUCT, 0, Intl.intl("HVAC"), HvacDuct.class, ExSpec.class),
    /**The Domain Quantity HVAC_DUCT_TEMPERATURE*/
    HVAC_DUCT_TEMPERATURE(Intl.intl("Temperature of the Flow in a Duct"), 1, QuantityType.HVAC_DUCT, 0, Intl.intl("HVAC"), HvacDuct.class),
    /**The Domain Quantity HVAC_DUCT_VELOCITY*/
    HVAC_DUCT_VELOCITY(Intl.intl("Velocity of a Duct"), 8, QuantityType.HVAC_DUCT, 0, Intl.intl("HVAC"), HvacDuct.class),
    /**The Domain Quantity HVAC_DUCT_VOLUME_FLOW*/
    HVAC_DUCT_VOLUME_FLOW(Intl.intl("Volumetric Flow in a Duct"), 24, QuantityType.HVAC_DUCT, 0, Intl.intl("HVAC"), HvacDuct.class),
    /**The Domain Quantity HVAC_DUCT_VOLUME_FRACTION*/
    HVAC_DUCT_VOLUME_FRACTION(Intl.intl("Volume Fraction of a Species in a Duct"), 32, QuantityType.HVAC_DUCT, 0, Intl.intl("HVAC"), HvacDuct.class, ExSpec.class),
    /**The Domain Quantity HVAC_FILTER_LOADING*/
    HVAC_FILTER_LOADING(Intl.intl("Loading of a Species in a Filter"), 77, QuantityType.HVAC_NODE, 0, Intl.intl("HVAC"), HvacNode.class, ExSpec.class),
    /**The Domain Quantity HVAC_FILTER_LOSS*/
    HVAC_FILTER_LOSS(Intl.intl("Flow Loss through a Filter"), 28, QuantityType.HVAC_NODE, 0, Intl.intl("HVAC"), HvacNode.class),
    /**The Domain Quantity HVAC_NODE_DENSITY*/
    HVAC_NODE_DENSITY(Intl.intl("Density of the Flow through a Node"), 4, QuantityType.HVAC_NODE, 0, Intl.intl("HVAC"), HvacNode.class),
    /**The Domain Quantity HVAC_NODE_MASS_FRACTION*/
    HVAC_NODE_MASS_FRACTION(Intl.intl("Mass Fraction of a Species in a Node"), 18, QuantityType.HVAC_NODE, 0, Intl.intl("HVAC"), HvacNode.class, ExSpec.class),
    /**The Domain Quantity HVAC_NODE_PRESSURE*/
    HVAC_NODE_PRESSURE(Intl.intl("Pressure of a Node"), 39, QuantityType.HVAC_NODE, 0, Intl.intl("HVAC"), HvacNode.class),
    /**The Domain Quantity HVAC_NODE_TEMPERATURE*/
    HVAC_NODE_TEMPERATURE(Intl.intl("Temperature of the Flow through a Node"), 1, QuantityType.HVAC_NODE, 0, Intl.intl("HVAC"), HvacNode.class),
    /**The Domain Quantity HVAC_NODE_VOLUME_FRACTION*/
    HVAC_NODE_VOLUME_FRACTION(Intl.intl("Volume Fraction of a Species in a Node"), 32, QuantityType.HVAC_NODE, 0, Intl.intl("HVAC"), HvacNode.class, ExSpec.class),
    //Two Objects
    /**The Domain Quantity HVAC_NODE_PRESSURE_DIFFERENCE*/
    HVAC_NODE_PRESSURE_DIFFERENCE(Intl.intl("Pressure Difference between Two Nodes"), 39, QuantityType.HVAC_NODE, 0, Intl.intl("HVAC"), HvacNode.class, HvacNode.class),
    /**The Domain Quantity CELL_U*/
    CELL_U(Intl.intl("Cell U"), 8, QuantityType.GAS, 161),
    /**The Domain Quantity CELL_V*/
    CELL_V(Intl.intl("Cell V"), 8, QuantityType.GAS, 161),
    /**The Domain Quantity CELL_W*/
    CELL_W(Intl.intl("Cell W"), 8, QuantityType.GAS, 161),
    /**The Domain Quantity YPLUS*/
    YPLUS(Intl.intl("Y-plus"), 28, QuantityType.GAS, 17),
    /**The Domain Quantity PDPA*/
    PDPA(Intl.intl("Droplet Diagnostics"), 28, QuantityType.GAS, 1),
    /**The Domain Quantity INTEGRATED_INTENSITY*/
    INTEGRATED_INTENSITY(Intl.intl("Integrated Intensity"), 22, QuantityType.GAS, 23003361),
    /**The Domain Quantity RADIATION_LOSS*/
    RADIATION_LOSS(Intl.intl("Radiation Loss"), 25, QuantityType.GAS, 20906209),
    /**The Domain Quantity CHEMISTRY_ITER*/
    CHEMISTRY_ITER(Intl.intl("Chemistry Subiterations"), 28, QuantityType.GAS, 128);
    
    /**
     * Indicates that a Quantity is deprecated
     */
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface FDSDeprecated {
        /**
         * This holds the FDS version string recorded in the annotation.
         */
        public String vFDS();
        /**
         * This holds the integer version number recorded alongside vFDS.
         */
        public int vPyro();
    }
        /**
     * Implements Predicate for Particles, accepting only those whose type is
     * other than Tracer.
     * 
     */
    private static class MasslessPartFilter implements Predicate<Particle> {
        @Override
        public boolean test(Particle p) {
            // Tracer particles are rejected because the per-area and mass-flux quantities that use
            // this filter need particles with mass.
            return !p.isType(Particle.Type.TRACER);
        }
    
        @Override
        public String toString() {
            // checkArgs shows this string as the error text when the filter rejects a particle.
            return Intl.intl("Particle must have mass.");
        }
    }
    
    
    //Instance fields
    /**The actual name of this Quantity*/
    public final String name;
    /**The type of unit for this Quantity*/
    public final int unitType;
    
    /**
     * The type of this Quantity, such as gas, solid or HVAC
     * 
     * @see QuantityType
     */
    public final QuantityType quantityType;
    /**The objects on which this may be used*/
    public final int outputTypes;
    /**Whether this is only available with the mixture fraction model*/
    public final boolean mixFracOnly;
    /**The category of this Quantity, such as Species*/
    public final String category;
    /**
     * The types that this Quantity can take
     */
    public final Class<? extends IPyroObject>[] requiredTypes;
    /**
     * Predicates on the required types
     */
    public final Predicate[] typeFilters;
    
    /**
     * Creates a Quantity without categorical grouping
     */
    private Quantity(String name, int unitType, QuantityType quantityType, int out) {
        // This path leaves mixFracOnly false and category null, and produces no required types.
        this(name, unitType, quantityType, out, false);
    }
    
    /**
     * Creates a new quantity that takes objects as its arguments
     *
     * @param name The name of the quantity
     * @param unitType The type of unit of the objects; use UnitIDs constants
     * @param quantityType The type of the quantity
     * @param out Where this quantity applies
     * @param category The category of this quantity, like Species
     * @param extras Any objects/predicate pairs this quantity will be linked to
     * and should filter by
     */
    private Quantity(String name, int unitType, QuantityType quantityType, int out, String category, Object... extras) {
        // This path leaves mixFracOnly false and passes the class and predicate list through
        // unchanged.
        this(name, unitType, quantityType, out, false, category, extras);
    }
    
    private Quantity(String name, int unitType, QuantityType quantityType, int out, boolean mixFracOnly) {
        // The varargs are left empty, so quantities built this way take no object arguments and
        // have a null category.
        this(name, unitType, quantityType, out, mixFracOnly, null);
    }
    
    /**
     * Creates a new quantity that takes objects as its arguments
     *
     * @param name The name of the quantity
     * @param unitType The type of unit of the objects; use UnitIDs constants
     * @param quantityType The type of the quantity
     * @param out Where this quantity applies
     * @param mixFracOnly Whether this quantity only applies with mixture
     * fraction model
     * @param category The category of this quantity, like Species
     * @param extras Any objects/predicate pairs this quantity will be linked to
     * and should filter by
     */
    private Quantity(String name, int unitType, QuantityType quantityType, int out, boolean mixFracOnly, String category, Object... extras) {
        this.name = name;
        this.unitType = unitType;
        this.quantityType = quantityType;
        this.outputTypes = out;
        this.mixFracOnly = mixFracOnly;
        this.category = category;
        
        List<Class<? extends IPyroObject>> types = new ArrayList<>();
        List<Predicate> filters = new ArrayList<>();
        // extras is read as a sequence of class arguments, each optionally followed by its own
        // Predicate. For example (HvacNode.class, ExSpec.class) yields two required types with
        // always-true filters, while (Particle.class, new MasslessPartFilter()) yields one
        // required type guarded by that filter.
        for (int i = 0; i < extras.length;) {
            // Every entry that is not consumed as a filter must be a Class, or this cast throws
            // ClassCastException and the enum constant fails to initialize. That failure breaks
            // the whole enum when it is first loaded.
            Class pyrotype = (Class) extras[i++];
            // Without an explicit filter, the argument is checked by type alone, so requiredTypes
            // and typeFilters always have the same length and line up index by index.
            Predicate filter = Predicates.alwaysTrue();
            // A Predicate is only taken as a filter when it directly follows a class. A Predicate
            // in first position, or two in a row, reaches the Class cast above and fails.
            if (i < extras.length && extras[i] instanceof Predicate) {
                filter = (Predicate) extras[i];
                i++;
            }
            types.add(pyrotype);
            filters.add(filter);
        }
        
        // Constants built without extras end up with an empty requiredTypes array, never null. The
        // other methods rely on that to treat a length of zero as a static quantity.
        requiredTypes = types.toArray(new Class[types.size()]);
        typeFilters = filters.toArray(new Predicate[filters.size()]);
    }
    
    /**
     * Indicates whether this Quantity has been deprecated
     */
    public boolean isDeprecated() {
        try {
            // The check goes through the public static field of the same name, because
            // @FDSDeprecated is placed on the enum constant's field and is only visible at runtime
            // through RUNTIME retention. Renaming a constant keeps this lookup working, since
            // name() tracks the field.
            return Quantity.class.getField(name()).isAnnotationPresent(
                    FDSDeprecated.class);
        } catch (NoSuchFieldException ex) {
            // Every constant has a matching public field, so this branch is not expected to be
            // reached. When assertions are disabled it falls through and reports the quantity as
            // not deprecated.
            assert (false);
        }
        return false;
    }
    
    /**
     * Creates a static quantity which cannot be associated with FDS objects
     * <p>
     * This method throws an assertion error if <code>requiredTypes.length
     * !=0</code>
     * </p>
     * @return A quantity
     */
    public StaticQuantity create() {
        // Static creation is only meaningful for quantities that need no objects. When assertions
        // are disabled, calling it on an object quantity still builds a StaticQuantity.
        assert (requiredTypes.length == 0);
        return new StaticQuantity(this);
    }
    
    /**
     * Creates a non-static quantity which can be associated with FDS objets
     * <p> 
     * This method throws an assertion error if any arguments don't match the
     * linked objects for this Quantity
     * </p>
     * @param items Pyro objects this quantity should use, like Species
     * @return A Quantity
     */
    public ObjectQuantity create(IPyroObject... items) {
        // The assertion rejects an empty call. A quantity with no required types must use create()
        // instead, and create(Collection) accepts either kind. When assertions are disabled,
        // nothing here checks the arguments before construction.
        assert (items.length > 0 && isValidArgs(items));
        return new ObjectQuantity(this, items);
    }
    
    /**
     * Creates an object quantity, or else any static quantity
     * <p>
     * This method throws an assertion error if any arguments don't match the
     * linked objects for this Quantity
     * </p>
     * @param items to be converted to an array
     * @return A Quantity
     */
    public IQuantity create(Collection<? extends IPyroObject> items) {
        // An empty collection gives a zero-length array. This is valid only for quantities with no
        // required types, and for those the call returns a StaticQuantity.
        IPyroObject[] arr = items.toArray(new IPyroObject[items.size()]);
        assert (isValidArgs(arr));
        // The choice between the two results is based on this quantity's own argument count, not
        // on the size of the collection.
        if (requiredTypes.length > 0)
            return new ObjectQuantity(this, arr);
        else
            return new StaticQuantity(this);
    }
    
    /**
     * @return Whether the objects could be used as the arguments for this
     * quantity
     * @param objects An array which should be the length and contain the types
     * of this Quantity's arguments
     */
    public boolean isValidArgs(IPyroObject... objects) {
        // This converts any failure from checkArgs, including one thrown by a filter, into false.
        // The messages are only available by calling checkArgs directly.
        try {
            checkArgs(objects);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * @throws Exception If the arguments don't have the length and types of
     * the objects this Quantity needs, or fail its filters
     * @param objects An array which should be the length and contain the types
     * of this Quantity's arguments
     */
    public void checkArgs(IPyroObject... objects) throws Exception {
        // Both the count and the order matter. Argument i is checked against requiredTypes[i], so
        // for HVAC_NODE_PRESSURE_DIFFERENCE exactly two HvacNode objects are needed.
        if (objects.length != requiredTypes.length)
            throw new Exception(String.format(Intl
                    .intl("%d objects must be specified."), requiredTypes.length));
        for (int i = 0; i < objects.length; i++) {
            Class pyrotype = requiredTypes[i];
            // The reported index is zero-based. A bad second argument is therefore reported as
            // object 1.
            if (!pyrotype.isInstance(objects[i])) 
                throw new Exception(String.format(Intl
                    .intl("Object %1$d must be a %2$s."), i, 
                        TVEntryPoints.ep(pyrotype).getCategoryName()));
            // The filter runs only after the instance check has passed, so a filter such as
            // MasslessPartFilter always receives an object of its declared type.
            if (!typeFilters[i].test(pyrotype.cast(objects[i]))) {
                // The filter's toString() supplies the user-facing message. Each filter should
                // override it with readable text, as MasslessPartFilter does.
                throw new Exception(typeFilters[i].toString());
            }
        }
    }
    
    /**
     * @return The number of arguments this quantity accepts
     */
    public int getNumArgs() {
        // This also serves as the length that checkArgs demands of its argument array.
        return requiredTypes.length;
    }
}
