package eltabex.domain.signals;

/**
 * An output carrying a whole number (e.g. a count of tripped inputs).
 */
public interface IIntegerOutPin extends IOutPin {
}
