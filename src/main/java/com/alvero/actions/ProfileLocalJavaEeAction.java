/*
 * Opens the local-application connectivity page for setting up profiling in a standalone Java EE
 * server or application. If the install-path check returns a warning, the user must first choose
 * "Continue Anyway".
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.serverconfig.IntegrationWizard;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.connectivity.ConnectivityPage;
import com.alvero.util.MessageDialogs;

import org.jetbrains.annotations.NotNull;

public final class ProfileLocalJavaEeAction extends ToolbarAction {
    @NotNull
    private final SessionComponent context;

    public ProfileLocalJavaEeAction(@NotNull SessionComponent context) {
        this.context = context;
        setText2("Profile Local Java EE Server or Application...");
        setDescription("Enable profiling in a standalone Java EE server or application");
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
        String checkInstallPathSpaces = IntegrationWizard.checkInstallPathSpaces();
        // A null result means the check passed, and the page opens without a prompt. Otherwise
        // only option 0 opens it, and Cancel, the default index 1, ends the action.
        if (checkInstallPathSpaces == null || MessageDialogs.showOption(checkInstallPathSpaces, "Warning - Acme Profiler 2021.6-b257", new String[]{"Continue Anyway{A}", "Cancel"}, 1, MessageDialogs.getWarningIcon()) == 0) {
            new ConnectivityPage(this.context).showDialog("Profile Local Application");
        }
    }
}
