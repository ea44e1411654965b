/* Stand-in for the thunderheadeng CAD importer (cad.in), here reading Wavefront OBJ files through de.javagl.obj: the OBJ reader. */
package thunderheadeng.cad.in;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import de.javagl.obj.FloatTuple;
import de.javagl.obj.Mtl;
import de.javagl.obj.MtlReader;
import de.javagl.obj.Obj;
import de.javagl.obj.ObjFace;
import de.javagl.obj.ObjGroup;
import de.javagl.obj.ObjReader;
import de.javagl.obj.ObjUtils;

import eltabex.Intl;

import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;

/**
 * Imports Wavefront OBJ files: each group (or object) of faces becomes a node of triangles, coloured and
 * surfaced by the diffuse colour of its MTL materials, and each group of lines a node of
 * polylines. Lengths are converted from the file's unit, a Y-up file is turned Z-up, and the
 * geometry is raised to the default elevation.
 */
public class CadImporter implements IGeomImportSession
{
	/** @return pairs of file extension and description */
	public static String[] getSupportedFileFormats()
	{
		return new String[] {"obj", Intl.intl("Wavefront OBJ Files")};
	}

	@Override
	public List<Node> read(File file, IPropertySet props) throws IOException
	{
		// the OBJ reader knows groups (g) only: object names (o) are read as group names
		Obj obj = ObjUtils.triangulate(ObjReader.read(new StringReader(
			new String(Files.readAllBytes(file.toPath())).replaceAll("(?m)^[ \\t]*o(?=\\s)", "g"))));
		Map<String, IMaterial> mats = readMaterials(file, obj, props.get(CadImportUI.MAT_FACTORY));

		Unit<?> src = props.get(CadImportUI.FILE_UNIT);
		Unit<?> dst = props.get(DST_LENGTH_UNIT);
		double scale = UnitDouble.convert(1, src, dst);
		UnitDouble zLoc = props.get(CadImportUI.DEF_Z_LOC);
		double dz = zLoc != null ? zLoc.getValue(dst) : 0;
		boolean yUp = props.get(CadImportUI.Y_UP);
		Point3d[] verts = new Point3d[obj.getNumVertices()];
		for (int i = 0; i < verts.length; i++)
		{
			FloatTuple v = obj.getVertex(i);
			verts[i] = yUp ? new Point3d(v.getX() * scale, -v.getZ() * scale, v.getY() * scale + dz)
				: new Point3d(v.getX() * scale, v.getY() * scale, v.getZ() * scale + dz);
		}

		// the material of each face, and the faces of each group (the first group a face is in)
		Map<ObjFace, IMaterial> faceMats = new IdentityHashMap<>();
		for (int i = 0; i < obj.getNumMaterialGroups(); i++)
		{
			ObjGroup mg = obj.getMaterialGroup(i);
			for (int j = 0; j < mg.getNumFaces(); j++)
				faceMats.put(mg.getFace(j), mats.get(mg.getName()));
		}
		Set<ObjFace> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		Map<String, List<ObjFace>> groups = new LinkedHashMap<>();
		for (int i = 0; i < obj.getNumGroups(); i++)
		{
			ObjGroup g = obj.getGroup(i);
			for (int j = 0; j < g.getNumFaces(); j++)
				if (seen.add(g.getFace(j)))
					groups.computeIfAbsent(g.getName(), k -> new ArrayList<>()).add(g.getFace(j));
		}

		List<Node> nodes = new ArrayList<>();
		for (Map.Entry<String, List<ObjFace>> g : groups.entrySet())
		{
			Map<Integer, Integer> used = new HashMap<>();
			List<Point3d> pts = new ArrayList<>();
			List<Integer> indices = new ArrayList<>();
			PropsBuilder pb = new PropsBuilder();
			for (ObjFace f : g.getValue())
			{
				for (int k = 0; k < 3; k++)
					indices.add(used.computeIfAbsent(f.getVertexIndex(k), v -> {
						pts.add(verts[v]);
						return pts.size() - 1;
					}));
				IMaterial mat = faceMats.get(f);
				Color c = mat != null ? mat.getAttributes().getColor(MatChannel.DIFFUSE) : Color.WHITE;
				pb.add(new IPrimProps.Face(c, mat, 0));
			}
			Mesh mesh = new Mesh(pts.toArray(new Point3d[pts.size()]), indices, (byte)2);
			nodes.add(new Node(g.getKey(), new DisplayGeom(GeomNodeUtil.newNode(mesh), pb.finalizeProps())));
		}
		for (Map.Entry<String, List<IGeom>> g : readLines(file, verts).entrySet())
			nodes.add(new Node(g.getKey(), new DisplayGeom(GeomNodeUtil.newNode(new GeomGroup(g.getValue())),
				new IPrimProps.Edge(Color.WHITE, 1))));
		return nodes;
	}

	/** Reads the line records, which the OBJ reader drops: the polylines of each group, in file order. */
	private static Map<String, List<IGeom>> readLines(File file, Point3d[] verts) throws IOException
	{
		Map<String, List<IGeom>> lines = new LinkedHashMap<>();
		String group = "default";
		int nv = 0;
		for (String s : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1))
		{
			String[] t = s.trim().split("\\s+");
			if (t[0].equals("v"))
				nv++;
			else if (t[0].equals("g") || t[0].equals("o"))
				group = t.length > 1 ? t[1] : "default";
			else if (t[0].equals("l") && t.length > 2)
			{
				Point3d[] p = new Point3d[t.length - 1];
				for (int i = 1; i < t.length; i++)
				{
					int ix = Integer.parseInt(t[i].split("/")[0]);
					p[i - 1] = verts[ix < 0 ? nv + ix : ix - 1];
				}
				lines.computeIfAbsent(group, k -> new ArrayList<>()).add(new PolyLine(p));
			}
		}
		return lines;
	}

	/** Reads the MTL files the OBJ names (beside it) and makes a material of each through factory. */
	private static Map<String, IMaterial> readMaterials(File file, Obj obj, BiFunction<String, IMatAttrs, IMaterial> factory) throws IOException
	{
		Map<String, IMaterial> mats = new HashMap<>();
		if (factory == null)
			return mats;
		for (String name : obj.getMtlFileNames())
		{
			File mtl = new File(file.getParentFile(), name);
			if (!mtl.isFile())
				continue;
			try (InputStream in = new FileInputStream(mtl))
			{
				for (Mtl m : MtlReader.read(in))
				{
					FloatTuple kd = m.getKd();
					Color c = kd != null ? new Color(clamp(kd.getX()), clamp(kd.getY()), clamp(kd.getZ())) : Color.WHITE;
					mats.put(m.getName(), factory.apply(m.getName(), new MatAttrs(c, null, 0)));
				}
			}
		}
		return mats;
	}

	private static float clamp(float f)
	{
		return Math.max(0, Math.min(1, f));
	}
}
