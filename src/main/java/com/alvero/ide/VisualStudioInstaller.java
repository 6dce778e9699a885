package com.alvero.ide;

import com.alvero.component.SessionComponent;
import com.alvero.util.Checks;
import com.alvero.util.MessageDialogs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Installer for Visual Studio, whose value is a ready-made install task built by
 * VisualStudioSettingsPanel. The installation itself runs as soon as createInstallAction is
 * called.
 */
final class VisualStudioInstaller extends IdeInstaller2<Runnable> {
    public VisualStudioInstaller(@NotNull SessionComponent session) {
        super(session);
    }

    @Override
    @NotNull
    IdeType getInfo() {
        return IdeType.VISUAL_STUDIO;
    }

    @NotNull
    @Override public IdeChoicePanel<Runnable> getChooser() {
        return new VisualStudioSettingsPanel(this);
    }

    @NotNull
    Runnable runAndReport(@Nullable Runnable task) {
        // A null task fails the check before anything runs.
        if (task == null) {
            Checks.fail();
        }
        // The work is done here, synchronously. The returned Runnable only shows the success
        // message.
        task.run();

        return () -> MessageDialogs.showInfo("Visual Studio plugin has been successfully installed");
    }

    @NotNull
    @Override Runnable createInstallAction(@Nullable Runnable target) {
        return runAndReport(target);
    }
}
