/*
 * Check-style toolbar action that turns profiling of IIS-hosted ASP.NET applications on or off.
 * prepare() shows it checked while the process runs as administrator and profiling is enabled.
 * perform() requires administrator rights, offering a restart otherwise, and an IIS installation,
 * then shows IisDialog. The dialog reads the enabled state once and offers either a stop action or
 * a start action with an options button. Both actions run a progress task, re-read the state to
 * report success or failure, and then call the dialog's onOk(), which stores the startup options.
 */
package com.alvero.actions;

import com.alvero.Natives;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.clr.ClrAgent;
import com.alvero.clr.StartupOptionsPanel;
import com.alvero.component.SessionComponent;
import com.alvero.serverconfig.AgentOptions;
import com.alvero.settings.StringSetting;
import com.alvero.ui.ActionButton;
import com.alvero.ui.Anchor;
import com.alvero.ui.PageDialog;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.HyperlinkHandler;
import com.alvero.ui.Icons;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.ProgressTask;
import com.alvero.ak.notice.NotificationManager;
import com.alvero.ak.notice.NotificationModel;
import com.alvero.ak.notice.Severity;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public final class IisAction extends ToolbarAction {
  @NotNull
  private final SessionComponent context;
  @NotNull
  private final Icons icons;
  @NotNull
  private final ClrAgent profiler;

  public IisAction(@NotNull SessionComponent context) {
    // ActionType.CHECK lets prepare() show the state through setChecked rather than setEnabled.
    super(ActionType.CHECK);

    this.context = context;
    this.icons = context.getIcons();
    this.profiler = context.getClrMonitor();

    setText2("IIS Application...");
    setDescription("Profile ASP.NET applications in IIS");
  }

  @Override
  public void prepare(@NotNull DataContext dataContext) {
    // The check mark requires both conditions, so without administrator rights it is shown
    // unchecked even if profiling is enabled.
    setChecked(Natives.isAdministrator() && this.profiler.isProfilingEnabled());
  }

  @Override
  public void perform(@NotNull DataContext dataContext) {
    if (!Natives.isAdministrator()) {
      final String message = "This action requires administrative privileges.\n" +
          "\n" +
          "Restart the profiler as administrator and repeat the action.";
      // Option 0, "Restart as Administrator", is the default button. Any other result returns
      // without restarting.
      final int result =
          MessageDialogs.showOption(
              message,
              "Error - Fabrikam Tracer 2021.6-b257",
              new String[]{
                  "Restart as Administrator",
                  "Cancel"
              },
              0,
              this.icons.errorIcon,
              null,
              true
          );
      if (result == 0) {
        this.profiler.restartAsAdministrator();
      }
      return;
    }

    // The IIS check runs only after the administrator check passes, and registration is checked
    // last, just before the dialog opens.
    if (!this.profiler.isIisInstalled()) {
      throw new ProfilerException("Internet Information Services (IIS) are not installed");
    }

    this.profiler.checkAgentRegistration();

    new IisDialog().showDialog("Profile IIS Application");
  }

  /**
   * The main dialog to be displayed to the user.
   */
  private final class IisDialog extends PageDialog {
    /**
     * Persistent storage for extra startup options.
     */
    @NotNull
    private final StringSetting startupOptionsStore;
    /**
     * Extra startup options to be prefilled in the dialog.
     */
    @NotNull
    private final AgentOptions startupOptions;
    /**
     * Current global profiling state.
     */
    private final boolean profilingEnabled;

    /**
     * Create the dialog.
     */
    public IisDialog() {
      // Options persist under the fixed key "profile-iis.startup-options", shared by every
      // IisDialog.
      this.startupOptionsStore =
          new StringSetting(
              IisAction.this.context.getSettingsRegistry(),
              "profile-iis.startup-options"
          );
      this.startupOptions = new AgentOptions(this.startupOptionsStore.getValue());
      // The enabled state is read once, here. Both inner actions use this snapshot, so their
      // enabled state reflects the moment the dialog was built.
      this.profilingEnabled = IisAction.this.profiler.isProfilingEnabled();

      final JPanel panel = new JPanel(new GridBagLayout());
      // Exactly one of the two actions is added, placed before Cancel and made the default.
      if (this.profilingEnabled) {
        final ToolbarAction action = new StopIisAction();
        addActionBefore(action, getCancelAction());
        setDefaultAction(action);
      }
      else {
        final ToolbarAction action = new StartIisAction();
        addActionBefore(action, getCancelAction());
        setDefaultAction(action);

        // The advanced options button exists only in the start branch. In the stop branch the
        // panel stays empty.
        final PanelBuilder builder = new PanelBuilder();
        builder.addComponent(
            new ActionButton(
                "Advanced startup options...",
                null,
                "Specify advanced startup options",
                event -> {
                  // The popup edits a panel built on startupOptions. startupOptions is reset from
                  // the panel's joined options only when the popup is confirmed, so cancelling
                  // keeps the earlier values.
                  final StartupOptionsPanel panel1 =
                      new StartupOptionsPanel(this.startupOptions, IisAction.this.icons);
                  if (!panel1.showDialog("Startup Options").isConfirmed()) {
                    return;
                  }

                  this.startupOptions.resetOptions(panel1.getOptions().joinOptions());
                }
            )
        );
        builder.build();

        panel.add(
            builder,
            new GridConstraints(
                0,
                0,
                1,
                1,
                1.0,
                1.0,
                Anchor.CENTER,
                Fill.BOTH
            )
        );
      }

      // Cancel is relabelled Close in both branches.
      getCancelAction().setText2("Close");

      add(panel, BorderLayout.CENTER);
      setHelpTopic(HelpTopics.SetupTopics.PROFILE_LOCAL_IIS);
    }

    @Override
    public void onOk() {
      // Runs when the start or stop action calls it, so the options are written to settings after
      // either action.
      this.startupOptionsStore.setValue(this.startupOptions.joinOptions());

      super.onOk();
    }

    /**
     * The action of starting IIS profiling.
     */
    private class StartIisAction extends ToolbarAction {
      /**
       * Class constructor.
       */
      public StartIisAction() {
        setText2("Start IIS Profiling");
        setIcon(IisAction.this.icons.profileIcon);
        // Set both here and in prepare(), from the same snapshot, so the action is usable only
        // when the dialog was opened with profiling off.
        setEnabled(!IisDialog.this.profilingEnabled);
      }

      @Override
      public void perform(@NotNull DataContext dataContext) {
        // The options joined at this point, including any confirmed advanced edits, are what
        // enableIisProfiling receives.
        new ProgressTask(
            "Start IIS Profiling...",
            1,
            progress -> IisAction.this.profiler.enableIisProfiling(
                IisDialog.this.startupOptions.joinOptions()
            )
        );

        // Success is judged by re-reading isProfilingEnabled(), not by the task itself. It picks
        // between the info notification and the error dialog.
        if (IisAction.this.profiler.isProfilingEnabled()) {
          final NotificationManager notifications = IisAction.this.context.getNotificationManager();
          final NotificationModel notification = new NotificationModel(Severity.INFO);
          notification.setDuration(10_000);
          notification.setMessage(
              "<b>IIS profiling has been enabled</b>. To profile your ASP.NET application\n" +
                  "open it in a browser and connect to it from <b> Monitor Applications</b> list."
          );
          // Only the link action "close" dismisses the notification. Any other link action is
          // ignored.
          notification.addLinkListener(new HyperlinkHandler() {
            @Override
            public void onActionLink(@NotNull String urlAction) {
              if ("close".equals(urlAction)) {
                notifications.dismiss(notification);
              }
            }
          });
          notifications.show(notification);
        }
        else {
          MessageDialogs.showError("IIS profiling has not been enabled");
        }

        // Called whether or not enabling succeeded, so the options are stored in both cases.
        IisDialog.this.onOk();
      }

      @Override
      public void prepare(@NotNull DataContext dataContext) {
        setEnabled(!IisDialog.this.profilingEnabled);
      }
    }

    /**
     * The action of stopping IIS profiling.
     */
    private class StopIisAction extends ToolbarAction {
      /**
       * Class constructor.
       */
      public StopIisAction() {
        setText2("Stop IIS Profiling");
        setIcon(IisAction.this.icons.stopIcon);
        setEnabled(IisDialog.this.profilingEnabled);
      }

      @Override
      public void perform(@NotNull DataContext dataContext) {
        // disableIisProfiling takes no options. Any edits to startupOptions are still stored by
        // onOk() afterwards.
        new ProgressTask(
            "Stop IIS Profiling...",
            1,
            progress -> IisAction.this.profiler.disableIisProfiling()
        );
        // Here the test is inverted: profiling still enabled after the task means stopping failed.
        if (IisAction.this.profiler.isProfilingEnabled()) {
          MessageDialogs.showError("IIS profiling has not been disabled");
        }
        else {
          final NotificationManager notifications = IisAction.this.context.getNotificationManager();
          final NotificationModel notification = new NotificationModel(Severity.INFO);
          notification.setDuration(10_000);
          notification.setMessage("<b>IIS profiling has been disabled</b>.");
          notification.addLinkListener(new HyperlinkHandler() {
            @Override
            public void onActionLink(@NotNull String urlAction) {
              if ("close".equals(urlAction)) {
                notifications.dismiss(notification);
              }
            }
          });
          notifications.show(notification);
        }

        // As in the start action, onOk() runs after either outcome.
        IisDialog.this.onOk();
      }

      @Override
      public void prepare(@NotNull DataContext dataContext) {
        setEnabled(IisDialog.this.profilingEnabled);
      }
    }
  }
}
