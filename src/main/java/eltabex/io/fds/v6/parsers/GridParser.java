/*
 * Turns MESH records, and the TRNX, TRNY and TRNZ records that stretch their cells, into Grid
 * objects. process only stores a TempGridInfo for each MESH and a TRNCard for each transformation,
 * keyed by zero-based mesh index. Nothing is built until done is called, so each mesh is matched
 * with all of its cards only after every record has been read. done then walks the stored meshes
 * in order and builds either a uniform Grid or one with per-axis cell sizes from applyTransform.
 * It copies the remaining settings, expands MULT_ID copies and adds the results to the container's
 * grid list.
 */
package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.BaseUnit;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

public class GridParser extends AFDS6Parser
{
    /**
     * Parsed MESH records in input order; a record's position in this list is the zero-based mesh
     * index that the keys of d_xformInfos refer to.
     */
    private final List<TempGridInfo> d_gridInfos;
    /**
     * Transformation cards for each zero-based mesh index; a mesh with no entry gets uniform
     * cells.
     */
    private final Map<Integer,TransformInfo> d_xformInfos;
    
    /**
     * Name kept when a MESH record has no ID or an empty one.
     */
    private static final String s_defGridName = "Mesh";
    
    //============================================================
    //============================================================
    public GridParser( FDS6ParsingInfo v )
    {
        super(v);
        d_gridInfos = new ArrayList<TempGridInfo>();
        d_xformInfos = new HashMap<Integer,TransformInfo>();
    }

    //============================================================
    //============================================================
    public void getRecordTypes( Set<String> s )
    {
        s.add( "MESH" );
        s.add( "TRNX" );
        s.add( "TRNY" );
        s.add( "TRNZ" );
    }

    //============================================================
    //============================================================
    public void getUnsupportedFields( String rec, Map<String,String> m )
    {
        // Each entry maps a field name to the text reported for it; none of these MESH fields are
        // imported.
        m.put( "LEVEL", "UNSUPPORTED" );
        m.put("MPI_PROCESS", "UNSUPPORTED");
        m.put("SYNCHRONIZE", "FDS Version 6.3");
    }

    //============================================================
    //============================================================
    public boolean process( FDSParseRecord rec )
        throws FDSRecordFormatException
    {
        // TRNX, TRNY and TRNZ share one handler, with the axis passed as 0, 1 or 2 to pick the
        // list in TransformInfo.d_trn.
        if( rec.getType().equals("MESH") )
            return processMeshRec( rec );
        else if( rec.getType().equals("TRNX") )
            return processTRN( rec, 0 );
        else if( rec.getType().equals("TRNY") )
            return processTRN( rec, 1 );
        else if( rec.getType().equals("TRNZ") )
            return processTRN( rec, 2 );

        // Only reached for a record type that getRecordTypes does not list.
        assert( false );
        return false;
    }

    //============================================================
    //============================================================
    private boolean processMeshRec( FDSParseRecord rec )
        throws FDSRecordFormatException
    {
        // A false return leaves the record unconverted; the warning tells the user it goes to the
        // additional records section instead of becoming a Grid.
        boolean cyl = rec.get( "CYLINDRICAL", true );
        if( cyl )
        {
            addWarning(
                rec,
                Intl.intl("EltaBex does not currently support cylindrical grids."),
                Intl.intl("Adding record to \"Additional Records\" section.") );
            return false;
        }

        TempGridInfo gi = new TempGridInfo( rec );
        String ss = rec.get( "ID" );
        if( ss != null && !ss.equals("") )
            gi.d_gridName = ss;

        gi.d_fyi = rec.getString( "FYI", false );

        gi.d_color = parseColor( rec, "RGB", "COLOR", null, false );

        // parseXB returns the lower and upper corners as a two-element array.
        UnitPoint3D[] mb = parseXB( rec, "MESH", "XB", true );
        gi.d_min = mb[0];
        gi.d_max = mb[1];

        // IJK must hold three integers, the cell counts along x, y and z; for a transformed axis
        // the count also sets the length of its cell-size array.
        FDSArray ijk = rec.getArray( "IJK", true );
        gi.d_div = new int[] {
            (Integer)ijk.get(0),
            (Integer)ijk.get(1),
            (Integer)ijk.get(2)
        };

        // A null result leaves the matching Grid setting untouched in createGrids.
        gi.d_evacuation = rec.getBoolean( "EVACUATION" );
        gi.d_evacHumans = rec.getBoolean( "EVAC_HUMANS" );
        gi.d_evacZOffset = rec.getUnitDouble( "EVAC_Z_OFFSET" );

        parseCustomFDSProps( gi, rec );

        // Only stored here; the Grid is built in done, once all TRN records are known.
        d_gridInfos.add( gi );
        return true;
    }

    //============================================================
    //============================================================
    private boolean processTRN( FDSParseRecord rec, int axis )
        throws FDSRecordFormatException
    {
        TRNCard card = new TRNCard( rec );

        int mn;
        // MESH_NUMBER is one-based, so MESH_NUMBER=1 maps to index 0. Without it, the card goes to
        // the index the next MESH record will take, d_gridInfos.size(): for example 2 when two
        // meshes have already been parsed.
        if( rec.contains("MESH_NUMBER") )
            mn = rec.getInteger("MESH_NUMBER") - 1;
        else
            mn = d_gridInfos.size();

        // IDERIV defaults to 0; any other value only draws a warning in applyTransform.
        card.d_ideriv = (rec.contains("IDERIV"))
            ? rec.getInteger("IDERIV", false) : 0;
        // Both CC and PC are required; a record missing either one is rejected.
        if( rec.contains("CC") && rec.contains("PC") )
        {
            card.cc = rec.get("CC", false);
            card.pc = rec.get("PC", false);
        }
        else
        {
            throw new FDSRecordFormatException( rec,
                String.format(
                    Intl.intl("Each Mesh transformation must specify %1$s and %2$s."),
                    "CC",
                    "PC" ) );
        }

        // The per-mesh entry is created by the first card for that mesh; later cards append in
        // record order, and applyTransform requires that order to be increasing.
        TransformInfo ti = d_xformInfos.get( mn );
        if( ti == null )
        {
            ti = new TransformInfo();
            d_xformInfos.put( mn, ti );
        }

        ti.d_trn[axis].add( card );
        return true;
    }

    //============================================================
    //============================================================
    public void done()
        throws FDSRecordFormatException
    {
        createGrids();
    }

    //============================================================
    //============================================================
    private void createGrids()
        throws FDSRecordFormatException
    {
        GridList gm = (GridList)
            (getContainer().getGridManager());

        for( int i=0; i<d_gridInfos.size(); ++i )
        {
            TempGridInfo gi = d_gridInfos.get( i );
            // i is also the key processTRN uses, so mesh i picks up the cards given for index i.
            TransformInfo ti = d_xformInfos.get( i );

            Grid gg;
            // Without transformations, the Grid is built from the bounds and the three cell counts
            // alone.
            if( ti == null )
                gg = new Grid(
                    gi.d_gridName,
                    gi.d_min,
                    gi.d_max,
                    gi.d_div[0],
                    gi.d_div[1],
                    gi.d_div[2] );
            else
                gg = createTransformedGrid( gi, ti );

            gg.setFYI( gi.d_fyi );

            gg.setColor( gi.d_color );

            gg.setCustomFDSProps( gi.d_CustomFDSProps );

            if( gi.d_evacuation != null )
                gg.setEvacuation( gi.d_evacuation );

            if( gi.d_evacHumans != null )
                gg.setEvacHumans( gi.d_evacHumans );

            if( gi.d_evacZOffset != null )
                gg.setEvacZOffset( gi.d_evacZOffset );

            {
                // applyMult expands MULT_ID into copies of gg, returning a name in v1 and the
                // grids in v2.
                Pair<String,List<Grid>> pmg =
                    applyMult( gi.rec, "MULT_ID", gg );
                // An empty result adds nothing for this mesh.
                if( pmg.v2.isEmpty() )
                    continue;

                for( Grid g : pmg.v2 )
                {
                    autoRename( g );
                    flagObjectAdded( g );
                }

                // A single grid is added directly; several are wrapped in a nested GridList named
                // by pmg.v1, so the copies stay together.
                if( pmg.v2.size() == 1 )
                {
                    gm.add( pmg.v2.get(0) );
                }
                else
                {
                    GridList lgm = new GridList( pmg.v1 );
                    lgm.addAll( pmg.v2 );
                    gm.add( lgm );
                }
            }
        }
    }

    //============================================================
    //============================================================
    private Grid createTransformedGrid(
        TempGridInfo gi,
        TransformInfo ti )
        throws FDSRecordFormatException
    {
        @SuppressWarnings("unchecked")
        final UnitDouble[][] divs = new UnitDouble[3][];
        // Bounds are split into per-axis values so each axis is handled on its own; an axis with
        // no cards gets uniform divisions.
        final UnitDouble[] min = new UnitDouble[] {
                gi.d_min.xu(), gi.d_min.yu(), gi.d_min.zu() };
        final UnitDouble[] max = new UnitDouble[] {
                gi.d_max.xu(), gi.d_max.yu(), gi.d_max.zu() };
        for( int i=0; i<3; ++i )
        {
            if( !ti.d_trn[i].isEmpty() )
                divs[i] = applyTransform( ti.d_trn[i], gi.d_div[i], min[i], max[i] );
            else
                divs[i] = Grid.makeUniformDivisions( gi.d_div[i], min[i], max[i] );
        }

        return new Grid(
            gi.d_gridName,
            gi.d_min,
            gi.d_max,
            divs[0],
            divs[1],
            divs[2] );
    }

    //============================================================
    //============================================================
    private UnitDouble[] applyTransform(
        List<TRNCard> trns, int count, UnitDouble min, UnitDouble max )
        throws FDSRecordFormatException
    {
        // All lengths are read in metres, so the cell sizes also come out in metres.
        BaseUnit unit = SI.METER;

        UnitDouble last_cc = null;
        UnitDouble last_pc = null;

        for( TRNCard t : trns )
        {
            if( t.d_ideriv != 0 )
            {
                addWarning( t.d_rec,
                    Intl.intl("EltaBex only supports piece-wise linear mesh transformations."),
                    Intl.intl("Treating transformation as a piece-wise linear coordinate.") );
            }

            // Every CC and PC must lie within the mesh bounds on this axis, inclusive.
            if( t.cc.compareTo(min) < 0 || t.cc.compareTo(max) > 0 ||
                t.pc.compareTo(min) < 0 || t.pc.compareTo(max) > 0 )
            {
                throw new FDSRecordFormatException( t.d_rec,
                    String.format(
                        Intl.intl("%1$s and %2$s must be between %3$g and %4$g inclusive."),
                        "CC",
                        "PC",
                        min.getValue(unit),
                        max.getValue(unit) ) );
            }

            // Both sequences must rise strictly from card to card; an equal or smaller value
            // throws.
            if( (last_cc != null && t.cc.compareTo(last_cc) <= 0)
                || (last_pc != null && t.pc.compareTo(last_pc) <= 0) )
            {
                throw new FDSRecordFormatException( t.d_rec,
                    String.format(
                        Intl.intl("%1$s and %2$s must be specified in increasing order."),
                        "CC",
                        "PC" )
                );
            }

            last_cc = t.cc;
            last_pc = t.pc;
        }

        UnitDouble[] out = new UnitDouble[count];
        int cur_count = 0;

        double min_d = min.getValue( unit );
        double max_d = max.getValue( unit );
        double last_pc_d = min_d;
        double last_cc_d = min_d;

        // div is cells per metre of the axis; a stretch of CC length L gets round(L*div) cells.
        double div = count / (max_d - min_d);
        int fill_count;
        double cur_cc_d, cur_pc_d;

        for( TRNCard t : trns )
        {
            cur_cc_d = t.cc.getValue( unit );
            cur_pc_d = t.pc.getValue( unit );
            // Example: min 0, max 10, count 10 and one card with CC 5 and PC 2. div is 1, so this
            // card fills 5 cells of 2/5 = 0.4 each, covering physical 0 to 2.
            fill_count = (int)Math.round( (cur_cc_d - last_cc_d) * div );

            Arrays.fill(
                out,
                cur_count,
                cur_count+fill_count,
                new UnitDouble(
                    (cur_pc_d - last_pc_d) / (double)fill_count,
                    unit ) );

            last_pc_d = cur_pc_d;
            last_cc_d = cur_cc_d;
            cur_count += fill_count;
        }

        // The remaining cells span from the last PC to max. In the example, 5 cells of (10-2)/5 =
        // 1.6 each, so all sizes add up to 10.
        fill_count = count - cur_count;
        Arrays.fill(
            out,
            cur_count,
            cur_count+fill_count,
            new UnitDouble(
                (max_d - last_pc_d) / (double)fill_count,
                unit ) );

        return out;
    }

    //============================================================
    //============================================================
    private static class TempGridInfo
        implements ICustomFDSPropsContainer
    {
        /**
         * Source record, kept so createGrids can apply MULT_ID from it.
         */
        public final FDSParseRecord rec;
        public String d_gridName;
        public String d_fyi;
        public Color d_color;
        public UnitPoint3D d_min;
        public UnitPoint3D d_max;
        public int[] d_div;
        public Boolean d_sync;
        public Boolean d_evacuation;
        public Boolean d_evacHumans;
        public UnitDouble d_evacZOffset;
        public CustomFDSProps d_CustomFDSProps;

        /**
         * Starts with the default name and empty custom properties until the record supplies
         * others.
         */
        public TempGridInfo( FDSParseRecord rec0 )
        {
            rec = rec0;
            d_gridName = s_defGridName;
            d_CustomFDSProps = CustomFDSProps.EMPTY;
        }

        //============================================================
        //============================================================
        @Override
        public void getCustomFDSTypes( Collection<String> cc )
        {
            cc.add("MESH");
        }

        //============================================================
        //============================================================
        @Override
        public void setCustomFDSProps( String typ, CustomFDSProps cpm )
        {
            // One slot serves every type, since only MESH is reported by getCustomFDSTypes.
            d_CustomFDSProps = cpm;
        }

        //============================================================
        //============================================================
        @Override
        public CustomFDSProps getCustomFDSProps( String typ )
        {
            return d_CustomFDSProps;
        }
    }

    //============================================================
    //============================================================
    private static class TransformInfo
    {
        /**
         * One card list per axis: 0 for TRNX, 1 for TRNY, 2 for TRNZ.
         */
        public List<TRNCard>[] d_trn = new ArrayList[3];
        public TransformInfo()
        {
            d_trn[0] = new ArrayList<TRNCard>();
            d_trn[1] = new ArrayList<TRNCard>();
            d_trn[2] = new ArrayList<TRNCard>();
        }
    }

    //============================================================
    //============================================================
    private static class TRNCard
    {
        /**
         * Kept so warnings and errors raised in applyTransform point at this TRN record.
         */
        public final FDSParseRecord d_rec;
        public int d_ideriv;
        /**
         * processTRN either sets both CC and PC or throws, so both are set on every stored card.
         */
        public UnitDouble cc;
        public UnitDouble pc;

        public TRNCard( FDSParseRecord rec )
        {
            d_rec = rec;
        }
    }
}
