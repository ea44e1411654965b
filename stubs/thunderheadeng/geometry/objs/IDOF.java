/* Stand-in for the thunderheadeng geometry kernel: the transforms a geometry may take. */
package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** The degrees of freedom of a geometry: which transforms it may take. */
public interface IDOF extends Serializable
{
	/** Any transform. */
	IDOF FREE = new Rule("Any transformation is allowed.")
	{
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isAccepted(TransformInfo xform)
		{
			return true;
		}
	};

	/** Only transforms that keep the axes on axes: translations, axis scales, quarter turns, axis mirrors. */
	IDOF ALIGNED = new Rule("Objects must stay aligned with the axes.")
	{
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isAccepted(TransformInfo xform)
		{
			Matrix4d m = xform.getMatrix();
			for (int i = 0; i < 3; i++) {
				int nonZero = 0;
				for (int j = 0; j < 3; j++)
					if (Math.abs(m.getElement(i, j)) > 1e-9)
						nonZero++;
				if (nonZero != 1)
					return false;
			}
			return true;
		}
	};

	/** No transform but the identity. */
	IDOF NONE = new Rule("Objects cannot be transformed.")
	{
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isAccepted(TransformInfo xform)
		{
			return xform.isIdentity();
		}
	};

	boolean isAccepted(TransformInfo xform);

	/** Adds the rules this DOF imposes, as sentences for the user. */
	void describeRules(Set<String> rules);

	/** The DOF that accepts what every one of dofs accepts. */
	static IDOF group(Collection<? extends IDOF> dofs)
	{
		List<IDOF> list = new ArrayList<>();
		for (IDOF d : dofs)
			if (d != FREE && !list.contains(d))
				list.add(d);
		if (list.isEmpty())
			return FREE;
		return list.size() == 1 ? list.get(0) : new CompositeDOF(list);
	}

	/** A DOF with one rule. */
	abstract class Rule implements IDOF
	{
		private static final long serialVersionUID = 1L;

		private final String d_rule;

		protected Rule(String rule)
		{
			d_rule = rule;
		}

		@Override
		public void describeRules(Set<String> rules)
		{
			rules.add(d_rule);
		}
	}

	/** Accepts what all of its DOFs accept. */
	class CompositeDOF implements IDOF
	{
		private static final long serialVersionUID = 1L;

		public final List<IDOF> dofs;

		public CompositeDOF(List<IDOF> dofs)
		{
			this.dofs = Collections.unmodifiableList(new ArrayList<>(dofs));
		}

		@Override
		public boolean isAccepted(TransformInfo xform)
		{
			for (IDOF d : dofs)
				if (!d.isAccepted(xform))
					return false;
			return true;
		}

		@Override
		public void describeRules(Set<String> rules)
		{
			for (IDOF d : dofs)
				d.describeRules(rules);
		}
	}
}
