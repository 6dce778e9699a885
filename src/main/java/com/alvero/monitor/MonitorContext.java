/*
 * Builds a panel with a toolbar (add connection, filter field) above a tree table of process
 * groups. The groups are the local attach groups fixed at construction plus one group per stored
 * connection. NodeModel feeds the tree from these groups, and rebuild redraws it after applying
 * each group's pending update. While the panel is displayed, a daemon thread polls every 500 ms
 * for groups whose refresher has expired, reloads them and queues a rebuild on the Swing event
 * thread. After construction, each access to connectionGroups holds that map's lock, because both
 * threads use it.
 */
package com.alvero.monitor;

import com.alvero.AppConfig;
import com.alvero.component.SessionComponent;
import com.alvero.remote.error.ConnectionSettings;
import com.alvero.ui.ActionButton;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.ui.SwingUtils;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ContextPopupMenu;
import com.alvero.ak.table.TreeModel2;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.util.Logger2.Log;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "Monitor Applications" tree of the Welcome tab: the JVMs of this machine and, for each
 * connection set up with the connection editor, the applications of a remote host. While the tree
 * is shown, each group reloads when its refresher's interval has passed.
 */
public final class MonitorContext extends JPanel {
  public final @NotNull SessionComponent session;
  private final @NotNull ListContext listContext = new ListContext();
  /**
   * Filled only in the constructor, so it is read without a lock.
   */
  private final @NotNull ArrayList<ProcessGroup> localGroups = new ArrayList<>();
  /**
   * The groups of the stored connections, by connection id.
   */
  private final @NotNull LinkedHashMap<Integer, ConnectionNode> connectionGroups = new LinkedHashMap<>();
  private final @NotNull TreeTable<Node> tree;
  /**
   * Non-null only while the panel is in a displayed hierarchy, between addNotify and removeNotify.
   */
  private @Nullable ScheduledExecutorService refresher;

  public MonitorContext(@NotNull SessionComponent session) {
    super(new BorderLayout());
    setOpaque(false);
    this.session = session;

    tree = new TreeTableBuilder<Node>()
      .withSource(new NodeModel())
      .withColumns(new ProcessColumns())
      .withName("No applications")
      .withSettings(session.getSettingsRegistry(), "monitor-applications")
      .build();
    // A double-click and the tree's action key both open the selected row.
    tree.setDoubleClickFilter(table -> open());
    tree.setActionFilter(table -> open());
    bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "monitor-remove", node -> node.onPress(tree));
    bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.ALT_DOWN_MASK), "monitor-edit", node -> node.onRelease(tree));
    // isPopupTrigger is true on press on some platforms and on release on others, so both events
    // are checked.
    tree.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        showMenu(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        showMenu(e);
      }
    });

    localGroups.add(new JvmAttachTask(this));
    // The second local group exists only on Windows.
    if (AppConfig.IS_WINDOWS) {
      localGroups.add(new LocalAttachTask(this));
    }
    loadConnections();

    final JTextField filterField = SwingUtils.createTextField(15);
    // setText also resets the filter's cleared state, so typing after "Show" filters again.
    SwingUtils.onTextChange(filterField, () -> {
      listContext.getFilter().setText(filterField.getText());
      rebuild();
    });
    final PanelBuilder toolbar = new PanelBuilder();
    toolbar.addComponent(new ActionButton("Add connection...", null, "Monitor applications of a remote host", e -> addConnection()));
    toolbar.appendGap(Spacing.GAP_MEDIUM.size);
    toolbar.addText("Filter: ");
    toolbar.addComponent(filterField);
    add(toolbar, BorderLayout.NORTH);
    add(new TreeScrollPane(tree), BorderLayout.CENTER);
    // First fill of the tree, before the refresh thread has run.
    rebuild();
  }

  public @NotNull ListContext getListContext() {
    return listContext;
  }

  public @NotNull TreeTable<Node> getTree() {
    return tree;
  }

  /**
   * Takes the connections again from the store: groups of removed or edited connections are
   * closed, and new ones start loading.
   */
  public void refresh() {
    // All current groups are closed and recreated from the store. The lock keeps the refresh
    // thread from seeing a half-filled map.
    synchronized (connectionGroups) {
      for (ConnectionNode group : connectionGroups.values()) {
        group.close();
      }
      connectionGroups.clear();
      loadConnections();
    }
    rebuild();
  }

  private void loadConnections() {
    for (ConnectionSettings connection : session.getRemoteHostStore().getHosts()) {
      // Advanced connections get a RemoteApplicationsGroup and others an AgentAppsGroup. The
      // LinkedHashMap keeps store order, and a repeated id replaces the earlier group.
      ConnectionNode group = connection.isAdvanced()
                             ? new RemoteApplicationsGroup(connection, this)
                             : new AgentAppsGroup(connection, this);
      connectionGroups.put(connection.getId(), group);
    }
  }

  public void addConnection() {
    ConnectionSettings connection = new ConnectionSettings();
    ConnectionEditor editor = new ConnectionEditor(session, connection, null);
    editor.showEditTab();
    // Groups reload only when the dialog is confirmed; cancelling leaves the tree unchanged.
    if (editor.showDialog("New Connection").isConfirmed()) {
      refresh();
    }
  }

  private @NotNull ArrayList<ProcessGroup> getGroups() {
    // Returns a copy, so callers can iterate it while refresh replaces the map.
    ArrayList<ProcessGroup> groups = new ArrayList<>(localGroups);
    synchronized (connectionGroups) {
      groups.addAll(connectionGroups.values());
    }
    return groups;
  }

  /**
   * The tree shows the groups' latest lists, keeping selection and expansion.
   */
  private void rebuild() {
    for (ProcessGroup group : getGroups()) {
      // Pending updates are applied first, so the model reads each group's newest list.
      group.runPendingUpdate();
    }
    // the rows at the top keep being expanded or collapsed; a new group starts expanded
    HashMap<String, Boolean> expanded = new HashMap<>();
    for (Node root : tree.getTreeModel().getRoots()) {
      expanded.put(root.getId(), tree.isObjectExpanded(root));
    }
    tree.clearModel();
    for (Node root : tree.getTreeModel().getRoots()) {
      // Roots seen before keep their recorded state. Unseen roots expand only when they are a
      // ProcessGroup. For example, a group the user collapsed stays collapsed, while a newly added
      // connection group opens.
      if (expanded.getOrDefault(root.getId(), root instanceof ProcessGroup)) {
        tree.expandObject(root);
      }
    }
  }

  private boolean open() {
    Node node = tree.getSelectedObject();
    // Null options: the row is opened without agent startup options.
    if (node != null) node.onSelected(null);
    return true;
  }

  private void bindKey(@NotNull KeyStroke key, @NotNull String name, @NotNull java.util.function.Consumer<Node> handler) {
    // The key works only while the tree has focus, and the handler runs only when a row is
    // selected.
    tree.getInputMap(JComponent.WHEN_FOCUSED).put(key, name);
    tree.getActionMap().put(name, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Node node = tree.getSelectedObject();
        if (node != null) handler.accept(node);
      }
    });
  }

  private void showMenu(@NotNull MouseEvent e) {
    if (!e.isPopupTrigger()) return;
    int row = tree.rowAtPoint(e.getPoint());
    // -1 means the press missed every row. The row under the pointer is then selected, so the
    // menu's actions apply to it.
    if (row == -1) return;
    tree.selectRow(row);
    Node node = tree.getRowObject(row);
    if (node == null) return;
    ActionGroup actions = new ActionGroup();
    node.addActions(actions);
    new ContextPopupMenu(actions, tree).show(tree, e.getX(), e.getY());
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // The null check keeps a single executor if addNotify runs again while the panel is shown.
    if (refresher == null) {
      refresher = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "YJP-MonitorApplications");
        thread.setDaemon(true);
        return thread;
      });
      // The first run starts at once. With a fixed delay, the next run waits 500 ms after the
      // previous one ends, and the single thread never overlaps runs.
      refresher.scheduleWithFixedDelay(this::refreshExpired, 0, 500, TimeUnit.MILLISECONDS);
    }
  }

  @Override
  public void removeNotify() {
    if (refresher != null) {
      // shutdownNow interrupts a refresh that is running; showing the panel again creates a new
      // executor.
      refresher.shutdownNow();
      refresher = null;
    }
    super.removeNotify();
  }

  /**
   * Runs on the refresh thread: reloads the groups whose time has come, then shows their lists.
   */
  private void refreshExpired() {
    boolean changed = false;
    for (ProcessGroup group : getGroups()) {
      ProcessGroup.Refresher groupRefresher = group.getRefresher();
      if (!groupRefresher.isExpired()) continue;
      // A failed refresh is logged and still counts as a change, so the tree is redrawn.
      try {
        groupRefresher.refreshAndSchedule();
      } catch (Throwable t) {
        Log.error("Refresh of " + group.getName() + " failed", t);
      }
      changed = true;
    }
    if (changed) {
      // rebuild touches Swing components, so it is queued on the event thread instead of running
      // on this one.
      SwingUtils.invokeLater(this::rebuild);
    }
  }

  /**
   * The groups at the top, followed by the count of applications the filter hides; the children
   * of a row are the ones it gives for the current filter.
   */
  private final class NodeModel extends TreeModel2<Node> {
    NodeModel() {
      super(NO_NODES);
      setComparator(Node::compareTo);
    }

    @Override
    protected @NotNull Node[] getElements() {
      ArrayList<Node> roots = new ArrayList<>(getGroups());
      int filtered = 0;
      for (ProcessGroup group : getGroups()) {
        // For example, groups hiding 2 and 3 applications add one extra root carrying 5; when
        // nothing is hidden, no such row appears.
        filtered += group.countFiltered();
      }
      if (filtered > 0) {
        roots.add(new FilteredApplicationsGroup(MonitorContext.this, filtered));
      }
      return roots.toArray(NO_NODES);
    }

    @Override
    protected @NotNull Node[] childrenOf(@NotNull Node parent) {
      // Children depend on listContext, whose filter decides which processes appear.
      return parent.getChildNodes(listContext);
    }

    @Override
    public @NotNull Object getKey(@NotNull Node element) {
      // Rows are matched by id across rebuilds, which keeps selection and expansion on the same
      // entries.
      return element.getId();
    }
  }

  /**
   * Shared empty array, also passed to toArray for the array type.
   */
  private static final Node[] NO_NODES = Node.NO_NODES;
}
