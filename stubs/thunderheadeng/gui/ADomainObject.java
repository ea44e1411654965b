/* Stand-in for the thunderheadeng Swing toolkit: ADomainObject. */
package thunderheadeng.gui;

/** ADomainObject. */
public abstract class ADomainObject<D extends Mediator> implements IDomainObject<D>, java.io.Serializable, Cloneable
{
}
