/*
 * Implements the dialog that edits a remote connection across three settings tabs and tests it
 * before saving. Each page loads from the given settings in the constructor; when an error is
 * passed in, a banner shows it and the tab most likely at fault is selected. buildConnection asks
 * every page in turn to validate into a fresh ConnectionSettings with the same id, stopping at the
 * first error. Test Connection and OK both start from that result: the test runs a connect in a
 * progress task and reports into the banner, while OK stores the settings in the host store and
 * keeps them for getSavedConnection.
 */
package com.alvero.monitor;

import com.alvero.remote.RemoteSession;
import com.alvero.remote.SshConfig;
import com.alvero.remote.error.ConnectionSettings;
import com.alvero.aa.error.RemoteException;
import com.alvero.remote.error.RemoteClient;
import com.alvero.remote.error.RemoteConnection;
import com.alvero.aa.sftp.SshException;
import com.alvero.aa.sftp.SshTarget;
import com.alvero.component.SessionComponent;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.PageDialog;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.Icons;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.ProgressTask;
import com.alvero.ui.Spacing;
import com.alvero.ui.TabContainer;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.util.Assertions;
import com.alvero.util.Holder;
import com.alvero.util.MessageDialogs;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConnectionEditor extends PageDialog {
  /**
   * Shown both in the banner and in the success dialog of Test Connection.
   */
  private static final String NO_PROBLEMS_MESSAGE = "No problems were found";

  /**
   * Tab order matches list order, which findPage relies on to select a tab by index.
   */
  final @NotNull ArrayList<SettingsPage> pages = new ArrayList<>();

  public final @NotNull SessionComponent context;

  private final @NotNull ConnectionSettings connection;
  private final @NotNull TabContainer tabs;
  /**
   * Exists only when the dialog was opened with an error, so showProblem does nothing otherwise.
   */
  private final @Nullable PanelBuilder problemBanner;
  /**
   * Set only by a successful onOk.
   */
  private @Nullable ConnectionSettings savedConnection;

  public ConnectionEditor(
      final @NotNull SessionComponent context, final @NotNull ConnectionSettings connection, final @Nullable Throwable error) {
    this.context = context;
    this.connection = connection;

    pages.add(new MainSettingsPanel(context));
    pages.add(new SshTunnelConfigPanel(context));
    pages.add(new OptionsPage(this));

    tabs = new TabContainer();

    for (final SettingsPage page : pages) {
      // Every page is filled from the same incoming settings before its component is added as a
      // tab.
      page.loadFrom(connection);

      final JComponent comp = page.getComponent();

      UsageStatistics.registerComponentClass(comp, page.getClass());

      comp.setBorder(
          BorderFactory.createEmptyBorder(
              Spacing.scale(1.0), Spacing.scale(1.0), Spacing.scale(1.0), Spacing.scale(1.0)));

      tabs.addTab(page.getTitle(), comp);
    }

    tabs.setSelectedIndex(0);

    if (error != null) {
      problemBanner = new PanelBuilder();

      // Runs after the tabs exist, because findPage selects tabs and the SSH case edits the tunnel
      // page.
      selectProblemPage(error, connection);

      this.add(problemBanner, BorderLayout.NORTH);

      showProblem(error.getMessage());
    } else {
      problemBanner = null;
    }

    this.add(tabs);

    this.setActions(new ToolbarAction[] {new TestConnectionAction()});

    setDefaultButtons();

    this.setHelpTopic(HelpTopics.AgentTopics.PROFILE_REMOTE_UI);
  }

  private void showProblem(final @Nullable String message) {
    // Without a banner the test result appears only in the message dialog.
    if (problemBanner == null) return;

    problemBanner.reset();

    final Icons icons = this.context.getIcons();

    // A null message means success: the OK icon and NO_PROBLEMS_MESSAGE are shown instead of the
    // error icon.
    final Icon image = message != null ? icons.errorIcon : icons.okIcon;

    problemBanner.addIcon(image);
    problemBanner.appendGap(Spacing.GAP_SMALL.size);
    problemBanner.addText(message != null ? message : NO_PROBLEMS_MESSAGE);
    problemBanner.revalidate();

    // The banner's height can change with the text, so the dialog is validated and repainted.
    this.validate();
    this.repaint();
  }

  /**
   * Returns the first page that is an instance of cls and also selects its tab as a side effect;
   * an unknown class throws IllegalStateException.
   */
  @NotNull <T extends SettingsPage> T findPage(final @NotNull Class<T> cls) {
    for (int i = 0; i < pages.size(); ++i) {
      final SettingsPage page = pages.get(i);

      if (cls.isInstance(page)) {
        tabs.setSelectedIndex(i);

        return cls.cast(page);
      }
    }

    throw new IllegalStateException("Unexpected class: " + cls);
  }

  private void selectProblemPage(final @NotNull Throwable e, final @NotNull ConnectionSettings conn) {
    // A RemoteException brings the options tab forward.
    if (e instanceof RemoteException) {
      findPage(OptionsPage.class);
    }

    // For an SSH failure, the tunnel entry whose host and port match the failing target is found
    // by index in the connection's SSH config.
    if (e instanceof SshException) {
      final SshTarget host = ((SshException) e).target;

      final SshConfig config = conn.getSshConfig();

      // Without SSH settings there is no tunnel entry to match, so nothing else is done.
      if (!conn.hasSsh() || config == null) return;

      final ArrayList<SshTarget> hosts = config.getTargets();

      for (int i = 0; i < hosts.size(); ++i) {
        final SshTarget testedHost = hosts.get(i);

        if (testedHost.getHostPort().equals(host.getHostPort())) {
          // The first match is removed from the tunnel page only; the ConnectionSettings object
          // itself is not edited here.
          findPage(SshTunnelConfigPanel.class).removeHostAt(i);

          break;
        }
      }
    }
  }

  class TestConnectionAction extends ToolbarAction {
    TestConnectionAction() {
      setText2("Test Connection");
    }

    @Override
    public void perform(final @NotNull DataContext dataContext) {
      // Validation failures are reported by buildConnection itself, so null just ends the action.
      final ConnectionSettings updatedConn = buildConnection();

      if (updatedConn == null) return;

      // Carries any failure out of the progress lambda for reporting afterwards.
      final Holder<Throwable> errHolder = new Holder<>();

      final ProgressTask task =
          new ProgressTask(
              "Testing connection...",
              1,
              progress -> {
                progress.setCancelable(true);

                try {
                  final RemoteSession s;
                  final RemoteConnection tunnelConn;

                  // Advanced settings are tested by starting an agent listener through a
                  // RemoteClient; otherwise a plain session connect and login is tried.
                  if (updatedConn.isAdvanced()) {
                    tunnelConn = updatedConn.createConnection();
                    s = tunnelConn.getSessionHandle();
                  } else {
                    tunnelConn = null;
                    s = updatedConn.createSession();
                  }

                  if (updatedConn.hasSsh()) {
                    s.applySshConfig(updatedConn.getSshConfig());
                  }

                  if (tunnelConn != null) {
                    // try-with-resources closes the client after the listener steps, whether or
                    // not they throw.
                    try (final RemoteClient ses = new RemoteClient(tunnelConn)) {
                      progress.checkCanceled();

                      ses.initAgentListener();

                      progress.checkCanceled();

                      ses.startAgentListener();

                      progress.checkCanceled();
                    }
                  } else {
                    try {
                      s.connect();
                      s.login();

                      progress.checkCanceled();
                    } finally {
                      // The plain session is closed even when connect or login fails.
                      s.close();
                    }
                  }
                } catch (final Throwable e) {
                  // Any throwable, including one from the cancel checks, is stored rather than
                  // shown from inside the task.
                  errHolder.set(e);
                }
              });

      // An exit code of -1 returns without showing a result or touching the banner.
      if (task.getExitCode() == -1) return;

      final Throwable error = errHolder.get();

      if (error != null) {
        final String message = "Error: " + error.getMessage();

        // A failure is shown both in the banner, when present, and in a modal dialog.
        showProblem(message);

        MessageDialogs
            .showOption(message, "Test Connection", new String[] {"Close"}, 0, context.getIcons().questionIcon);
      } else {
        showProblem(null);

        MessageDialogs
            .showOption(NO_PROBLEMS_MESSAGE, "Test Connection", new String[] {"Close"}, 0, context.getIcons().infoIcon);
      }
    }
  }

  @Nullable ConnectionSettings buildConnection() {
    final ConnectionSettings settings = new ConnectionSettings();

    // Keeping the edited connection's id lets the saved entry correspond to the one being edited.
    settings.setId(connection.getId());

    for (final SettingsPage page : pages) {
      // Pages validate in tab order and write their values into settings; the first error stops
      // the loop.
      final SettingsPage.ValidationError err = page.validate(settings);

      if (err != null) {
        final int option =
            MessageDialogs
                .showOption(
                    err.message,
                    "Error - Sample AppWatch 2021.6-b257",
                    new String[] {"Fix", "Cancel"},
                    0,
                    context.getIcons().questionIcon);

        // "Fix" selects the failing page and highlights its component; both choices return null.
        if (option == 0) {
          findPage(page.getClass());

          SwingUtils.highlight(err.component);
        }

        return null;
      }
    }

    return settings;
  }

  @Override
  public void onOk() {
    final ConnectionSettings settings = buildConnection();

    // A validation failure returns before super.onOk, so the dialog stays open for correction.
    if (settings == null) return;

    context.getRemoteHostStore().addHost(settings);

    savedConnection = settings;

    super.onOk();
  }

  public @NotNull ConnectionSettings getSavedConnection() {
    // Until a successful onOk, the method asserts it is running on the event dispatch thread.
    if (savedConnection == null) {
      Assertions.assertEventDispatchThread();
    }

    return savedConnection;
  }

  public void showEditTab() {
    // Selects the main tab and gives initial focus to the name field.
    MainSettingsPanel page = findPage(MainSettingsPanel.class);

    setInitialFocus(page.nameField);
  }

  public void showTestTab() {
    // Uses the same main tab as showEditTab but focuses the host field.
    MainSettingsPanel page = findPage(MainSettingsPanel.class);

    setInitialFocus(page.hostField);
  }
}
