/*
 * Toolbar check action that turns on profiling of every .NET process started on this machine while
 * the profiler runs. perform first requires administrator rights and offers a restart when they
 * are missing. If profiling is already on, it lets the user disable it or change options. It then
 * warns about conflicting profiler environment variables and shows a dialog whose OK passes the
 * edited startup options to the CLR agent. prepare shows the check mark only when both
 * administrator rights and global profiling hold.
 */
package com.alvero.actions;

import com.alvero.Natives;
import com.alvero.clr.ClrStartupOptionsPanel;
import com.alvero.component.SessionComponent;
import com.alvero.serverconfig.AgentOptions;
import com.alvero.ui.Anchor;
import com.alvero.ui.PageDialog;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.Icons;
import com.alvero.ui.Spacing;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.notice.NotificationLayout;
import com.alvero.ak.notice.NotificationModel;
import com.alvero.ak.notice.Placement;
import com.alvero.ak.notice.Severity;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;
import com.alvero.util.Logger2.Log;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public final class ProfileAllDotNetAction extends ToolbarAction {
    /**
     * Label of option 0 in the "already enabled" prompt. Choosing that index disables profiling.
     */
    private static final String DISABLE_NOW_LABEL = "Disable Now";

    @NotNull
    private final Icons icons;

    @NotNull
    private final com.alvero.clr.ClrAgent clrOptions;

    /**
     * Options dialog: an info banner above a startup-options panel that edits its own
     * AgentOptions. Those options reach the agent only through onOk.
     */
    private final class ProfileAllDotNetDialog extends PageDialog {
        private final AgentOptions profilingSettings;
        private final ClrStartupOptionsPanel processPanel;

        public ProfileAllDotNetDialog() {
            ToolbarAction okAction = getOkAction();
            okAction.setText2("Profile{P}");
            okAction.setIcon(ProfileAllDotNetAction.this.icons.profileIcon);
            JPanel panel = new JPanel(new GridBagLayout());
            NotificationModel notificationModel = new NotificationModel(Severity.INFO);
            // Placement.NONE with closable set puts the banner inline at the top of the grid, and
            // the user can dismiss it.
            notificationModel.setPlacement(Placement.NONE);
            notificationModel.setClosable(true);
            notificationModel.setMessage("<html>Profile <b>every .NET process that will start</b> on this machine while the profiler is running.</html>");
            NotificationLayout notificationLayout = new NotificationLayout(notificationModel);
            notificationLayout.setFill(Fill.NONE);
            panel.add(notificationLayout.build(), new GridConstraints(0, 0, 1, 1, 1.0d, 0.0d, Anchor.CENTER, Fill.HORIZONTAL, new Insets(0, 0, Spacing.scale(1.0d), 0)));
            // The options are built from the agent's current startup options, so the dialog starts
            // from the last saved settings.
            this.profilingSettings = new AgentOptions(ProfileAllDotNetAction.this.clrOptions.getStartupOptions());
            this.processPanel = new ClrStartupOptionsPanel(this.profilingSettings, true, ProfileAllDotNetAction.this.icons);
            panel.add(this.processPanel, new GridConstraints(0, 1, 1, 1, 1.0d, 1.0d, Anchor.CENTER, Fill.BOTH));
            add(panel, "Center");
            // The panel's revert action goes in the extra-actions area, next to the default OK and
            // Cancel buttons.
            setExtraActions(new ToolbarAction[]{this.processPanel.createRevertAction()});
            setDefaultButtons();
            setHelpTopic(HelpTopics.SetupTopics.PROFILE_LOCAL_ALL);
        }

        @Override
        public void onOk() {
            // A validation message aborts OK as a ProfilerException before anything is saved or
            // enabled.
            String validationError = this.processPanel.getValidationError();
            if (validationError != null) {
                throw new ProfilerException(validationError);
            }
            // The panel is saved before joinOptions is called, so the joined string should reflect
            // the latest edits.
            this.processPanel.saveOptions();
            ProfileAllDotNetAction.this.clrOptions.enableGlobalProfiling(this.profilingSettings.joinOptions());
            // The dialog is closed before the confirmation message is shown.
            close(0);
            MessageDialogs.showInfo("Profiling of all .NET processes has been enabled.\n\nNow you can start the process(es) to be profiled as you normally do it.\nThe applications will appear in \"Monitor Applications\".\n\nProfiling of all processes will be automatically disabled when the profiler exits,\nand automatically enabled when the profiler starts again.\n\nTo disable it permanently, invoke this action again and choose 'Disable Now'.");
        }
    }

    public ProfileAllDotNetAction(@NotNull SessionComponent sessionComponent) {
        // A CHECK action, so the menu shows the state that prepare sets.
        super(ToolbarAction.ActionType.CHECK);
        this.icons = sessionComponent.getIcons();
        this.clrOptions = sessionComponent.getClrMonitor();
        setText2("All .NET Processes That Will Start...");
        setDescription("Profile all .NET processes that will start on this machine while the profiler is running");
    }

    @Override
    public void prepare(@NotNull DataContext dataContext) {
        // Not checked when the profiler lacks administrator rights, even if global profiling is
        // reported as enabled.
        setChecked(Natives.isAdministrator() && this.clrOptions.isGlobalProfilingEnabled());
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
        if (!Natives.isAdministrator()) {
            // Choosing option 0, "Restart as Administrator", asks the agent to restart. Either way
            // the action ends, because nothing else can run without rights.
            if (MessageDialogs.showOption("This action requires administrative privileges.\n\nRestart the profiler as administrator and repeat the action.", "Error - Acme Profiler 2021.6-b257", new String[]{"Restart as Administrator", "Cancel"}, 0, this.icons.errorIcon, null, true) == 0) {
                this.clrOptions.restartAsAdministrator();
            }
            return;
        } else if (this.clrOptions.isGlobalProfilingEnabled()) {
            // The default option is index 2, Cancel.
            int showOption = MessageDialogs.showOption("Profiling is already enabled.\nIt will be automatically disabled when the profiler exits.", "Profile All .NET Processes That Will Start", new String[]{DISABLE_NOW_LABEL, "Change Options", "Cancel"}, 2);
            // 0 disables and returns. 1 ("Change Options") falls through to the dialog. Anything
            // else returns.
            if (showOption == 0) {
                this.clrOptions.disableGlobalProfiling();
                return;
            } else if (showOption != 1) {
                return;
            }
        }
        if (checkEnvironmentConflicts()) {
            // The agent registration is checked only after the environment check passes, and
            // before the dialog opens.
            this.clrOptions.checkAgentRegistration();
            new ProfileAllDotNetDialog().showDialog("Profile All .NET Processes That Will Start");
        }
    }

    /**
     * Returns true when none of the four CLR profiler variables is set in this process's
     * environment. Otherwise it logs a warning listing the set ones and returns true only if the
     * user picks "Continue Anyway".
     */
    private boolean checkEnvironmentConflicts() {
        String[] variableNames = {"COR_ENABLE_PROFILING", "COR_PROFILER", "CORECLR_ENABLE_PROFILING", "CORECLR_PROFILER"};
        ArrayList definedVariables = new ArrayList();
        Map<String, String> map = System.getenv();
        for (String name : variableNames) {
            // A variable counts as defined when System.getenv has any value for it, even an empty
            // string.
            if (map.get(name) != null) {
                definedVariables.add(name);
            }
        }
        if (definedVariables.isEmpty()) {
            return true;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("A possible problem has been detected. This action may not work properly.\n");
        sb.append("To correct the problem, open Windows System Properties\n");
        sb.append("and delete the following environment variables:\n");
        sb.append("\n");
        Iterator<String> it = definedVariables.iterator();
        while (it.hasNext()) {
            sb.append(it.next()).append("\n");
        }
        sb.append("\n");
        sb.append("If any of the variables was a system variable, restart the machine.\n");
        String message = sb.toString();
        Log.warn(message);
        // Cancel, index 1, is the default, so only an explicit choice of index 0 continues.
        return MessageDialogs.showOption(message, "Warning - Acme Profiler 2021.6-b257", new String[]{"Continue Anyway", "Cancel"}, 1, MessageDialogs.getWarningIcon()) == 0;
    }
}
