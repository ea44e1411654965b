/*
 * Writes one BNDF record per requested boundary quantity. It may also write one shared PROP record
 * when pressure coefficient or gauge heat flux quantities carry extra settings. That PROP is built
 * first so its generated ID is known when the BNDF records are rendered, and those records link to
 * it through `PROP_ID`. The PROP record itself is rendered last, after all BNDF records.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.output.Boundaries;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.QuantityMap;

public class BoundariesRenderer extends AFDS6Renderer {

    private final QuantityMap d_quantityMap;
    private final FDSNameMap d_nameMap;

    public BoundariesRenderer(QuantityMap quantityMap, FDSNameMap nameMap) {
        d_quantityMap = quantityMap;
        d_nameMap = nameMap;
    }

    // Pyro Type:
    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
        types.add(Boundaries.class);
    }

    /**
     * Creates a quantity instance so it can be compared against the boundary's quantity set with
     * `contains` and `equals`.
     */
    private static IQuantity sQuantity(Quantity q) {
        return q.create();
    }

    @Override
    public boolean render(IFDSRecordRenderer rec, IPyroObject iObj) {
        Boundaries bounds = (Boundaries) iObj;

        boolean renderCharVel = false;
        boolean renderGaugeProps = false;

        FDSRenderRecord prop = null;
        String propID = null;
        if (bounds.getQuantities().contains(sQuantity(Quantity.PRESSURE_COEFFICIENT)) ||
                bounds.getQuantities().contains(sQuantity(Quantity.GAUGE_HEAT_FLUX)))
        {
            prop = FDS6Const.newRenderRecord("PROP");
            if (bounds.getQuantities().contains(sQuantity(Quantity.PRESSURE_COEFFICIENT)) &&
                    bounds.getPressCoeffCharVel() != null)
            {
                prop.setValue("CHARACTERISTIC_VELOCITY", bounds.getPressCoeffCharVel(), false);
                // Checks that the record actually holds the value, rather than assuming it, so the
                // BNDF is linked only when the property was kept.
                renderCharVel = prop.contains("CHARACTERISTIC_VELOCITY");
            }
            if (bounds.getQuantities().contains(sQuantity(Quantity.GAUGE_HEAT_FLUX))) {
                // An emissivity of exactly 0.9 is not written; if the temperature is also null, no
                // gauge properties are recorded.
                if (bounds.getGaugeEmissivity() != 0.9) {
                    prop.setValue("GAUGE_EMISSIVITY", Double.valueOf(bounds.getGaugeEmissivity()), false);
                }
                if (bounds.getGaugeTemperature() != null) {
                    prop.setValue("GAUGE_TEMPERATURE", bounds.getGaugeTemperature(), false);
                }
                renderGaugeProps = prop.contains("GAUGE_EMISSIVITY") || prop.contains("GAUGE_TEMPERATURE");
            }

            // An empty PROP is dropped and `propID` stays null, so no BNDF gets a `PROP_ID`.
            if (!prop.empty()) {
                // The ID is generated through the name map from the base `BNDF_PROP`.
                propID = d_nameMap.generateName("PROP", "BNDF_PROP");
                prop.setValue("ID", propID);
            }
            else {
                prop = null;
            }
        }

        for (IQuantity q : bounds.getQuantities()) {
            FDSRenderRecord bndf = FDS6Const.newRenderRecord("BNDF");
            // Only quantity, particle and species properties are mapped; the other slots are
            // passed as null.
            d_quantityMap.renderQuantity(
                    bndf,
                    "QUANTITY", "PART_ID", "SPEC_ID",
                    null,
                    null,
                    null,
                    q);

            // The link is added per quantity: with gauge heat flux at emissivity 0.9 and no
            // temperature, that BNDF stays unlinked even when a pressure coefficient PROP exists.
            if (prop != null &&
                    (q.equals(sQuantity(Quantity.PRESSURE_COEFFICIENT)) && renderCharVel ||
                    q.equals(sQuantity(Quantity.GAUGE_HEAT_FLUX)) && renderGaugeProps))
            {
                bndf.setValue("PROP_ID", propID);
            }
            rec.render(bndf, bounds);
        }
        if (prop != null) {
            rec.render(prop, bounds);
        }

        // Reports rendering whenever at least one quantity exists, since each one produced a BNDF
        // record.
        return !bounds.getQuantities().isEmpty();
    }

}
