/*
 * Tab-opening action that shows an ExceptionsPanel for a snapshot. createComponent delegates to
 * createExceptionsPanel, which passes the session context and database to the panel. The action is
 * enabled only when the context holds a tab record.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.telemetry.ExceptionsPanel;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class ExceptionsTab extends ComponentTabAction {
  public ExceptionsTab(@NotNull SessionComponent aContext) {
    super(aContext, true);
    setText2("Exceptions{x}");
  }

  @NotNull
  protected final ExceptionsPanel createExceptionsPanel(@NotNull SnapshotDatabase aMemoryPart) {
    return new ExceptionsPanel(context, aMemoryPart);
  }

  @Override
  @NotNull
  public Icon getIcon() {
    return context.getIcons().exceptionsIcon;
  }

  @Override
  @NotNull
  protected final String getTitle() {
    return "Exceptions";
  }

  @Override
  public final void prepare(@NotNull DataContext aDataContext) {
    setEnabled(DataAccessors.findTabRecord(aDataContext) != null);
  }

  @Override
  @NotNull
  protected JComponent createComponent(@NotNull SnapshotDatabase aMemoryPart) {
    return createExceptionsPanel(aMemoryPart);
  }
}
