/*
 * Imports a sectioned text file of groups, materials and axis-aligned boxes into the model. open
 * reads the file line by line. A bracketed header line picks which parser handles the non-empty
 * lines after it, and each parser reads one line with a StreamTokenizer through the shared read
 * helpers. Groups and materials are kept in lists whose positions, in file order, are the indexes
 * that later lines use. Solids and holes are attached to their group as they are parsed. Once
 * reading ends, groups are nested, and the top-level groups and the new materials are added to the
 * model.
 */
package eltabex.io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.Serialized;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.util.LinkedIdentityHashMap;

public class BimImporter
{



    /**
     * Section codes held in parseType. Its starting value -1 matches none of them, so lines before
     * the first header are read but ignored.
     */
    private static final int PT_GROUPS = 0;
    private static final int PT_MATERIALS = 1;
    private static final int PT_WALLS = 2;
    private static final int PT_SLABS = 3;
    private static final int PT_FURNISHINGS = 4;
    private static final int PT_HOLES = 5;



    public static void open (Serialized ser, String filename) throws IOException
    {
        final Surface SURF_INERT = ser.surfmgr.get(PredefSurf.INERT);

        int parseType = -1;
        int lineNum = 0;
        // Each group's parent index is kept until all groups exist, so a group may name a parent
        // listed after it. Solids, however, need their group to be read already.
        Map<ModelComposite,Integer> groupParentInds = new LinkedIdentityHashMap();
        List<ModelComposite> groups = new ArrayList();
        List<Surface> materials = new ArrayList();
        List<FDSObject> obsts = new ArrayList();
        List<FDSObject> holes = new ArrayList();
        List<FDSObject> furnishings = new ArrayList();
        List<FDSObject> slabs = new ArrayList();

        try
        {
            try(BufferedReader r = new BufferedReader(new FileReader(filename)))
            {
                String line;
                while ((line = r.readLine()) != null)
                {
                    lineNum++;
                    line = line.trim();
                    // Headers must match exactly after trimming. A header with extra text or
                    // different case falls through to default and is parsed as data of the current
                    // section.
                    switch (line)
                    {
                        case "[groups]":
                            parseType = PT_GROUPS;
                            break;
                        case "[materials]":
                            parseType = PT_MATERIALS;
                            break;
                        case "[walls]":
                            parseType = PT_WALLS;
                            break;
                        case "[slabs]":
                            parseType = PT_SLABS;
                            break;
                        case "[furnishings]":
                            parseType = PT_FURNISHINGS;
                            break;
                        case "[holes]":
                            parseType = PT_HOLES;
                            break;
                        default:
                            if (line.length() > 0)
                            {
                                FDSObject obj;
                                switch (parseType)
                                {
                                    case PT_GROUPS:
                                    {
                                        ModelComposite group = parseGroup(line, groupParentInds);
                                        if (group != null)
                                            groups.add(group);
                                        break;
                                    }
                                    case PT_MATERIALS:
                                    {
                                        Surface material = parseMaterial(line);
                                        // a name the model has already stands for the model's surface
                                        if (material != null)
                                            materials.add(ser.surfmgr.get(material.getName()) != null
                                                ? ser.surfmgr.get(material.getName()) : material);
                                        break;
                                    }
                                    case PT_WALLS:
                                        // Walls, slabs and furnishings share one line format, and
                                        // all fall back to the inert surface when their material
                                        // index is -1.
                                        obj = parseSolid(line, groups, SURF_INERT, materials);
                                        if (obj != null)
                                            obsts.add(obj);
                                        break;
                                    case PT_SLABS:
                                        obj = parseSolid(line, groups, SURF_INERT, materials);
                                        if (obj != null)
                                            slabs.add(obj);
                                        break;
                                    case PT_FURNISHINGS:
                                        obj = parseSolid(line, groups, SURF_INERT, materials);
                                        if (obj != null)
                                            furnishings.add(obj);
                                        break;
                                    case PT_HOLES:
                                        obj = parseHole(line, groups);
                                        if (obj != null)
                                            holes.add(obj);
                                        break;
                                }
                            }
                            break;
                    }
                }
            }
        }
        catch (IOException ex)
        {
            // The caught exception is not chained, so only its message is kept. lineNum is still 0
            // when the file cannot be opened.
            throw new IOException(String.format(Intl.intl("Error on line %d: %s"), lineNum, ex.getMessage()));
        }

        List<ModelComposite> topList = new ArrayList();
        // Nests each group under the group at its parent index, or makes it top level when that
        // index is -1. Only top-level groups are added to the model; the rest reach it through
        // them.
        for (Map.Entry<ModelComposite,Integer> mapEntry : groupParentInds.entrySet())
        {
            if (mapEntry.getValue() == -1)
                topList.add(mapEntry.getKey());
            else
                groups.get(mapEntry.getValue()).add(mapEntry.getKey());
        }

        // Materials are added even if no solid uses them; those the model has are not added again.
        ser.surfmgr.addAll(materials.stream().filter(m -> m.getDomain() == null).collect(Collectors.toList()));
        ser.obstructions.addAll(topList);
    }




    /**
     * Numbers come back as TT_NUMBER tokens and ':' comes back as its own character token. A
     * double-quoted name comes back as '"' with its text in sval, which is what the read helpers
     * check for.
     */
    private static StreamTokenizer newTokenizer (String str)
    {
        StreamTokenizer stok = new StreamTokenizer(new StringReader(str));
        stok.eolIsSignificant(false);
        stok.lowerCaseMode(false);
        stok.parseNumbers();
        stok.quoteChar('"');
        return stok;
    }

    /**
     * Reads the next token and throws if its type differs. Each helper therefore consumes one
     * token, and a short or misordered line fails at the first mismatch.
     */
    private static void checkToken (StreamTokenizer stok, int token) throws IOException
    {
        if (stok.nextToken() != token)
            throw new IOException(Intl.intl("Could not read file"));
    }

    private static String readString (StreamTokenizer stok) throws IOException
    {
        checkToken(stok, '"');
        return stok.sval;
    }

    private static double readDouble (StreamTokenizer stok) throws IOException
    {
        checkToken(stok, StreamTokenizer.TT_NUMBER);
        return stok.nval;
    }

    private static int readInt (StreamTokenizer stok) throws IOException
    {
        checkToken(stok, StreamTokenizer.TT_NUMBER);
        // nval is a double, and the cast truncates toward zero, so 2.7 is read as 2.
        return (int) stok.nval;
    }

    private static void skipChar (StreamTokenizer stok, char ch) throws IOException
    {
        checkToken(stok, (int) ch);
    }

    /**
     * Expects index : parentIndex "name". For example, 1: 0 "Level 1" makes a group under the
     * first group line. Tokens after the name are not read.
     */
    private static ModelComposite parseGroup (String line, Map<ModelComposite,Integer> parentInds) throws IOException
    {
        StreamTokenizer stok = newTokenizer(line);
        int ind = readInt(stok);
        skipChar(stok, ':');
        int parentInd = readInt(stok);
        String name = readString(stok);

        ModelComposite ret = new ModelComposite(name);
        parentInds.put(ret, parentInd);
        return ret;
    }

    /**
     * Expects index : "name". The returned surface is new, and open decides whether a same-named
     * model surface is used in its place.
     */
    private static Surface parseMaterial (String line) throws IOException
    {
        StreamTokenizer stok = newTokenizer(line);
        int ind = readInt(stok);
        skipChar(stok, ':');
        String name = readString(stok);
        return new Surface(name);
    }

    private static AABoxGeom readGeom (StreamTokenizer stok) throws IOException
    {
        // bounds are given as x0 x1 y0 y1 z0 z1
        double x0 = readDouble(stok);
        double x1 = readDouble(stok);
        double y0 = readDouble(stok);
        double y1 = readDouble(stok);
        double z0 = readDouble(stok);
        double z1 = readDouble(stok);

        // Regroups the per-axis pairs into two corners. For example, 0 4 0 0.2 0 3 gives (0,0,0)
        // and (4,0.2,3).
        Point3d p0 = new Point3d(x0, y0, z0);
        Point3d p1 = new Point3d(x1, y1, z1);
        return new AABoxGeom(p0, p1, 0);
    }

    /**
     * Expects index : parentIndex "name" materialIndex x0 x1 y0 y1 z0 z1, where materialIndex is
     * -1 for the given surface or a position in the materials list. The obstruction is added to
     * its group here. With parentIndex -1 it is not attached and null is returned.
     */
    private static FDSObject parseSolid
        (
        String line,
        List<ModelComposite> groups,
        Surface surface,
        List<Surface> materials
        )
        throws IOException
    {
        StreamTokenizer stok = newTokenizer(line);
        int ind = readInt(stok);
        skipChar(stok, ':');
        int parentInd = readInt(stok);
        String name = readString(stok);
        int matInd = readInt(stok);
        AABoxGeom geom = readGeom(stok);

        if (matInd != -1)
            surface = materials.get(matInd);

        FDSObject ret = new Obstruction(name, GeomNodeUtil.newNode(geom), new Surface [] { surface });
        if (parentInd != -1)
        {
            groups.get(parentInd).add(ret);
            return ret;
        }
        else
            return null;
    }

    /**
     * Same layout as parseSolid but without a material index: index : parentIndex "name" x0 x1 y0
     * y1 z0 z1.
     */
    private static FDSObject parseHole (String line, List<ModelComposite> groups) throws IOException
    {
        StreamTokenizer stok = newTokenizer(line);
        int ind = readInt(stok);
        skipChar(stok, ':');
        int parentInd = readInt(stok);
        String name = readString(stok);
        AABoxGeom geom = readGeom(stok);

        FDSObject ret = new Hole(name, GeomNodeUtil.newNode(geom));
        if (parentInd != -1)
        {
            groups.get(parentInd).add(ret);
            return ret;
        }
        else
            return null;
    }



}
