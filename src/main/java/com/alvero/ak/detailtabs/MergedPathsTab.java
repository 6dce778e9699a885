/*
 * Offers a "Merged Paths" detail tab showing merged reference paths to the objects selected in the
 * upper table. It is applicable whenever the context holds a selection. createComponent takes a
 * marker from the snapshot, lets the selection mark its objects in it, and builds a
 * MergedPathsPanel, or a message panel if nothing was marked. createActionSource supplies a
 * "Calculate paths" action tied to the panel's MERGED_PATHS topic and the session's paths icon.
 */
package com.alvero.ak.detailtabs;

import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ui.IncomingRef;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ui.TopicEntry;
import com.alvero.ui.SwingUtils;
import com.alvero.ak.diff.view.MergedPathsPanel;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class MergedPathsTab extends Tab {
  @NotNull private final SessionComponent session;
  @NotNull private final HeapSnapshot selection;

  public MergedPathsTab(@NotNull final SessionComponent session, @NotNull final HeapSnapshot selection) {
    super("Merged Paths");
    this.session = session;
    this.selection = selection;
  }

  @NotNull
  @Override
  public String getEmptyMessage() {
    return "No objects are selected in the upper table";
  }

  @Override
  @NotNull
  public String getDescription() {
    return "Merged paths to objects selected in the upper table";
  }

  @Override
  public ActionSource createActionSource() {
    // The icon is read from the session each time it is asked for, not stored in the source.
    return new ActionSource() {
      @NotNull
      @Override
      public TopicEntry getAction() {
        return MergedPathsPanel.MERGED_PATHS;
      }

      @NotNull
      @Override
      public String getActionName() {
        //noinspection SpellCheckingInspection
        return "Calculate paths";
      }

      @NotNull
      @Override
      public Icon getActionIcon() {
        return session.getIcons().pathsIcon;
      }
    };
  }

  @Override
  public boolean isApplicable(@NotNull final DataContext dataContext) {
    return dataContext.hasValue(DataKeys.SelectionKey);
  }

  @Override
  @NotNull
  public JComponent createComponent(@NotNull final DataContext dataContext) {
    final IncomingRef selectionNote = dataContext.requireValue(DataKeys.SelectionKey);
    final ObjectNode objects = selection.acquireMarker();
    selectionNote.collect(objects);
    // A selection key can be present yet collect no objects; in that case the empty message is
    // shown instead of an empty paths panel.
    if (objects.isEmpty()) return SwingUtils.createMessagePanel(getEmptyMessage());
    return new MergedPathsPanel(session, selection, objects);
  }
}
