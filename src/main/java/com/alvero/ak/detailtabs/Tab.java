/*
 * Defines the base of a detail tab: a fixed name, texts for the empty state and the description,
 * an applicability test on a DataContext, and a factory for the Swing component.
 * createWrappedComponent calls createComponent and registers the tab's class with usage
 * statistics. Subclasses may add an action source or an icon, both of which are null by default.
 */
package com.alvero.ak.detailtabs;

import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.TopicEntry;
import com.alvero.ak.context.DataContext;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Tab {
  /**
   * Describes an action a tab can offer: its help topic, its label and an optional icon.
   */
  public interface ActionSource {
    @NotNull
    TopicEntry getAction();

    @NotNull
    String getActionName();

    @Nullable
    Icon getActionIcon();
  }

  @NotNull private final String name;

  protected Tab(@NotNull final String name) {
    this.name = name;
  }

  @NotNull
  public final String getName() {
    return name;
  }

  @NotNull
  public abstract String getEmptyMessage();

  @Nullable
  public String getSummary() {
    // Defaults to the description, so tabs that override only getDescription show the same text as
    // their summary.
    return getDescription();
  }

  @Nullable
  public abstract String getDescription();

  public abstract boolean isApplicable(@NotNull final DataContext dataContext);

  @NotNull
  public abstract JComponent createComponent(@NotNull final DataContext dataContext);

  @NotNull
  public JComponent createWrappedComponent(@NotNull final DataContext dataContext) {
    return UsageStatistics.registerComponentClass(createComponent(dataContext), getClass());
  }

  @Nullable
  public ActionSource createActionSource() {
    return null;
  }

  @Nullable
  public Icon getIcon() {
    return null;
  }

  public static ArrayList<Tab> filterVisible(final List<Tab> tabs) {
    final ArrayList<Tab> res = new ArrayList<>();
    for (Tab tab : tabs) {
      // Tabs of these two types are dropped. The rest keep their order in a new list, and the
      // input list is left untouched.
      if (tab instanceof BackTracesView || tab instanceof MergedCalleesView2) continue;
      res.add(tab);
    }
    return res;
  }
}
