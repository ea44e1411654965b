/*
 * A composite of Reaction records, created empty under the fixed name Reactions.
 */
package eltabex.legacy_2012_1.domain.reaction;

import eltabex.legacy_2012_1.domain.Composite;

/** The reactions of a 2012.1 model. */
public class ReactionList extends Composite<Reaction>
{
	static final long serialVersionUID = 1L;

	public ReactionList()
	{
		super("Reactions");
	}
}
