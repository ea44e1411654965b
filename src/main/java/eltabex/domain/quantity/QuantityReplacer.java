package eltabex.domain.quantity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.util.Util;

import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public abstract class QuantityReplacer
	{
	private final PyroMod d_domain;

	public QuantityReplacer(PyroMod domain)
		{
		d_domain = domain;
		}

	/** Returns whether replacing a quantity q1 with quantity q2 should be allowed. Subclasses can override here. */
	protected boolean canReplaceQuant(IQuantity q1, IQuantity q2)
		{
		return true;
		}

	/** Tasks to actually replace an existing quantity with another. If to==null, the existing should be removed instead. */
	protected abstract Task taskReplaceQuant(IQuantity from, IQuantity to);

	/**
	 * Remove all invalid quantity replacement choices from a set of unknown type.
	 * This removes incompatible object refs and those that fail canReplaceQuant.
	 */
	public <T extends IPyroObject> void removeInvalidReplacements(T deploy, Set<T> invalidReplacePts, IQuantity quant)
		{
		removeInvalidReplacements(deploy, invalidReplacePts, Arrays.asList(quant));
		}

	/** version taking some quantities */
	public <T extends IPyroObject> void removeInvalidReplacements(T deploy, Set<T> invalidReplacePts, Collection<? extends IQuantity> quants)
		{
		// Every position in every quantity that refers to deploy; quantities that never refer to
		// it add nothing, so an empty list leaves the set unfiltered.
		List<Pair<ObjectQuantity, int[]>> objRefs = getObjectRefs(deploy, quants);
		// type filter the proposed values
		for(Pair<ObjectQuantity, int[]> p : objRefs)
			for(int tpi : p.v2)
				{
				// Narrows the set to the type each referring position requires, while a null
				// choice, meaning removal, is kept.
				Util.keepIfNullOr(invalidReplacePts, p.v1.get().requiredTypes[tpi]);
				Predicate typeFilter = p.v1.get().typeFilters[tpi];
				// Compared by identity, so only the shared always-true instance skips the scan;
				// any other always-true filter still runs it.
				if(typeFilter!=Predicates.alwaysTrue())
					for(Iterator<?> it = invalidReplacePts.iterator(); it.hasNext(); )
						{
						IPyroObject checkedObj = (IPyroObject)it.next();
						if(checkedObj!=null && !typeFilter.test(checkedObj))
							it.remove();
						}
				}
		//try the proposed values, removing incompatible ones
		for(Iterator<?> it = invalidReplacePts.iterator(); it.hasNext(); )
			{
			Object v = it.next();
			// A null choice stays in the set, since removal is not checked against canReplaceQuant
			// here.
			if(v==null || !(v instanceof IPyroObject)) continue;
			IPyroObject proposedVal = (IPyroObject)v;
			for(Pair<ObjectQuantity, int[]> p : objRefs)
				{
				// Builds the quantity as it would look after the swap, so the subclass judges the
				// real result rather than the bare object.
				ObjectQuantity wf2 = replaceObjRef(p.v1, p.v2, proposedVal);
				if(!canReplaceQuant(p.v1, wf2))
					{
					// One rejecting quantity is enough to drop the choice, so the remaining
					// quantities are not tried.
					it.remove();
					break;
					}
				}
			}
		}

	/** Tasks to replace an existing object dependency (when one object is deleted). */
	public Task taskReplaceDep(IPyroObject oldObj, IPyroObject proposedVal, IQuantity quant)
		{
		return taskReplaceDep(oldObj, proposedVal, Arrays.asList(quant));
		}

	/** Tasks to replace an existing object dependency (when one object is deleted). */
	public Task taskReplaceDep(final IPyroObject oldObj, final IPyroObject proposedVal, final Collection<? extends IQuantity> refedQuantities)
		{
		return new CompositeTask(d_domain) {
			@Override
			protected void queueBeginRuntimeTasks()
				{
				// References are gathered only when the composite task begins running, so they
				// reflect the quantities as they stand then.
				for(Pair<ObjectQuantity, int[]> p : getObjectRefs(oldObj, refedQuantities))
					{
					// A null replacement passes null on, which taskReplaceQuant treats as removing
					// the quantity.
					ObjectQuantity newWf = proposedVal==null ? null : replaceObjRef(p.v1, p.v2, proposedVal);
					addTask(taskReplaceQuant(p.v1, newWf));
					}
				}
			};
		}

	private static ObjectQuantity replaceObjRef(ObjectQuantity oldWf, int[] positions, IPyroObject newObj)
		{
		// Works on a copy so the old quantity stays unchanged for undo and for comparing against
		// the new one.
		IPyroObject[] newObjs = Arrays.copyOf(oldWf.objects, oldWf.objects.length);
		// Every slot that held the old object gets the new one; for example objects [a, b, a] with
		// positions {0, 2} become [n, b, n].
		for(int i : positions) newObjs[i] = newObj;
		ObjectQuantity newWf = oldWf.get().create(newObjs);
		return newWf;
		}

	private static List<Pair<ObjectQuantity, int[]>> getObjectRefs(IPyroObject obj, Collection<? extends IQuantity> quants)
		{
		List<Pair<ObjectQuantity, int[]>> refs = new ArrayList<>();
		// One scratch list is reused for every quantity, so it must be cleared after each quantity
		// that adds a pair.
		List<Integer> posList = new ArrayList<>();
		for(IQuantity quantity: quants)
			{
			if (!(quantity instanceof ObjectQuantity)) continue;
			ObjectQuantity wf = (ObjectQuantity)quantity;
			for(int i=0; i<wf.objects.length; i++)
				if(wf.objects[i]==obj)
					posList.add(i);
			if(posList.isEmpty())
				continue;
			refs.add(new Pair<ObjectQuantity, int[]>(wf, theUtil.toIntArray(posList)));
			posList.clear();
			}
		return refs;
		}
	}
