package eltabex.domain.signals;

/**
 * An input taking logic outputs.
 */
public interface ILogicInPin extends IInPin {
}
