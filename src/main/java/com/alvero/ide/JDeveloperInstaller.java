/*
 * Installs the profiler's JDeveloper plugin jar into the dropins directory of a JDeveloper
 * installation the user picked. createInstallAction hands the directory to installPlugin, which
 * finds the dropins directory through getDropinsDir, creates it and checks that it can be written.
 * If it can't be written, nothing is copied and the returned task only tells the user how to copy
 * the jar by hand. Otherwise the jar with the older name is deleted and the current jar is copied
 * at once, and the returned Runnable later reports what was copied.
 */
package com.alvero.ide;

import com.alvero.AppConfig;
import com.alvero.agent.AgentPaths;
import com.alvero.component.SessionComponent;
import com.alvero.ui.DirectoryChooser;
import com.alvero.util.Assertions;
import com.alvero.util.FileUtils;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;

import java.io.File;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class JDeveloperInstaller extends IdeInstaller {

  public JDeveloperInstaller(@NotNull SessionComponent context) {
    super(context);
  }

  @Override
  @NotNull
  IdeType getInfo() {
    return IdeType.JDEVELOPER;
  }

  @Override
  @NotNull
  public String getExamplePath() {
    return AppConfig.IS_WINDOWS ? "C:\\Oracle\\Middleware\\jdeveloper" : "/opt/jdevstudio";
  }

  @Override
  @NotNull
  public String[] getExecutableNames() {
    if (AppConfig.IS_WINDOWS) {
      return new String[] {"jdev/bin/jdevw.exe"};
    } else if (AppConfig.IS_MAC) {
      // On macOS both layouts are accepted, a plain directory tree or an application bundle,
      // matching the two cases in getDropinsDir.
      return new String[] {"jdev/bin/jdev", "Contents/MacOS/JDeveloper"};
    } else {
      return new String[] {"jdev/bin/jdev"};
    }
  }

  @Override
  @NotNull
  DirectoryChooser.InstallDirKind getPluginDirType() {
    return DirectoryChooser.InstallDirKind.JDEVELOPER_INSTALLATION_DIR;
  }

  @NotNull
  private File getPluginJarFile() {
    return AgentPaths.getInstallationFile("lib/jdeveloper-plugin/alvero-for-jdeveloper.11.1.2.jar");
  }

  @NotNull
  private File getDropinsDir(@NotNull File installDir) {
    // macOS application bundles keep the dropins directory inside the bundle resources
    if (AppConfig.IS_MAC) {
      if (new File(installDir, "Contents/MacOS/JDeveloper").exists()) {
        return new File(installDir, "Contents/Resources/jdev/dropins");
      }
    }

    // Example: for installDir /Applications/JDeveloper.app that contains
    // Contents/MacOS/JDeveloper, the result is
    // /Applications/JDeveloper.app/Contents/Resources/jdev/dropins; without that launcher, on
    // macOS too, it is installDir/dropins.
    return new File(installDir, "dropins");
  }

  @NotNull
  public Runnable installPlugin(@Nullable File installDir) {
    if (installDir == null) Assertions.fail();

    File dropinsDir = getDropinsDir(installDir);
    // The directory is created before the write check, so isWritable tests a directory that exists
    // rather than one that is absent.
    FileUtils.createDirectories(dropinsDir);

    if (!FileUtils.isWritable(dropinsDir)) {
      return () -> MessageDialogs.showWarning("Current user has no write access to " + FileUtils.getPath(dropinsDir) +
              "\n\nTo complete installation, manually copy " + FileUtils.getPath(getPluginJarFile()) + "\nto " + FileUtils.getPath(dropinsDir));
    }

    // The old jar goes first, and if it can't be deleted the exception ends the install before the
    // new jar is copied.
    uninstallOldPlugin(new File(dropinsDir, "jdeveloper-alvero-java-profiler-plugin.jar"));

    // copyFile fills this list, and the lambda captures it, so the report shown later lists
    // exactly the copies made here.
    ArrayList<File> copiedPlugins = new ArrayList<>();
    copyFile(getPluginJarFile(), dropinsDir, copiedPlugins);
    return () -> reportInstallResult(copiedPlugins);
  }

  private void uninstallOldPlugin(@NotNull File oldPlugin) {
    // A missing old jar is not an error; only one that exists but can't be deleted stops the
    // install.
    if (oldPlugin.exists() && !oldPlugin.delete()) {
      throw new ProfilerException("Cannot uninstall old plugin.\n" +
              "Please make sure " + getName() + " is not running and try again.");
    }
  }

  @Override
  @NotNull
  public Runnable createInstallAction(@Nullable File option) {
    return installPlugin(option);
  }
}
