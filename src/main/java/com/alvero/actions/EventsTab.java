/*
 * Tab-opening action for the snapshot's events view. createComponent picks the content from the
 * database format: HPROF and Portable Heap Dump databases get a short panel with help links saying
 * events are not available there, and any other database gets an EventsView. isApplicable holds
 * the enablement test that prepare uses.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.PanelBuilder;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.alarms.EventsView;
import com.alvero.ak.alarms.ViewMode;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public final class EventsTab extends ComponentTabAction<JComponent> {
  public EventsTab(@NotNull SessionComponent aContext) {
    super(aContext, true);
    setText2("Events{E}");
  }

  @Override
  @NotNull
  protected final JComponent createComponent(@NotNull SnapshotDatabase db) {
    // HPROF is tested before PHD; a database that is neither gets the real events view.
    if (db.isHprof()) {
      JPanel result = new PanelBuilder()
        .addComponent(HelpAction.createHelpAction(HelpTopics.PROBES, null, "Events"))
        .addText(" are not available in ").
        addComponent(HelpAction.createHelpAction(HelpTopics.AgentTopics.HPROF_SNAPSHOTS, null, "HPROF snapshots"))
        .build();
      return result;
    } else if (db.isPhd()) {
      JPanel result = new PanelBuilder()
        .addComponent(HelpAction.createHelpAction(HelpTopics.PROBES, null, "Events"))
        .addText(" are not available in ")
        .addComponent(HelpAction.createHelpAction(HelpTopics.AgentTopics.PHD, null, "Portable Heap Dump"))
        .build();
      return result;
    } else {
      return new EventsView(context, db, null, null, ViewMode.DEFAULT, null);
    }
  }

  @Override
  @NotNull
  protected final String getTitle() {
    return "Events";
  }

  @Override
  @NotNull
  public Icon getIcon() {
    return context.getIcons().eventsIcon;
  }

  /**
   * True only when the context holds a tab record; being public and static, it can be checked
   * without an action instance.
   */
  public static boolean isApplicable(@NotNull DataContext aDataContext) {
    return DataAccessors.findTabRecord(aDataContext) != null;
  }

  @Override
  public final void prepare(@NotNull DataContext aDataContext) {
    setEnabled(isApplicable(aDataContext));
  }
}
