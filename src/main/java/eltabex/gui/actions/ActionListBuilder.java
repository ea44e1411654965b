/*
 * Builds an action list that silently skips null actions and any currently disabled ones.
 */
package eltabex.gui.actions;

import javax.swing.Action;

import eltabex.gui.guiListBuilder;

public class ActionListBuilder extends guiListBuilder<Action> {
  @Override
  public void add(Action action) {
    if (action != null && action.isEnabled())
      super.add(action);
    }
}
