/*
 * Lets the user return the floating license in use and exit. After a confirmation dialog, it
 * requires a current license, releases it inside a progress task, and then exits with
 * ProfilerAction.OK if the release succeeded or shows a message if not. prepare enables the action
 * only while a license is present and locked.
 */
package com.alvero.actions;

import com.alvero.component.ExitHandler;
import com.alvero.component.ProfilerAction;
import com.alvero.license.License;
import com.alvero.license.LicenseManager2;
import com.alvero.ui.ProgressTask;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.util.BoolFlag;
import com.alvero.util.MessageDialogs;

import org.jetbrains.annotations.NotNull;

final class UnlockFloatingLicenseAction extends ToolbarAction {
    @NotNull
    private final LicenseManager2 licenseManager;
    /**
     * Used only to exit the application after a successful release.
     */
    @NotNull
    private final ExitHandler licenseState;

    public UnlockFloatingLicenseAction(@NotNull LicenseManager2 licenseManager, @NotNull ExitHandler licenseState) {
        this.licenseManager = licenseManager;
        this.licenseState = licenseState;

        setText2(unlockTitle);
        setDescription("Exit now and return the floating license you're now using to the pool");
    }

    public static final String unlockTitle = "Unlock Floating License...";

    @Override
    public void perform(@NotNull DataContext context) {
        int confirmation = MessageDialogs.showOption(
                "Are you sure you want to unlock your floating license and exit now?\n" +
                        "\n" +
                        "Unlocking means that the license will be returned to the pool of free licenses.",
                "Northwind YouMonitor 2021.6-b257", new String[]{"Unlock and Exit", "Cancel"}, 0);

        // Only the first button, "Unlock and Exit", continues; any other result returns without
        // touching the license.
        if (confirmation != 0) {
            return;
        }

        // requireCurrentLicense is called before the progress task starts the release.
        licenseManager.requireCurrentLicense();
        // BoolFlag carries the release result out of the progress-task lambda, because a lambda
        // cannot assign a local variable.
        BoolFlag unlocked = new BoolFlag();

        new ProgressTask("Unlocking Floating License...", 1, monitor -> {
            monitor.setIndeterminate(true);

            unlocked.set(licenseManager.releaseCurrentLicense());
        });

        // A false flag means the release did not succeed, and the application keeps running.
        if (unlocked.get()) {
            licenseState.exit(ProfilerAction.OK);
        } else {
            MessageDialogs.showInfo("The license was not unlocked");
        }
    }

    @Override
    public void prepare(@NotNull DataContext context) {
        License license = licenseManager.getCurrentLicense();
        // A license that exists but is not locked leaves the action disabled.
        setEnabled(license != null && license.isLocked());
    }
}
