/*
 * Adds a toolbar button that asks the toolbar's DbUpdateLoop for an immediate update. prepare
 * enables it only while the session is connected. Because the action is one-shot, unlike the pause
 * item no pressed state is kept. Its popup is a RefreshPanel with a static description.
 */
package com.alvero.ak.actions2;

import com.alvero.ui.HelpTopics;
import com.alvero.ui.PanelBuilder;
import com.alvero.ak.context.DataContext;
import com.alvero.dbrefresh.DbUpdateLoop;

import org.jetbrains.annotations.NotNull;

final class RefreshToolbarItem extends PopupToolItem {
  public RefreshToolbarItem(@NotNull final ToolbarPanel context) {
    super(context);

    if (context == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    setIcon(getIcons().refreshIcon);
  }

  @Override
  public void perform(@NotNull final DataContext ctx) {
    if (ctx == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    final DbUpdateLoop autoSaver = toolbar.getAutoSaver();
    // Only requests the update; when it actually runs is up to the loop.
    autoSaver.requestUpdate();
  }

  @NotNull
  public RefreshPanel createPanel() {
    return new RefreshPanel(toolbar);
  }

  @Override
  public void prepare(@NotNull final DataContext ctx) {
    if (ctx == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    setEnabled(session.isConnected());
  }

  @NotNull
  @Override
  public CapturePanel createPopup() {
    final RefreshPanel p = createPanel();
    if (p == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return p;
  }

  /**
   * The panel shows one labeled description and has nothing to reload, so refreshContents is
   * empty.
   */
  final static class RefreshPanel extends CapturePanel {
    public RefreshPanel(@NotNull final ToolbarPanel context) {
      super(context);
      if (context == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }

      final PanelBuilder pb = new PanelBuilder();
      final LabeledField refreshField = new LabeledField(context.application.getIcons(), "Refresh", pb, HelpTopics.CONNECT);
      pb.setText("Immediately receive profiling data from the profiled application and update the views.");
      add(refreshField);
    }

    @Override
    protected void refreshContents() {
    }
  }
}
