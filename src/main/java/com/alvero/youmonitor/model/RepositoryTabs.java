package com.alvero.youmonitor.model;

import com.alvero.ak.table.TreeTable;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TabContainer;
import com.alvero.youmonitor.RepositoryManager;
import com.alvero.youmonitor.events.BuildsView;
import com.alvero.youmonitor.repository.RepositoryView;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * The tabs of the repositories area's window: one per open repository, titled with its name. A
 * tab goes when its session ends, and closing a tab ends its session.
 */
final class RepositoryTabs extends TabContainer implements RepositoryManager.RepositoryListener {
  @NotNull
  private final RepositoryManager manager;
  /**
   * The session of each tab, in the order of the tabs.
   */
  @NotNull
  private final ArrayList<RepositoryView> sessions = new ArrayList<>();

  RepositoryTabs(@NotNull RepositoryManager manager) {
    this.manager = manager;
    manager.addListener(this);
    // the selected tab takes the focus, so that the window's menu acts on it
    addChangeListener(e -> SwingUtils.requestFocus(SwingUtils.findComponent(TreeTable.class, getSelectedComponent())));
  }

  @Override
  public void onSessionStarted(@NotNull RepositoryView session) {
    sessions.add(session);
    addTab(session.getDisplayName(), session.getIcon(), new BuildsView(session).getComponent());
    setSelectedIndex(getTabCount() - 1);
  }

  @Override
  public void onSessionEnded(@NotNull RepositoryView session) {
    int index = sessions.indexOf(session);
    if (index != -1) {
      sessions.remove(index);
      super.removeTabAt(index);
    }
  }

  /**
   * Close Tab ends the tab's session; the tab goes when the session has ended.
   */
  @Override
  public void removeTabAt(int index) {
    manager.endSession(sessions.get(index));
  }
}
