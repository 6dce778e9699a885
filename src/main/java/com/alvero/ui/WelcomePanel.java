/*
 * Builds the start screen as two columns split by a vertical separator: the left holds get-started
 * actions and a monitoring section, the right holds help items and a list of recent snapshots. The
 * nested layout manager positions the three parts directly through their fields and derives the
 * side margins from the enclosing window's width. While the panel is displayable it listens to the
 * snapshot manager, and that notification, as well as a delete or an annotation edit, rebuilds the
 * snapshots section in place. Nested toolbar actions supply each listed snapshot's delete,
 * annotate and more-actions buttons.
 */
package com.alvero.ui;

import com.alvero.actions.DockerAction;
import com.alvero.actions.HelpAction;
import com.alvero.actions.OpenSnapshotAction;
import com.alvero.actions.ProfileLocalJavaEeAction;
import com.alvero.actions.ProfilerToggleAction;
import com.alvero.agent.AgentPaths;
import com.alvero.component.SessionComponent;
import com.alvero.controller.ProfilerController;
import com.alvero.ide.IdeIntegrationAction;
import com.alvero.snapshot2.SnapshotAnnotations;
import com.alvero.snapshot2.SnapshotHeader;
import com.alvero.snapshot2.SnapshotManager;
import com.alvero.heap.stats.PerformanceSnapshotExtractor;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ToolbarLayout;
import com.alvero.ak.actions.ContextPopupMenu;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.heading.HeadingPanel;
import com.alvero.ui.laf.theme.AnchoredIcon;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ui.laf.theme.icons.IconSet;
import com.alvero.monitor.MonitorContext;
import com.alvero.ak.actions2.CaptureLauncher;
import com.alvero.snapshot.SnapshotsPanel;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.tooltip.TooltipAnchor;
import com.alvero.tooltip.TooltipManager;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Assertions;
import com.alvero.util.ClasspathHelper;
import com.alvero.util.FileUtils;
import com.alvero.util.HostProcess;
import com.alvero.util.Holder;
import com.alvero.util.MessageDialogs;
import com.alvero.util.NetUtils;
import com.alvero.util.Pair;
import com.alvero.util.SnapshotFiles;
import com.alvero.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WelcomePanel extends JPanel {
  @NotNull
  public static final String MONITOR_APPLICATIONS_LABEL = "Monitor Applications";

  @NotNull
  private final SessionComponent session;

  /**
   * Horizontal padding used on each side of the separator, and as the side margin when the window
   * is too narrow for the wide margin.
   */
  private final int edgeGap;
  private final int titledSectionGap;
  private final int titledSectionContentGap;
  /**
   * Created once so that the same instance is registered in addNotify and unregistered in
   * removeNotify.
   */
  @NotNull
  private final SnapshotChangeListener snapshotListener = new SnapshotChangeListener();

  @NotNull
  private final JPanel startColumn;
  @NotNull
  private final JPanel snapshotsColumn;
  @NotNull
  private final JComponent separator;
  /**
   * Kept as a field because refreshSnapshots swaps its content for a freshly built snapshots
   * panel.
   */
  @NotNull
  private final TitledSection snapshotsSection;
  @Nullable
  private final MonitorContext monitorPanel;

  WelcomePanel(@NotNull SessionComponent session) {
    // Starts with no layout; the custom WelcomeLayout is installed a few lines below.
    super(null);
    this.session = session;
    edgeGap = Spacing.scale(3);

    final SettingsController controller = session.getSettingsController();
    final boolean compactLayout = controller.isCompactLayout();
    // Compact layout uses a smaller gap above each titled section: one scaled unit instead of
    // three.
    titledSectionGap = compactLayout ? Spacing.scale(1.0) : Spacing.scale(3.0);
    titledSectionContentGap = compactLayout ? Spacing.scale(1.0) : Spacing.scale(1.0);

    setLayout(new WelcomeLayout());

    monitorPanel = new MonitorContext(session);

    final Icons icons = this.session.getIcons();

    // The two one-column builders produce the left and right columns; each item builder uses two
    // columns, the icon in column 0 and the button with its description in column 1.
    final GridBagPanelBuilder getStartedPanelBuilder = new GridBagPanelBuilder(1);
    final GridBagPanelBuilder helpPanelBuilder = new GridBagPanelBuilder(1);

    final GridBagPanelBuilder getStartedItems = new GridBagPanelBuilder(2);

    addSection(getStartedItems, createMenuItem(
      new IdeIntegrationAction(session), icons.ideIcon.withOverlay(icons.ideBadge),
      "Profile from within IDE...",
      "Install plugin for your IDE to enable one-click profiling of Java servers and applications,",
      "as well as source code navigation from the profiling results."));

    addSection(getStartedItems, createMenuItem(
      new ProfileLocalJavaEeAction(session), icons.javaEeIcon.withOverlay(icons.javaEeBadge),
      "Profile local Java EE server or application...",
      "Integrate with a local Java EE server to let it start with Acme Profiler agent",
      "or get instructions how to enable profiling in your Java application."));

    addSection(getStartedItems, createMenuItem(
      new ProfilerToggleAction(controller), icons.remoteIcon.withOverlay(icons.remoteBadge),
      "Profile remote Java EE server or application...",
      "Profile remote Java EE server or a Java application started with Acme Profiler agent",
      "or attach the agent to a remote Java process."));

    addSection(getStartedItems,
               createMenuItem(
                 new DockerAction(),
                 icons.dockerIcon.withOverlay(icons.dockerBadge),
                 "Profile inside Docker container", "Open instructions on how to profile inside Docker."));

    final TitledSection getStartedSection =
      new TitledSection("Get Started with Profiler", getStartedItems.createOpaquePanel(), HeadingPanel.Level.H2);

    // Each section gets titledSectionGap above it, which is also added to the preferred height in
    // WelcomeLayout.
    getStartedPanelBuilder.addHorizontal(getStartedSection).setInsetTop(titledSectionGap);

    // The monitor section fills the remaining space and takes the horizontal weight, so it
    // stretches with the column.
    getStartedPanelBuilder.addHorizontal(new TitledSection(MONITOR_APPLICATIONS_LABEL, monitorPanel, HeadingPanel.Level.H2)).
      setFill(Fill.BOTH).setWeightX(1).setInsetTop(titledSectionGap);

    final GridBagPanelBuilder helpItems = new GridBagPanelBuilder(2);
    addSection(helpItems, createMenuItem(e -> {
                                           HelpAction.showHelp(HelpTopics.AgentTopics.SCENARIOS);
                                         },
                                         icons.scenarioIcon.withOverlay(icons.javaEeBadge), "How to profile in my scenario?",
                                         new String[]{"FAQ how to profile from command line, in Amazon EC2, etc."}));

    addSection(helpItems, createMenuItem(e -> {
                                           openDocumentation(e);
                                         },
                                         icons.helpIcon.withOverlay(icons.dockerBadge), "Help",
                                         new String[]{"Documentation, demos, knowledge base and forum."}));

    addSection(helpItems,
               createMenuItem(e -> {
                              startDemo();
              },
              icons.demoIcon.withOverlay(icons.ideBadge), "Profile demo",
              new String[]{"Profile a demo application to get familiar with Acme Java Profiler features."}));


    helpPanelBuilder.addHorizontal(
      new TitledSection("Help and Demo", helpItems.createOpaquePanel(), HeadingPanel.Level.H2))
                    .setInsetTop(titledSectionGap);

    // Built once here and rebuilt by refreshSnapshots whenever the snapshot list changes.
    snapshotsSection = new TitledSection("Snapshots", createSnapshotsPanel(), HeadingPanel.Level.H2);
    helpPanelBuilder.addHorizontal(snapshotsSection).setFill(Fill.BOTH).setWeightX(1).setInsetTop(titledSectionGap);

    startColumn = getStartedPanelBuilder.createOpaquePanel();
    snapshotsColumn = helpPanelBuilder.createOpaquePanel();
    // Add order does not affect placement: WelcomeLayout sets bounds on startColumn, separator and
    // snapshotsColumn by field.
    add(startColumn);
    final SeparatorLine separatorLine = new SeparatorLine();
    separatorLine.setColor(Theme.separatorColor);
    separatorLine.setBorder(BorderFactory.createEmptyBorder(0, edgeGap, 0, edgeGap));
    add(separatorLine);
    separator = separatorLine;
    // Shown and laid out at its preferred width, which includes the edgeGap border on each
    // side, so the columns stay apart.
    separator.setVisible(true);
    add(snapshotsColumn);
  }

  /**
   * Fails through Assertions if the monitor panel is absent; the constructor always assigns one.
   */
  @NotNull
  public MonitorContext getMonitorPanel() {
    final MonitorContext panel = monitorPanel;
    if (panel == null) {
      Assertions.fail();
    }
    return panel;
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // Registers only once the panel is displayable, so a hidden or discarded welcome screen stops
    // receiving snapshot updates.
    session.getSnapshotManager().addListener(snapshotListener);
  }

  @Override
  public void removeNotify() {
    // Unregisters before the superclass teardown, pairing with the registration in addNotify so
    // the manager does not keep this panel reachable.
    session.getSnapshotManager().removeListener(snapshotListener);
    super.removeNotify();
  }

  /**
   * Ignores the component list and places the left column, separator and right column by field,
   * with margins that depend on the window width.
   */
  private final class WelcomeLayout implements LayoutManager {
    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
      final Dimension leftPreferredSize = startColumn.getPreferredSize();
      final Dimension rightPreferredSize = snapshotsColumn.getPreferredSize();
      final Dimension separatorPreferredSize = separator.getPreferredSize();
      // Width is both column widths plus the separator plus a margin on each side; height is the
      // taller column plus the top section gap.
      return new Dimension(leftPreferredSize.width + separatorPreferredSize.width + rightPreferredSize.width + 2 * getSideMargin(),
                           titledSectionGap + Math.max(leftPreferredSize.height, rightPreferredSize.height));
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
      // Reports the panel's own preferred size, so the panel never asks to be smaller than its
      // preferred size.
      return getPreferredSize();
    }

    /**
     * Widest of the two columns' preferred widths; used so both columns can be given the same
     * width.
     */
    private int getPanelMaxWidth() {
      final Dimension leftPreferredSize = startColumn.getPreferredSize();
      final Dimension rightPreferredSize = snapshotsColumn.getPreferredSize();
      return Math.max(leftPreferredSize.width, rightPreferredSize.width);
    }

    /**
     * Returns a wide margin of one sixth of the window width only when both columns at the widest
     * width, the separator and two twelfths of the window fit in ten twelfths of it. Example:
     * window 1200, widest column 350, separator 20: 700 + 20 + 200 = 920 <= 1000, so the margin is
     * 200; with a column of 420 the sum is 1060 and the margin falls back to edgeGap. Returns 0
     * when the panel has no window ancestor yet.
     */
    private int getSideMargin() {
      final Window window = SwingUtils.findAncestor(Window.class, WelcomePanel.this);
      if (window == null) return 0;
      final int w = window.getWidth();
      return getPanelMaxWidth() * 2 + separator.getPreferredSize().width + 2 * w / 12 <= 10 * w / 12 ? w / 6 : edgeGap;
    }

    @Override
    public void layoutContainer(Container parent) {
      final int w = parent.getWidth();
      final int h = parent.getHeight();
      final int sideMargin = getSideMargin();
      final int contentWidth = w - 2 * sideMargin;
      final int maxPanelWidth = getPanelMaxWidth();
      final int separatorWidth = separator.getPreferredSize().width;
      final int leftWidth, rightWidth;
      // If two equal columns of the widest width fit, the space is split evenly. Example: width
      // 1200, margin 200, content 800, separator 20: each column gets (800 - 20) / 2 = 390.
      if (2 * maxPanelWidth + separatorWidth <= contentWidth) {
        leftWidth = rightWidth = (contentWidth - separatorWidth) / 2;
      } else {
        // Otherwise the left column gets the widest preferred width and the right column takes
        // what is left, but never less than its own preferred width, so the right edge may pass
        // the container's width.
        leftWidth = maxPanelWidth;
        rightWidth = Math.max(snapshotsColumn.getPreferredSize().width, contentWidth - leftWidth - separatorWidth);
      }
      final int left = sideMargin;
      final int separator1 = left + leftWidth;
      final int separator2 = separator1 + separatorWidth;
      // All three parts span the full container height.
      startColumn.setBounds(left, 0, leftWidth, h);
      separator.setBounds(separator1, 0, separatorWidth, h);
      snapshotsColumn.setBounds(separator2, 0, rightWidth, h);
    }
  }

  /**
   * Places the pair's first component in column 0 anchored to the top and the second in column 1,
   * then starts a new row. A null first component leaves column 0 empty, as used for the list of
   * recent snapshots.
   */
  public static void addSection(@NotNull GridBagPanelBuilder panelBuilder, @NotNull Pair<JComponent, JComponent> panel) {
    if (panel.getFirst() != null) {
      panelBuilder.add(panel.getFirst()).setAnchor(Anchor.NORTH);
    }

    panelBuilder.add(panel.getSecond()).setGridX(1)
      .setInsetLeft(Spacing.scale(1.0))
      .setInsetRight(Spacing.scale(1.75));

    panelBuilder.newRow();
  }

  /**
   * Returns the optional icon label and a panel holding an action button over one label per text
   * line; callers pass the pair to addSection. A null icon gives a null first element.
   */
  @NotNull
  public static Pair<JComponent, JComponent> createMenuItem(
    @NotNull ActionListener actionListener, @Nullable Icon icon, @NotNull String buttonText, @NotNull String... text)
  {
    final JComponent iconLabel = icon != null ? new JLabel(icon): null;

    final GridBagPanelBuilder itemPanelBuilder = new GridBagPanelBuilder(1);

    final PanelBuilder menuButtonPanelBuilder = new PanelBuilder();
    final ActionButton button = new ActionButton(buttonText, actionListener) {
      @NotNull
      @Override
      protected Padding createPadding() {
        return new Padding().setPadding(3);
      }
    };

    // Tooltips for these buttons open on the right.
    TooltipManager.getInstance().setAnchor(button, TooltipAnchor.RIGHT);
    menuButtonPanelBuilder.addComponent(button);
    itemPanelBuilder.add(menuButtonPanelBuilder).setInsetTop(Spacing.scale(0.2));

    SwingUtils.addLabelsForToggle(itemPanelBuilder, null, text);

    final JPanel menuItemPanel = itemPanelBuilder.createPanel();

    return new Pair<>(iconLabel, menuItemPanel);
  }

  @NotNull
  private JPanel createSnapshotsPanel() {
    final GridBagPanelBuilder itemPanelBuilder = new GridBagPanelBuilder(2);
    // Read each time the panel is built, so a rebuild reflects the manager's current list.
    final SnapshotManager.RecentSnapshot[] recentSnapshots = session.getSnapshotManager().getRecentSnapshots(false);
    final Icons icons = session.getIcons();

    // The open-snapshot item is always present, even with no recent snapshots.
    addSection(itemPanelBuilder, createMenuItem(new OpenSnapshotAction(session),
                                                icons.openIcon.withOverlay(icons.remoteBadge), "Open snapshot...",
                                                "Open and manage Acme performance and memory snapshots."));

    // At most this many readable snapshots are listed.
    final int MAX_SNAPSHOTS = 12;
    if (recentSnapshots.length > 0) {
      final JPanel innerSnapshotsPanel = SwingUtils.createPanel(new GridBagLayout());

      addSection(itemPanelBuilder, new Pair<>(null, innerSnapshotsPanel));

      int count = 0;
      int innerSnapshotRow = 0;
      // Walks the array from its last element to its first.
      for (int i = recentSnapshots.length - 1; i >= 0; i --) {
        final SnapshotManager.RecentSnapshot recentSnapshot = recentSnapshots[i];
        // The count is checked before the file is opened, and an unreadable file undoes its
        // increment, so skipped files do not use up the limit: with one unreadable entry among the
        // last thirteen, twelve are still shown.
        count ++;
        if (count > MAX_SNAPSHOTS) break;

        final File snapshotFile = recentSnapshot.file;
        final SnapshotHeader snapshot;

        try {
          // Opening the header both checks the file is still readable and gives the creation time
          // used in the tooltip.
          snapshot = SnapshotHeader.open(snapshotFile);
        } catch (Exception ignored) {
          // Snapshot no longer readable - ignore
          count --;
          continue;
        }

        // Long file names are cut to 48 characters for the button label; the full path stays in
        // the tooltip.
        final ActionButton snapshotShow = new ActionButton(StringUtils.truncate(FileUtils.getDisplayName(snapshotFile.getName()), 48),
                                                           SnapshotHeader.getIconForFile(snapshotFile, icons),
                                                           null,
                                                           e -> OpenSnapshotAction.openSnapshot(session, snapshotFile));

        final TooltipManager tooltipManager = TooltipManager.getInstance();
        tooltipManager.setTooltipText(
          snapshotShow,
          FileUtils.getPath(snapshotFile)
          + "\nSize: " + ValueFormatter.formatMemory(snapshotFile.length())
          + "\nCreated: " + ValueFormatter.formatRelativeDate(SnapshotHeader.getCreationTime(snapshotFile, snapshot))
        );
        tooltipManager.setAnchor(snapshotShow, TooltipAnchor.LEFT);

        // Each row gets its own delete, annotate and more-actions buttons bound to this file.
        final ToolbarLayout actionsButton = new ToolbarLayout(
          new ActionGroup(new DeleteSnapshotAction(snapshotFile),
                    new EditAnnotationAction(snapshotFile),
                    new MoreActionsAction(snapshotFile)), 0);

        final JPanel row = SwingUtils.createPanel(new BorderLayout(3, 0));
        row.add(snapshotShow, BorderLayout.CENTER);
        row.add(actionsButton, BorderLayout.EAST);
        final GridBagPanelBuilder innerSnapshotPanelBuilder = new GridBagPanelBuilder(1);
        innerSnapshotPanelBuilder.add(row);
        // Indents the annotation by the icon width plus the icon-text gap, so it lines up under
        // the file name and not under the icon.
        final int leftOffset = snapshotShow.getIconTextGap() + snapshotShow.getIcon().getIconWidth();
        final @Nullable String annotation = SnapshotAnnotations.readAnnotation(snapshotFile);
        if (annotation != null) {
          // Cut to 50 characters with line breaks turned into spaces, so the annotation fits on
          // one line.
          final String annotationText = StringUtils.truncate(annotation, 50).replace('\n', ' ');
          SwingUtils.addLabelsWithGap(innerSnapshotPanelBuilder, leftOffset, 0, new String[]{annotationText});
        }

        // Each snapshot takes the next row of the inner grid, with a small gap below it.
        innerSnapshotsPanel.add(innerSnapshotPanelBuilder.createPanel(),
                                new GridConstraints(0, innerSnapshotRow ++, 1, 1, 1, 0, Anchor.WEST, Fill.NONE,
                                                    new Insets(0, 0, Spacing.scale(0.4), 0)));
      }
    }

    // The spacer takes the extra vertical space so the items stay at the top.
    itemPanelBuilder.addVerticalSpacer();
    return itemPanelBuilder.createOpaquePanel();
  }

  private void startDemo() {
    // The Holder carries the controller out of the task lambda, which cannot assign a local
    // variable; it stays null if the connection is never made.
    final Holder<ProfilerController> controller = new Holder<>();
    new ProgressTask("Starting Application...", 0, 1, indicator -> {
      indicator.setIndeterminate(true);
      // The free port is passed to the agent options and then used to connect, so the profiler
      // attaches to the agent of this demo process.
      final int port = NetUtils.findFreePort();
      // withoutNulls drops any null entries, such as a path that could not be resolved, before the
      // command is run.
      final String[] cmd = ArrayUtils.withoutNulls(new String[]{
        FileUtils.getJavaExecutablePath(true),
        AgentPaths.buildAgentPathOption(AgentPaths.getAgentPath(true), "tracing,alloceach=10,monitors,port=" + port),
        "-cp",
        ".",
        "DemoApp"});
      // The demo classes are taken from the build output when running from sources, otherwise from
      // the installed samples; the command's "." classpath resolves against this folder.
      final File demoProject = AgentPaths.getInstallationFile(ClasspathHelper.isRunningFromSources() ? "classes/production/demo" : "samples/demo/classes");
      final HostProcess process =
        new HostProcess(cmd).setWorkingDirectory(demoProject);
      process.start();
      controller.set(NetUtils.connectWithRetries(port));
    });
    // a demo that did not start was reported by the task
    if (controller.get() != null) CaptureLauncher.openProfilerView(session, controller.get());
  }

  /**
   * Lays out a heading in grid row 0 and one replaceable content component below it.
   */
  private final class TitledSection extends JPanel {
    @Nullable
    private JComponent content;

    public TitledSection(@NotNull String title, @NotNull JComponent content, @NotNull final HeadingPanel.Level level) {
      setLayout(new GridBagLayout());
      final HeadingPanel headingPanel = new HeadingPanel(title, level);
      add(headingPanel, new GridConstraints(0, 0, 1, 1, 1.0, 0.0, Anchor.CENTER, Fill.HORIZONTAL));
      setContent(content);
    }

    public final void setContent(@NotNull JComponent content) {
      // Removes the previous content so that replacing it never leaves two components in the
      // content cell.
      if (this.content != null) {
        remove(this.content);
      }
      this.content = content;
      // Content sits in grid row 2 with titledSectionContentGap above it and fills the remaining
      // space.
      add(this.content, new GridConstraints(0, 2, 1, 1, 1.0, 1.0, Anchor.NORTHWEST, Fill.BOTH,
                                            new Insets(titledSectionContentGap, 0, 0, 0)));
    }
  }

  /**
   * Rebuilds the whole snapshots list instead of patching it; revalidate is needed because the
   * section's component tree changed.
   */
  private void refreshSnapshots() {
    snapshotsSection.setContent(createSnapshotsPanel());
    snapshotsSection.revalidate();
    repaint();
  }

  private final class SnapshotChangeListener implements SnapshotManager.SnapshotListener {
    @Override
    public void onChanged() {
      // Defers the rebuild through SwingUtils.invokeLater instead of touching the components
      // inside the callback.
      SwingUtils.invokeLater(() -> refreshSnapshots());
    }
  }

  private final class DeleteSnapshotAction extends ToolbarAction {
    @NotNull
    private final File file;

    public DeleteSnapshotAction(@NotNull File file) {
      this.file = file;
      setText2("Delete file from disk or from recents only...");
      final IconSet icons = Theme.icons;
      setIcon(new CrossIcon(8, icons.getColor()));
    }

    @Override
    public void perform(@NotNull DataContext context) {
      // The file is removed through the shared snapshot manager; the list is then rebuilt at once
      // so the row disappears.
      SnapshotFiles.remove(session.getSnapshotManager(), true, List.of(file));
      refreshSnapshots();
    }
  }

  private final class EditAnnotationAction extends ToolbarAction {
    @NotNull
    private final File file;

    public EditAnnotationAction(@NotNull File file) {
      this.file = file;
      setIcon(session.getIcons().editIcon);
      setText2("Edit snapshot annotation");
    }

    @Override
    public void perform(@NotNull DataContext context) {
      // Files that cannot carry an annotation get an explanatory message, and no dialog opens.
      if (!SnapshotAnnotations.isAnnotatable(file)) {
        MessageDialogs.showInfo(SnapshotAnnotations.getUnsupportedMessage(file));
        return;
      }

      new SnapshotAnnotationDialog(session.getSnapshotCatalog(), file).open();
      // Rebuilds so the edited annotation text appears under the snapshot's row.
      refreshSnapshots();
    }
  }

  private final class MoreActionsAction extends ToolbarAction {
    @NotNull
    private final File file;

    public MoreActionsAction(@NotNull File file) {
      this.file = file;
      setText2("More actions...");
      setIcon(new AnchoredIcon(Theme.icons.moreIcon, AnchoredIcon.Side.BOTTOM, 7, 4));
    }

    @Override
    public void perform(@NotNull DataContext context) {
      // The group is built anew on each click, so the extract action reopens the snapshot header
      // and re-checks whether extraction is possible.
      final ActionGroup group = new ActionGroup();
      group.add(new RenameSnapshotAction(file));
      group.add(new RevealInFolderAction(file));
      group.add(new CopyFilePathAction(file));
      group.add(new ExtractSnapshotAction(session, file));

      final JComponent component = getPeer();
      if (component == null) Assertions.fail();
      // Shows the popup below the button that was clicked, at its full height.
      new ContextPopupMenu(group, component).show(component, 0, component.getHeight());
    }
  }

  private final class RenameSnapshotAction extends ToolbarAction {
    @NotNull
    private final File file;

    private RenameSnapshotAction(@NotNull File file) {
      this.file = file;
      setText2("Rename");
    }

    @Override
    public void perform(@NotNull DataContext context) {
      SnapshotsPanel.renameSnapshotFile(session.getSnapshotManager(), file);
    }
  }

  public static final class RevealInFolderAction extends ToolbarAction {
    @NotNull
    private final File file;

    public RevealInFolderAction(@NotNull File file) {
      this.file = file;
      setText2(FileOpener.REVEAL_LABEL);
    }

    @Override
    public void perform(@NotNull DataContext context) {
      FileOpener.reveal(file);
    }
  }

  public static final class ExtractSnapshotAction extends ToolbarAction {
    @NotNull
    private final SessionComponent session;

    @NotNull
    private final File file;
    @NotNull
    private final SnapshotHeader snapshot;

    public ExtractSnapshotAction(@NotNull SessionComponent session, @NotNull File file) {
      setText2("Extract Performance Snapshot{E}");
      setDescription("Extract performance snapshot from selected memory snapshot");

      setFocusable(false);
      this.session = session;
      this.file = file;

      // The header is read when the action is built, so the menu can show whether extraction is
      // possible before it is chosen.
      snapshot = SnapshotHeader.open(this.file);
      // Enabled only when checkExtractable returns null.
      setEnabled(PerformanceSnapshotExtractor.checkExtractable(snapshot) == null);
    }

    @Override
    public void perform(@NotNull DataContext context) {
      final FilterManager ruleManager = session.getFilterManager();
      // Whether the result is saved next to the source file follows the session's licensing state.
      final boolean saveToSameFolder = session.getCaptureFactory().isLicensed();
      new PerformanceSnapshotExtractor(ruleManager, file, snapshot, saveToSameFolder) {
        // Asks the user before opening the extracted snapshot instead of opening it outright.
        @Override
        protected void openSnapshot(@NotNull File file) {
          if (askOpenSnapshot()) {
            OpenSnapshotAction.openSnapshot(session, file);
          }
        }
      };
    }
  }

  public static final class CopyFilePathAction extends ToolbarAction {
    @NotNull
    private final File file;


    public CopyFilePathAction(@NotNull File file) {
      this.file = file;
      setText2("Copy File Path");
    }

    @Override
    public void perform(@NotNull DataContext context) {
      // Copies the absolute path, so a relative file still gives a full path.
      SwingUtils.copyToClipboard(file.getAbsolutePath());
    }
  }

  /**
   * The event is unused; the documentation path is the same for every click.
   */
  private static void openDocumentation(ActionEvent e) {
    FileOpener.open("/docs/");
  }
}
