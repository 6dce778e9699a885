/*
 * Base for IDE-specific plugin installers, generic in the value the user picks in that installer's
 * chooser panel. Subclasses supply their IdeType and chooser, and turn the choice into a Runnable
 * install action. Static helpers copy or delete plugin files and record the directories that
 * received a copy, falling back to an elevated cmd.exe command on Windows when plain file access
 * fails. reportInstallResult then turns that list into an info or error dialog.
 */
package com.alvero.ide;

import com.alvero.AppConfig;
import com.alvero.Natives;
import com.alvero.component.SessionComponent;
import com.alvero.util.FileUtils;
import com.alvero.util.Logger2;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;
import com.alvero.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class IdeInstaller2<UserChoice> {
    @NotNull
    protected final SessionComponent context;

    IdeInstaller2(@NotNull SessionComponent context) {
        this.context = context;
    }

    /**
     * Builds the label used by toString from the IdeType name and version range, joined by a
     * space.
     */
    @NotNull
    final String describe() {
        IdeType info = getInfo();
        return info.myName + ' ' + info.versionRange;
    }

    @NotNull
    final String getName() {
        return getInfo().myName;
    }

    @NotNull
    abstract IdeType getInfo();

    /**
     * Spaces in the name become underscores, so a name such as "My IDE" yields the id "My_IDE".
     */
    @NotNull
    public final String getId() {
        //noinspection ConstantConditions
        return getInfo().myName.replace(' ', '_');
    }

    @NotNull
    public abstract IdeChoicePanel<UserChoice> getChooser();

    /**
     * The returned Runnable performs the installation later; building it should not copy anything
     * by itself.
     */
    @NotNull
    abstract Runnable createInstallAction(@Nullable UserChoice userChoice);

    @Override
    @NotNull
    public final String toString() {
        return describe();
    }

    /**
     * An empty list means no target directory received the plugin, which is reported as an error;
     * otherwise each directory's absolute path is listed on its own line.
     */
    final void reportInstallResult(@NotNull ArrayList<File> installed) {
        if (installed.isEmpty()) {
            MessageDialogs.showError(getName() + " plugin was not installed:\nno target directory found.\n\n"
                + "Please ensure that " + getName() + " is properly installed and configured.");
        } else {
            MessageDialogs.showInfo(getName() + " plugin has been installed to:\n\n"
                + StringUtils.join(installed.stream().map(File::getAbsolutePath).toArray(String[]::new), "\n", false));
        }
    }

    /**
     * Creates the target directory first, then copies under the same file name. On success the
     * directory, not the copied file, is appended to installed; on IOException the failure is
     * logged and rethrown as ProfilerException, leaving installed unchanged.
     */
    static void copyFile(@NotNull File file, @NotNull File toDir, @NotNull ArrayList<File> installed) {
        FileUtils.createDirectories(toDir);
        try {
            FileUtils.copy(file, new File(toDir, file.getName()));
        } catch (IOException e) {
            Logger2.Log.error("IDE plugin: copying failed: " + FileUtils.getPath(file) + " -> " + FileUtils.getPath(toDir), e);
            throw new ProfilerException("Cannot copy \"" + FileUtils.getPath(file) + "\"\nto directory \"" + FileUtils.getPath(toDir) + '"', e);
        }
        Logger2.Log.info("IDE plugin: copied: " + FileUtils.getPath(file) + " -> " + FileUtils.getPath(toDir));
        installed.add(toDir);
    }

    /**
     * Off Windows a failed copy is rethrown unchanged. On Windows it is retried through cmd.exe
     * copy run as administrator: a null exit code is reported as a cancel by the user, a non-zero
     * code as a failure, and only code 0 records toDir.
     */
    static void copyFileWithElevation(@NotNull File file, @NotNull File toDir, @NotNull ArrayList<File> installed) {
        try {
            copyFile(file, toDir, installed);
        } catch (ProfilerException pe) {
            if (!AppConfig.IS_WINDOWS) {
                throw pe;
            }
            String parameters = StringUtils.join(new String[]{
                    "/c",
                    "copy",
                    StringUtils.quote(file.getAbsolutePath()),
                    StringUtils.quote(new File(toDir, file.getName()).getAbsolutePath())
            }, " ", false);
            Logger2.Log.info("UAC_copy: cmd.exe " + parameters);
            Integer code = Natives.runAsAdministrator("cmd.exe", parameters, true,  true);
            Logger2.Log.info("UAC_copy: exit code: " + code);
            if (code == null) {
                throw new ProfilerException("Cannot copy \"" + FileUtils.getPath(file) + "\"" + "\nto directory \"" + FileUtils.getPath(toDir) + "\"" + "\n(operation was canceled by user)");
            } else if (code != 0) {
              throw new ProfilerException("Cannot copy \"" + FileUtils.getPath(file) + "\"" + "\nto directory \"" + FileUtils.getPath(toDir) + "\"");
            } else {
                installed.add(toDir);
            }
        }
    }

    /**
     * deleteIfExists treats an absent file as success. On IOException, platforms other than
     * Windows throw ProfilerException at once, while Windows retries with an elevated del and
     * interprets the exit code as the copy helper does.
     */
    static void deleteFile(@NotNull File file) {
        try {
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            if (!AppConfig.IS_WINDOWS) {
              throw new ProfilerException("Cannot delete file \"" + FileUtils.getPath(file) + "\"", e);
            }
            String parameters = StringUtils.join(new String[]{
                    "/c",
                    "del",
                    StringUtils.quote(file.getAbsolutePath())
            }, " ", false);
            Logger2.Log.info("UAC_delete: cmd.exe " + parameters);
            Integer code = Natives.runAsAdministrator("cmd.exe", parameters, true,  true);
            Logger2.Log.info("UAC_delete: exit code: " + code);
            if (code == null) {
                throw new ProfilerException("Cannot delete file \"" + FileUtils.getPath(file) + "\"\n(operation was canceled by user)");
            } else if (code != 0) {
                throw new ProfilerException("Cannot delete file \"" + FileUtils.getPath(file) + "\"");
            }
        }
    }
}
