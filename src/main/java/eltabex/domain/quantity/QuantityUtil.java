package eltabex.domain.quantity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;

/**
 * Helpers to list, filter and reference quantities.
 */
public class QuantityUtil
	{
	/**
	 * Accepts quantities that can be output on every object kind of a bit mask (see
	 * {@link Quantity#outputTypes}) and, when types are given, are of one of those types. TIME is
	 * left out: time is measured by the shared {@code Clock} device (a filter that wants TIME, as
	 * the sprinkler trigger's does, adds it back).
	 */
	public static class TypeFilter implements Predicate<Quantity>
		{
		private final int d_outputTypes;
		private final List<QuantityType> d_types;

		public TypeFilter(int outputTypes, QuantityType... types)
			{
			d_outputTypes = outputTypes;
			// With no types given, any type passes.
			d_types = Arrays.asList(types);
			}

		@Override
		public boolean test(Quantity q)
			{
			// TIME is always rejected, whatever the mask and the types.
			return q != Quantity.TIME && canOutputAll(q, d_outputTypes)
				&& (d_types.isEmpty() || d_types.contains(q.quantityType));
			}
		}

	/** True if q can be output on every object kind whose bit is set in flags. */
	public static boolean canOutputAll(Quantity q, int flags)
		{
		// Every bit of flags must be set in outputTypes, and flags 0 accepts everything. For
		// example, with outputTypes 0b101, flags 0b001 passes and 0b011 fails.
		return (q.outputTypes & flags) == flags;
		}

	public static boolean isSpecMassFraction(Quantity q)
		{
		return q == Quantity.SPEC_MASS_FRACTION;
		}

	/** True if q is bound to obj. */
	public static boolean isQuantityRef(IPyroObject obj, IQuantity q)
		{
		// Only an ObjectQuantity is bound to objects; they are compared by identity.
		if (!(q instanceof ObjectQuantity))
			return false;
		for (IPyroObject o : ((ObjectQuantity<?>) q).objects)
			if (o == obj)
				return true;
		return false;
		}

	/** Adds the objects q is bound to. */
	public static void takeDepSnapshot(DepList list, DLink link, IQuantity q)
		{
		if (q instanceof ObjectQuantity)
			list.add(link, (Object[]) ((ObjectQuantity<?>) q).objects);
		}

	public static void takeDepSnapshot(DepList list, DLink link, Collection<? extends IQuantity> qs)
		{
		for (IQuantity q : qs)
			takeDepSnapshot(list, link, q);
		}

	/** The quantities that need no objects and pass filter. */
	public static List<IQuantity> generateStaticQuantities(Predicate<Quantity> filter, boolean skipDeprecated)
		{
		List<IQuantity> rv = new ArrayList<>();
		// The result follows declaration order.
		for (Quantity q : Quantity.values())
			if (q.getNumArgs() == 0 && accept(q, filter, skipDeprecated))
				rv.add(q.create());
		return rv;
		}

	/** Every quantity that needs objects and passes filter, bound to every valid choice of objects of mod. */
	public static List<IQuantity> generateAllObjectQuanties(PyroMod mod, Predicate<Quantity> filter, boolean skipDeprecated)
		{
		List<IQuantity> rv = new ArrayList<>();
		for (Quantity q : Quantity.values())
			{
			// Quantities that need no objects are left to generateStaticQuantities.
			if (q.getNumArgs() == 0 || !accept(q, filter, skipDeprecated))
				continue;
			List<List<? extends IPyroObject>> args = new ArrayList<>();
			for (int i = 0; i < q.getNumArgs(); i++)
				args.add(new ArrayList<>(getValidArguments(mod, q, i)));
			// The result is every combination: two arguments with 3 and 4 valid objects give 12
			// quantities.
			addCombinations(q, args, new IPyroObject[args.size()], 0, rv);
			}
		return rv;
		}

	public static List<IQuantity> generateAllQuantities(PyroMod mod, Predicate<Quantity> filter, boolean skipDeprecated)
		{
		// Object quantities come first, then the static ones.
		List<IQuantity> rv = generateAllObjectQuanties(mod, filter, skipDeprecated);
		rv.addAll(generateStaticQuantities(filter, skipDeprecated));
		return rv;
		}

	private static boolean accept(Quantity q, Predicate<Quantity> filter, boolean skipDeprecated)
		{
		// Deprecated quantities are dropped only when skipDeprecated is set; the filter is tested
		// afterwards.
		return !(skipDeprecated && q.isDeprecated()) && filter.test(q);
		}

	private static void addCombinations(Quantity q, List<List<? extends IPyroObject>> args, IPyroObject[] chosen, int i, List<IQuantity> out)
		{
		if (i == chosen.length)
			{
			// chosen is reused and overwritten as the recursion goes on, so each quantity gets its
			// own clone.
			out.add(q.create(chosen.clone()));
			return;
			}
		for (IPyroObject o : args.get(i))
			{
			chosen[i] = o;
			addCombinations(q, args, chosen, i + 1, out);
			}
		}

	/** The objects of mod that may be argument i of q. */
	public static Collection<? extends IPyroObject> getValidArguments(PyroMod mod, Quantity q, int i)
		{
		// requiredTypes and typeFilters are indexed by argument, with i in 0 to getNumArgs() - 1.
		return Hierarchy.flatten(mod.getMembers(), q.requiredTypes[i], q.typeFilters[i]);
		}

	/** The quantities needing objects, grouped by category in declaration order. */
	public static Map<String, List<Quantity>> groupObjQuantities()
		{
		Map<String, List<Quantity>> rv = new LinkedHashMap<>();
		for (Quantity q : Quantity.values())
			if (q.getNumArgs() > 0)
				rv.computeIfAbsent(q.category, c -> new ArrayList<>()).add(q);
		return rv;
		}

	/** The quantities sorted by name. */
	public static List<Quantity> sort(Collection<Quantity> qs)
		{
		List<Quantity> rv = new ArrayList<>(qs);
		// Collections.sort is stable, so equal names keep their input order.
		Collections.sort(rv, Comparator.comparing(q -> q.name));
		return rv;
		}
	}
