package eltabex.event;

/**
 * Event key for changes that do not modify the model's content (selection, file name, preferences,
 * unit system), so firing it does not mark the model as changed.
 */
public class NonModifyingEvent {
}
