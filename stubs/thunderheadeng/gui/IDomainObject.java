/* Stand-in for the thunderheadeng Swing toolkit: an object that belongs to a domain. */
package thunderheadeng.gui;

/** An object of a domain model: it knows its domain ({@link Mediator}). */
public interface IDomainObject<D extends Mediator>
{
	D getDomain();

	void setDomain(D domain);
}
