package eltabex.domain.boundcond.mat;

import java.io.Serializable;
import java.util.List;

import eltabex.domain.NamedPyroObject;

/**
 * How a material decomposes when heated: its reactions and what they leave behind. Immutable.
 */
public interface IPyrolysis extends Serializable {

   /** The byproducts of each reaction, in reaction order. */
   List<ReacByproducts> getByproducts();

   /** A copy in which the residue old is replaced by repl (or dropped when repl is null). */
   IPyrolysis replaceResidue(NamedPyroObject old, NamedPyroObject repl);
}
