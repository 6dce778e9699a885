/*
 * Registers Eclipse as a manual-install IDE. Choosing it installs nothing itself; its install
 * action only opens the help topic that walks the user through finishing the Eclipse plugin setup.
 */
package com.alvero.ide;

import com.alvero.component.SessionComponent;
import com.alvero.ui.HelpTopics;
import com.alvero.actions.HelpAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class EclipseInstaller extends ManualPluginInstaller {
    public EclipseInstaller(@NotNull SessionComponent session) {
        super(session);
    }

    @Override
    @NotNull IdeType getInfo() {
        return IdeType.ECLIPSE;
    }

    @NotNull
    public final Runnable installPlugin(@Nullable final Void directory) {
        // The Void argument is ignored. The help page opens only when the returned Runnable runs,
        // not when this method is called.
        return () -> HelpAction.showHelp(HelpTopics.AgentTopics.COMPLETE_ECLIPSE35);
    }

    @NotNull
    @Override public Runnable createInstallAction(@Nullable Void target) {
        return installPlugin(target);
    }
}
