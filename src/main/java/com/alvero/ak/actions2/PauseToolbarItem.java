/*
 * Adds a toolbar button that pauses or resumes updates through the toolbar's DbUpdateLoop. perform
 * flips the loop's pending flag. prepare enables the button only while the session is connected
 * and shows it pressed while the flag is set. Its popup is a PausePanel holding a single static
 * description.
 */
package com.alvero.ak.actions2;

import com.alvero.ui.HelpTopics;
import com.alvero.ui.PanelBuilder;
import com.alvero.ak.context.DataContext;
import com.alvero.dbrefresh.DbUpdateLoop;

import org.jetbrains.annotations.NotNull;

final class PauseToolbarItem extends PopupToolItem {
  public PauseToolbarItem(@NotNull final ToolbarPanel context) {
    super(context);

    if (context == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    setIcon(getIcons().pauseIcon);
  }

  @Override
  public void perform(@NotNull final DataContext ctx) {
    if (ctx == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    final DbUpdateLoop autoSaver = toolbar.getAutoSaver();
    // Each click inverts the current flag, so two clicks restore the original state.
    autoSaver.setPending(!autoSaver.getPending());
  }

  @NotNull
  public PausePanel createPanel() {
    return new PausePanel(toolbar);
  }

  @Override
  public void prepare(@NotNull final DataContext ctx) {
    if (ctx == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    setEnabled(session.isConnected());
    // The pressed look is read from the loop on every prepare, so it follows changes made
    // elsewhere.
    setPressed(toolbar.getAutoSaver().getPending());
  }

  @NotNull
  @Override
  public CapturePanel createPopup() {
    final PausePanel p = createPanel();
    if (p == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return p;
  }

  /**
   * The panel has no state to reload, so refreshContents is empty.
   */
  final static class PausePanel extends CapturePanel {
    public PausePanel(@NotNull final ToolbarPanel context) {
      super(context);
      if (context == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }

      final PanelBuilder pb = new PanelBuilder();
      final LabeledField autoRefreshField = new LabeledField(context.application.getIcons(), "Pause", pb, HelpTopics.CONNECT);
      // The text is set after the builder is wrapped, which works because the field holds the
      // builder itself.
      pb.setText("Stop/start receiving data from the profiled application.");
      add(autoRefreshField);
    }

    @Override
    protected void refreshContents() {
    }
  }
}
