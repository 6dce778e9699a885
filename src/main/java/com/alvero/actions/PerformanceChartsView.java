/*
 * Tab action for performance charts, enabled whenever the context holds a tab record, with no
 * check on sample mode. createComponent chooses the component by database type: a line of text
 * with help links for the two unsupported snapshot kinds, and a live charts panel for every other
 * database.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.PanelBuilder;
import com.alvero.charts.PerformanceChartsPanel;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/** "Performance Charts" tab; HPROF snapshots and Portable Heap Dumps get a notice instead. */
public final class PerformanceChartsView extends ComponentTabAction<JComponent> {
  public PerformanceChartsView(@NotNull SessionComponent sessionComponent) {
    super(sessionComponent, true);
    setText2("Performance Charts{r}");
  }

  @Override
  @NotNull
  protected final JComponent createComponent(@NotNull SnapshotDatabase db) {
    // Checked before isPhd, so a database reporting both kinds gets the HPROF notice.
    if (db.isHprofVanilla()) {
      // Renders as "Performance charts are not available in HPROF snapshots", where both phrases
      // are help links to their topics.
      JPanel hprofLink = new PanelBuilder()
        .addComponent(HelpAction.createHelpAction(HelpTopics.PERF_CHARTS, null, "Performance charts"))
        .addText(" are not available in ")
        .addComponent(HelpAction.createHelpAction(HelpTopics.AgentTopics.HPROF_SNAPSHOTS, null, "HPROF snapshots"))
        .build();
      return hprofLink;
    }
    else if (db.isPhd()) {
      JPanel phd = new PanelBuilder()
        .addComponent(HelpAction.createHelpAction(HelpTopics.PERF_CHARTS, null, "Performance charts"))
        .addText(" are not available in ")
        .addComponent(HelpAction.createHelpAction(HelpTopics.AgentTopics.PHD, null, "Portable Heap Dump"))
        .build();
      return phd;
    }
    else {
      // Only databases that are neither HPROF nor PHD reach the real charts panel.
      return new PerformanceChartsPanel(context, db);
    }
  }

  @Override
  @NotNull
  public Icon getIcon() {
    return context.getIcons().performanceChartsIcon;
  }

  @Override
  @NotNull
  protected final String getTitle() {
    return "Performance Charts";
  }

  @Override
  public final void prepare(@NotNull DataContext dataContext) {
    // Enabling ignores the database type; unsupported databases still open a tab, which shows the
    // notice.
    setEnabled(DataAccessors.findTabRecord(dataContext) != null);
  }
}
