/*
 * Offers a "Quick Info" detail tab for the object or objects selected in the upper table,
 * applicable whenever the context has data. createComponent asks QuickInfo for a panel, pads it
 * with an empty border of 10 pixels at the top and left and 5 at the bottom, and attaches the
 * quick-info help topic to it.
 */
package com.alvero.ak.detailtabs;

import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.component.SessionComponent;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.TopicEntry;
import com.alvero.ak.objects.QuickInfo;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public final class QuickInfoTab extends Tab {
  /**
   * Only the session is kept; the panel is built from the data context alone, with no snapshot.
   */
  @NotNull private final SessionComponent session;

  public QuickInfoTab(@NotNull final SessionComponent session) {
    super("Quick Info");
    this.session = session;
  }

  @Override
  public boolean isApplicable(@NotNull final DataContext dataContext) {
    return DataAccessors.hasData(dataContext);
  }

  @Override
  @NotNull
  public JComponent createComponent(@NotNull final DataContext dataContext) {
    final JPanel component = QuickInfo.createPanel(session, dataContext);
    component.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 0));
    ContextUtil.attachBinding(component, new TopicEntry(HelpTopics.QUICK_INFO, "Quick info"));
    return component;
  }

  @NotNull
  @Override
  public String getEmptyMessage() {
    return "No objects are selected in the upper table";
  }

  @Override
  @NotNull
  public String getDescription() {
    return "Quick info on object(s) selected in the upper table";
  }
}
