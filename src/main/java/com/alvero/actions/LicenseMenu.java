/*
 * Builds a license menu again on each prepare from the license manager's current license. A
 * floating license gets one item: the unlock action when it is locked, the lock action otherwise.
 * With no license or a non-floating one, the group stays empty.
 */
package com.alvero.actions;

import com.alvero.component.ExitHandler;
import com.alvero.license.License;
import com.alvero.license.LicenseManager2;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.context.DataContext;

import org.jetbrains.annotations.NotNull;

public final class LicenseMenu extends ActionGroup {
    @NotNull
    private final LicenseManager2 licenseManager;
    @NotNull
    private final ExitHandler profiler;

    public LicenseMenu(@NotNull LicenseManager2 licenseManager, @NotNull ExitHandler profiler) {
        this.licenseManager = licenseManager;
        this.profiler = profiler;
    }

    @Override
    public void prepare(@NotNull DataContext dataContext) {
        // Clearing first stops repeated prepares from adding the same item again.
        clear();
        License license = this.licenseManager.getCurrentLicense();
        if (license != null && license.isFloating()) {
            if (license.isLocked()) {
                add(new UnlockFloatingLicenseAction(this.licenseManager, this.profiler));
            } else {
                add(new LockFloatingLicenseAction(this.licenseManager));
            }
        }
    }
}
