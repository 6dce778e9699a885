/*
 * Carries the installer chosen in the wizard. PluginInstallPanel fails if it is still null.
 */
package com.alvero.ide;

import org.jetbrains.annotations.Nullable;

final class InstallerHolder {
    @Nullable IdeInstaller2<?> installer;
}
