/*
 * Opens a tab for a profiling session, or brings an existing one to the front. openProfilerView
 * first checks the current license against the controller's platform and fails before touching the
 * UI if advanced support is required. For local sessions it adds two directories to the snapshot
 * catalog. It then asks findExistingView for a tab bound to the same session. A match is selected
 * and gets focus. Otherwise a new SessionPanel tab is added under the session name and selected.
 */
package com.alvero.ak.actions2;

import com.alvero.ui.AppDirs;
import com.alvero.ui.Icons;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TabPanel;
import com.alvero.snapshot.SnapshotCatalog;
import com.alvero.component.SessionComponent;
import com.alvero.controller.ProfilerController;
import com.alvero.license.License;
import com.alvero.license.LicenseManager;
import com.alvero.util.MathUtil;
import com.alvero.util.ProfilerException;

import java.awt.EventQueue;
import java.io.File;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

import com.alvero.api.ControllerUtil;

public final class CaptureLauncher {
  /**
   * Walks tabs from last to first, so the most recently added match wins if several exist. Tabs
   * that are not SessionPanels are skipped. A match needs an equal session timestamp and pid, and
   * a host id equal by equals(). Returns null when nothing matches.
   */
  private static SessionPanel findExistingView(@NotNull final ProfilerController controller,
                                               @NotNull final TabPanel tabs) {
    if (controller == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (tabs == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    for (int i = tabs.tabCount() - 1; i >= 0; i--) {
      final JComponent comp = tabs.getTabComponent(i);
      if (!(comp instanceof SessionPanel)) {
        continue;
      }

      final SessionPanel v = (SessionPanel) comp;
      final ProfilerController tabController = v.getSession();
      if (tabController.getSessionTimestamp() == controller.getSessionTimestamp() && tabController.getPid() == controller.getPid() && tabController.getHostId().equals(controller.getHostId())) {
        return v;
      }
    }

    return null;
  }

  public static void openProfilerView(@NotNull final SessionComponent session, @NotNull final ProfilerController controller) {
    if (session == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (controller == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    MathUtil.forceGc();

    final String hostOs = controller.platform;
    final License profilerInfo = session.getCaptureFactory().requireCurrentLicense();
    // The ProfilerException carries the license manager's message for this platform, and no tab is
    // created or selected.
    if (LicenseManager.requiresAdvancedSupport(profilerInfo, hostOs)) {
      throw new ProfilerException(LicenseManager.advancedSupportMessage("To profile an application running on", hostOs));
    }

    if (ControllerUtil.isLocal(controller)) {
      final SnapshotCatalog sl = session.getSnapshotCatalog();
      // The agent options string is used directly as a directory path here.
      sl.addDirectory(new File(controller.getAgentOptions()));
      sl.addDirectory(AppDirs.getSnapshotDir());
    }

    final TabPanel tabs = session.getSettingsController().getFrame().getTabPanel();


    final SessionPanel existing = findExistingView(controller, tabs);
    if (existing != null) {
      tabs.setSelectedComponent(existing);
      // Focus is requested on a later event-queue turn, after the selection change has been
      // processed.
      EventQueue.invokeLater(() -> {
        SwingUtils.grabDefaultFocus(tabs);
      });
      // Returns early so the same session never gets a second tab.
      return;
    }


    final SessionPanel profilerView = new SessionPanel(session, controller, tabs);


    final Icons icons = session.getIcons();
    tabs.addTab(controller.getSessionName(), icons.sessionIcon, profilerView);
    tabs.setSelectedComponent(profilerView);
  }
}
