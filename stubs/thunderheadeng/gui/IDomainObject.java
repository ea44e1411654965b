/* Stand-in for the thunderheadeng Swing toolkit: IDomainObject. */
package thunderheadeng.gui;

/** IDomainObject. */
public interface IDomainObject<D extends Mediator>
{
}
