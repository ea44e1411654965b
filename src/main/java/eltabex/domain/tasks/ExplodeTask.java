package eltabex.domain.tasks;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ModelComposite;

import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.ElementsBuilder;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.IPropertySet;

/** Explodes a list of composite objects into their parts.  Objects which
 *  explode into more than one part are replaced by a {@link ModelComposite}
 *  holding the parts. */

public class ExplodeTask extends CompositeTask<PyroMod>{
	/** Defines how new choice decorations are made from the array of elements.
	 *  @param <T> The type of the object containing this decorator. */ 
	
	private interface Decorator<T extends FDSObject>{
		/** Begin the decorating process for the specified obstruction. */
		
		public void begin(T obj);
		
		/** Apply this decorator to the next exploded element. */
		
		public void decorateNext(T obj);
	}
	
	/** Decorator for obstructions. */
	
	private static class ObstDecorator implements Decorator<IObstruction>{
		/** Surfaces associated with the current object being decorated. */
		
		private Surface[] d_surfs;
		
		//index of current model in the surface subset
		private int d_surfIx;
		
		@Override public void begin(IObstruction obj){
			d_surfs=obj.getSurfaces();
			d_surfIx=0;
		}

		@Override public void decorateNext(IObstruction obj){
			// Each exploded part uses the next nprims surfaces, moving d_surfIx along the original
			// array.
			int nprims=obj.getGeom().getNumPrims(1);
			Surface[] surfs=
				GeomUtil.optimize(subArray(d_surfs,d_surfIx,nprims));
			
			d_surfIx+=nprims;
			
			obj.setSurfaces(surfs);
		}
	}
	
	/** Empty implementation of {@link Decorator}. */
	
	private static class EmptyDecorator<T extends FDSObject>
			implements Decorator<T>{

		@Override public void begin(T obj){}
		@Override public void decorateNext(T t){}
	}
	
	/** Constructor that creates the explode task for the specified
	 *  objects.  If no objects can be exploded, this task ends up
	 *  being empty.
	 *  @param dom The domain still containing the explosion objects.
	 *  @param targets The objects to explode. */
	
	public ExplodeTask(PyroMod dom,final Collection<? extends IModelObj> targets){
		super(dom);
		
		//used to decorate the resulting obstructions
		ObstDecorator obstDeco=new ObstDecorator();
		EmptyDecorator<IHole> emptyDeco=new EmptyDecorator<IHole>();
		
		final List<IPyroObject> newSels=new ArrayList<IPyroObject>();
		final List<IModelObj> rpls=new ArrayList<IModelObj>();

		for(final IModelObj poTarg:targets){
			List<IGeomNode> nodes=explodeGeom(poTarg);
			
			//hit if there are no nodes
			if(nodes==null)
				continue;
			
			//empty in case we have a generic geometry object source
			List<? extends IModelObj> retVal=Collections.<IModelObj>emptyList();
			
			//use the appropriate decorator
			if(poTarg instanceof IObstruction)
				retVal=explodeFDSObject((IObstruction)poTarg,nodes,obstDeco);
			else if(poTarg instanceof IHole)
				retVal=explodeFDSObject((IHole)poTarg,nodes,emptyDeco);
			else if(poTarg instanceof GenericGeomSrc)
				retVal=explode((GenericGeomSrc)poTarg,nodes);
			
			//get the new single object if there is only one
			IModelObj newObj=retVal.size()==1 ?
				retVal.get(0) : null;
			
			//if there is more than one object, put the objects into a new group
			if(newObj==null){
				ModelComposite group=new ModelComposite(poTarg.getName());
				group.addAll(retVal);
				
				newObj=group;
			}
			
			newSels.add(newObj);
			rpls.add(poTarg);
		}
		
		//make sure we actually have new selections to make
		if(!newSels.isEmpty()){
			SelectTask selectTask=new SelectTask(dom,newSels);
			// The replacement is nested inside the selection task, so the new objects are in place
			// when selected.
			selectTask.addTask(Tasks.replace(rpls,newSels,true));
			
			addTask(selectTask);
		}
	}
	
	/** Explode the specified object.
	 *  @param gsrc The object to explode.
	 *  @param nodes The nodes that will need to be exploded.
	 *  @return The new exploded objects. */
	
	private static List<GenericGeomSrc> explode(
			GenericGeomSrc gsrc,List<IGeomNode> nodes){
		IPropsSrc allProps=gsrc.getDisplayProps();
		
		List<GenericGeomSrc> subSrc=new ArrayList<GenericGeomSrc>(nodes.size());
		int cursor=0;
		
		for(IGeomNode geomNode:nodes){
			// Each node takes the next len display properties; for nodes of 3 and 5 prims the
			// ranges are 0..2 and 3..7.
			int len=geomNode.getNumPrims(7);
			
			PropsBuilder pb=new PropsBuilder();
			pb.add(allProps.subset(cursor,len),len);
			IPropsSrc subProps=pb.finalizeProps();
			
			GenericGeomSrc newGeom=(GenericGeomSrc)gsrc.clone();
			newGeom.setGeom(geomNode.bakeIfRecommended());
			newGeom.setDisplayProps(subProps);

			subSrc.add(newGeom);
			
			cursor+=len;
		}
		
		return subSrc;
	}
	
	/** Explode an FDS object which also needs its colors and decorations split up.
	 *  @param <T> The type of {@link FDSObject} being exploded.
	 *  @param base The base object to be split.
	 *  @param nodes The exploded nodes associated with the new split.
	 *  @param deco The decorator that applies extra transforms.
	 *  @return The list of decorated objects. */
	
	private static <T extends FDSObject>  List<T> explodeFDSObject(
			T base,List<IGeomNode> nodes,Decorator<T> deco){
		
		//get some necessary values
		Color[] colors=base.getColors();
		int index=0;
		
		deco.begin(base);
		
		List<T> arrayTargs=new ArrayList<T>(nodes.size());
		
		for(final IGeomNode geomNode:nodes){
			// Colors are split by prim count in node order, so the nodes must line up with the
			// color array.
			int nprims=geomNode.getNumPrims(7);
			
			//optimize the color subset
			Color[] newColors=GeomUtil.optimize(subArray(colors,index,nprims));
			
			index+=nprims;
			
			//have the decorator do any special decoration
			T obstDup=(T)base.clone();
			obstDup.setGeom(geomNode.bakeIfRecommended());
			obstDup.setColors(newColors);
			deco.decorateNext(obstDup);
			
			arrayTargs.add(obstDup);
		}
		
		return arrayTargs;
	}
	
	/** Explode a geometry source that either is a group of geometry objects,
	 *  has children which need to be exploded, or both.
	 *  @param gsrc The geometry source to explode.
	 *  @return The list of nodes exploded from {@code gsrc}, or {@code null}
	 *    if {@code gsrc} has neither an explodable geom group nor children. */

	private static List<IGeomNode> explodeGeom(IPyroGeomSrc gsrc){
		IGeomNode geomNode=gsrc.getGeom();

		// Children are exploded even when the local geometry cannot be split; null is returned
		// only when neither applies.
		boolean nodeSplit=geomNode.getLocalGeom() instanceof GeomGroup && 
				geomNode.getLocalGeom().canExplode();
		
		//can't do anything if there are no group splits
		if(!nodeSplit && geomNode.getChildren().isEmpty())
			return null;
		
		List<IGeomNode> nodes=new ArrayList<IGeomNode>();
		
		//get the transform of the existing node
		TransformInfo xyz=geomNode.getLocalTransform().getInfo();
		
		//elements of the local node
		IPropertySet elems=geomNode.getLocalElements();
		
		//if any of the decoration objects had elements,
		//they would need to be split appropriately here
		
		if(nodeSplit){
			List<IGeom> subGeom=new ArrayList<IGeom>();
			geomNode.getLocalGeom().explode(subGeom);
			
			int cursor=0;
			for(IGeom newGeom:subGeom){
				int len=newGeom.getNumPrims(7);
				
				ElementsBuilder eb=new ElementsBuilder();
				// Local elements are split by prim ranges in the same order as subGeom.
				eb.addRange(elems,cursor,len);
				
				IGeomNode newNode=GeomNodeUtil.newNode(
						xyz.xform,newGeom,eb.finish());
				
				nodes.add(newNode);
				
				cursor+=len;
			}
		}
		
		//process child nodes if there are any
		for(IGeomNode childNode:(Collection<IGeomNode>)(Collection<?>)geomNode.getChildren())
			nodes.add(childNode.transform(xyz));
		
		return nodes;
	}
	
	/** Creates a subset of an array.
	 *  @param <T> The generic type of the array.
	 *  @param src The source array.
	 *  @param offset The offset into the array.
	 *  @param len The length of the new subarray, starting with
	 *    {@code offset}.
	 *  @return The new subarray. */
	
	private static <T> T[] subArray(T[] src,int offset,int len){
		// A one-element array is returned whole, so one value, such as a single color, is shared
		// by every part rather than sliced.
		return (src.length==1)?src:Arrays.copyOfRange(src,offset,offset+len);
	}
}
