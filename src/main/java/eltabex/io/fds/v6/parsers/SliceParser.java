/*
 * Turns each SLCF record into a PlanarSlice and adds it to the container's slice list. process
 * first resolves the output quantity, then picks the plane from PBX, PBY or PBZ, then rejects a
 * slice the list already contains. It returns true only when a slice was added, and false when the
 * record was ignored.
 */
package eltabex.io.fds.v6.parsers;

import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.SliceList;
import eltabex.domain.quantity.IQuantity;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitDouble;

public class SliceParser extends AFDS6Parser {

    public SliceParser(FDS6ParsingInfo info) {
        super(info);
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("SLCF");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> fields) {
        // The type argument is not checked because SLCF is the only record type this parser
        // registers.
        fields.put("CELL_CENTERED", "UNSUPPORTED");
        fields.put("MAXIMUM_VALUE", "UNSUPPORTED");
        fields.put("MESH_NUMBER", "UNSUPPORTED");
        fields.put("MINIMUM_VALUE", "UNSUPPORTED");
        fields.put("QUANTITY2", "UNSUPPORTED");
        fields.put("VELO_INDEX", "UNSUPPORTED");
    }

    @Override
    public boolean process(FDSParseRecord r) throws FDSRecordFormatException {

        boolean isVector = r.getBoolean("VECTOR", true);
        // The quantity is resolved before the plane. If it fails, the record is dropped with no
        // slice built and false is returned.
        IQuantity q = parseQuantity(r,
                "QUANTITY", "PART_ID",
                "SPEC_ID", null,
                null, null,
                128,
                Intl.intl("SLCF ignored"),
                true, false);
        if (q == null) {
            return false;
        }

        // slice plane axis: 0 = x, 1 = y, 2 = z
        PlanarSlice s = null;
        // PBX takes precedence, then PBY, then PBZ. For example, a record with PBY=1.5 and PBZ=2
        // yields an axis 1 slice at 1.5.
        UnitDouble tmp = r.getUnitDouble("PBX");
        if (tmp != null) {
            s = new PlanarSlice(0, tmp, q, isVector);
        } else {
            tmp = r.getUnitDouble("PBY");
            if (tmp != null) {
                s = new PlanarSlice(1, tmp, q, isVector);
            } else {
                tmp = r.getUnitDouble("PBZ");
                if (tmp != null) {
                    s = new PlanarSlice(2, tmp, q, isVector);
                }
            }
        }

        if (s != null) {
            SliceList list = getContainer().getSlcfList();
            // Duplicates are whatever the list's contains reports as already present; they return
            // false and are not flagged as added.
            if (list.contains(s)) {
                addWarning(r,
                        Intl.intl("Invalid SLCF record: Duplicate definition"),
                        Intl.intl("Ignoring duplicate record."));
                return false;
            }
            list.add(s);
            flagObjectAdded(s);
            return true;
        } else {
            // Reached when none of PBX, PBY or PBZ is given.
            addWarning(r,
                    Intl.intl("Unsupported Slice type encountered."),
                    Intl.intl("Ignoring Slice record."));
            return false;
        }
    }
}
