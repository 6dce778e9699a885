/*
 * Menu action that locks the current floating license to this machine. It runs refreshLicense
 * inside a progress task and reports the result in an info dialog. prepare enables it only when a
 * license exists and is not locked yet.
 */
package com.alvero.actions;

import com.alvero.license.License;
import com.alvero.license.LicenseException;
import com.alvero.license.LicenseManager2;
import com.alvero.ui.ProgressTask;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;

import org.jetbrains.annotations.NotNull;

final class LockFloatingLicenseAction extends ToolbarAction {
    @NotNull
    private final LicenseManager2 licenseManager;

    public LockFloatingLicenseAction(@NotNull LicenseManager2 licenseManager) {
        this.licenseManager = licenseManager;
        setText2("Lock Floating License");
        setDescription("Lock the floating license to this machine");
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
        // Only an exit code of 0 counts as success; any other code shows the "canceled" message,
        // so a failure inside the task reads the same as a cancel.
        if (new ProgressTask("Locking Floating License...", 1, progressMonitor -> {
            progressMonitor.setIndeterminate(true);
            try {
                this.licenseManager.refreshLicense();
            } catch (LicenseException e) {
                // A license failure is rethrown as a ProfilerException from inside the progress
                // lambda.
                throw ProfilerException.wrap(e);
            }
        }).getExitCode() == 0) {
            MessageDialogs.showInfo("A floating license is now locked to this machine.\n\nIt will not be automatically released on exit.\n\nYou should release it explicitly when you no longer need it\nby using \"Help | Unlock Floating License...\"");
        } else {
            MessageDialogs.showInfo("Operation was canceled - the license was not locked");
        }
    }

    @Override
    public void prepare(@NotNull DataContext dataContext) {
        License currentLicense = this.licenseManager.getCurrentLicense();
        // Enabled only when a license exists and it is not locked, so locking twice is not
        // offered.
        setEnabled(currentLicense != null && !currentLicense.isLocked());
    }
}
