package com.alvero.ak.actions2;

import com.alvero.ui.Icons;
import com.alvero.ui.SwingUtils;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.actions.PopupAction;
import com.alvero.controller.ProfilerController;
import com.alvero.dbrefresh.DbUpdateLoop;

import java.awt.Dimension;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Toolbar item whose popup panel is created lazily and kept, but refreshed every time it is shown.
 */
abstract class PopupToolItem<PopupComponentType extends CapturePanel> extends ToolbarAction implements PopupAction {
  @NotNull protected final ProfilerController session;
  @NotNull protected final ToolbarPanel toolbar;
  @Nullable private PopupComponentType popupComponent;

  public PopupToolItem(@NotNull ToolbarPanel toolbar) {
    this.toolbar = toolbar;
    this.session = toolbar.getSession();
    // Toolbar items of this kind use 40x40 icons.
    setIconSize(new Dimension(40, 40));
  }

  @NotNull
  protected final Icons getIcons() {
    return toolbar.application.getIcons();
  }

  /**
   * This method is invoked once for this action.
   * Popup contents are kept once created.
   */
  @NotNull
  public abstract PopupComponentType createPopup();


  @NotNull
  @Override
  public final PopupAction.Alignment getAlignment() {
    return PopupAction.Alignment.LEFT;
  }

  /**
   * Returns panel that should provide a visual content for popup.
   * @see #createPopup()
   */
  @NotNull
  public final PopupComponentType getPopup() {
    // Created on first use and cached; createPopup is not called again for this action.
    if (popupComponent == null) popupComponent = createPopup();
    return popupComponent;
  }

  /**
   * Returns panel that should provide a visual content for popup
   * after refreshing its contents and updating its UI.
   * @see #getPopup()
   */
  @NotNull
  public final PopupComponentType getInitializedPopup() {
    final PopupComponentType popup = getPopup();
    // The cached panel is reused, so its contents and UI are refreshed on each request, not only
    // on creation.
    popup.refreshContents();
    SwingUtils.forEachComponent(popup, JComponent.class, JComponent::updateUI);
    return popup;
  }

  protected final void runInSession(@NotNull final Runnable runnable) {
    CapturePanel.runWithAgent(new Runnable() {
      public void run() {
        runnable.run();
        final DbUpdateLoop autoSaver = toolbar.getAutoSaver();
        // Requests an update only when none is pending, so repeated actions do not queue extra
        // updates. The session is initialized afterwards.
        if (!autoSaver.getPending()) autoSaver.requestUpdate();
        session.initialize();
      }
    });
  }

  @NotNull
  @Override
  public JComponent createPopupContent() {
    return getInitializedPopup();
  }
}
