/*
 * Turns each HOLE record into a Hole object with a box geometry from XB, then sets its color,
 * visibility, evacuation settings and custom properties and expands MULT_ID copies. Each record is
 * fully handled inside process, with nothing deferred to a later step. The shared PinConnParser is
 * handed the record's device or control input for later retrieval.
 */
package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.geom.Hole;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.util.Pair;

public class HoleParser extends AFDSObjParser
{
    private final PinConnParser d_pinConns;
    
    //============================================================
    //============================================================
    public HoleParser(
        FDS6ParsingInfo v,
        PinConnParser pinConns )
    {
        super(v);
        d_pinConns = pinConns;
    }

    //============================================================
    //============================================================
    public void getRecordTypes( Set<String> s )
    {
        s.add( "HOLE" );
    }

    //============================================================
    //============================================================
    public void getUnsupportedFields( String rec, Map<String,String> m )
    {
    }

    //============================================================
    //============================================================
    public boolean process( FDSParseRecord rec )
        throws FDSRecordFormatException
    {
        String name = generateName( rec, "ID", Intl.intl("Hole") );
        AABoxGeom box = parseXBGeom( rec, "HOLE", "XB", true );
        Hole obj = new Hole( name, GeomNodeUtil.newNode(box) );

        {
            Color clr = parseColor( rec, "RGB", "COLOR", "TRANSPARENCY", false );
            // The identity check against INVISIBLE_COLOR marks a hole that is hidden and has no
            // colors; any other result, including null, becomes its color.
            if( clr == INVISIBLE_COLOR )
            {
                obj.setVisible( false );
                obj.setColors( (Color)null );
            }
            else
                obj.setColors( clr );
        }

        obj.setEvac( parseEvac( rec, "EVACUATION", "MESH_ID" ) );

        // Registers the record's DEVC_ID or CTRL_ID with d_pinConns for later retrieval.
        markSingleInputForRetrieval( rec, obj, d_pinConns, "DEVC_ID", "CTRL_ID" );

        parseCustomFDSProps( obj, rec );

        // The hole and any MULT_ID copies are added under the name returned in pf.v1.
        Pair<String,List<Hole>> pf = applyMult( rec, "MULT_ID", obj );
        addObjects( pf.v1, pf.v2 );

        return true;
    }
}
