/*
 * Base for installers that copy a plugin jar into the plugins directories of JetBrains-style IDEs.
 * The chooser is a PluginDirectoryPanel, whose result is either one directory the user chose or
 * null for the default locations, and subclasses pass that into createInstallTask. With a
 * directory, the jar is copied only there. With null, it goes into the per-version config
 * directory of every listed version that has a cache directory, and into every Toolbox build
 * directory that ends in ".plugins". The copying is done when the task is created, and the
 * returned Runnable only reports the collected results.
 */
package com.alvero.ide;

import com.alvero.AppConfig;
import com.alvero.component.SessionComponent;
import com.alvero.ui.DirectoryChooser;
import com.alvero.util.FileUtils;
import com.alvero.util.Logger2;

import java.io.File;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PluginDirectoryInstaller extends IdeInstaller2<File> {

  public PluginDirectoryInstaller(@NotNull SessionComponent context) {
    super(context);
  }

  /**
   * Tells the browse dialog in PluginDirectoryPanel which kind of directory is being chosen.
   */
  @NotNull
  abstract DirectoryChooser.InstallDirKind getInstallDirKind();

  @Override
  @NotNull
  public final IdeChoicePanel<File> getChooser() {
    return new PluginDirectoryPanel(this);
  }

  /**
   * versions must be ordered oldest first, and productNames are directory names under the Toolbox
   * apps directory. The copies happen during this call.
   */
  @NotNull
  protected final Runnable createInstallTask(@Nullable File chosenDir, @NotNull File pluginJar, @NotNull String[] productNames, @NotNull String... versions) {
    ArrayList<File> copiedPlugins = new ArrayList<>();
    if (chosenDir == null) {
      // once a 2020 version is met, it and all following versions use the per-user JetBrains directories
      boolean afterASP2020 = false;
      for (String version : versions) {
        // Example: for versions {"IntelliJIdea2019.3", "IntelliJIdea2020.1",
        // "IntelliJIdea2021.1"}, the first uses the old layout, the second sets the flag, and the
        // third uses the new layout even though it doesn't contain "2020". A later version listed
        // before a 2020 one would get the old layout.
        if (!afterASP2020) afterASP2020 = version.contains("2020");

        if (afterASP2020) {
          if (AppConfig.IS_MAC) {
            addMacJetBrainsPlugins(copiedPlugins, pluginJar, version);
          } else if (AppConfig.IS_WINDOWS) {
            addWindowsPlugins(copiedPlugins, pluginJar, version);
          } else {
            addLinuxPlugins(copiedPlugins, pluginJar, version);
          }
        } else {
          if (AppConfig.IS_MAC) {
            addMacPlugins(copiedPlugins, pluginJar, version);
          } else {
            // On Windows and Linux the old layout is a dot directory in the home directory, e.g.
            // ".IntelliJIdea2019.3".
            String suffix = "." + version;
            addPluginsForVersion(copiedPlugins, pluginJar, suffix);
          }
        }
      }

      String toolboxAppsDirName;
      if (AppConfig.IS_WINDOWS) {
        toolboxAppsDirName = "AppData\\Local\\JetBrains\\Toolbox\\apps";
      } else if (AppConfig.IS_MAC) {
        toolboxAppsDirName = "Library/Application Support/JetBrains/Toolbox/apps";
      } else {
        toolboxAppsDirName = ".local/share/JetBrains/Toolbox/apps";
      }

      // The Toolbox layout searched is apps/<product>/<channel>/<build>, and the jar goes into
      // every directory ending in ".plugins" at the build level or one level below it.
      File toolboxAppsDir = new File(AppConfig.DEFAULT_HOME_DIR, toolboxAppsDirName);
      Logger2.Log.info("JetBrains toolbox: " + toolboxAppsDir + " - " + (toolboxAppsDir.exists() ? "exists" : "absent"));
      for (String productName : productNames) {
        File productDir = new File(toolboxAppsDir, productName);
        Logger2.Log.info("JetBrains toolbox: " + productDir + " - " + (productDir.exists() ? "exists" : "absent"));
        File[] channels = FileUtils.listFiles(productDir);
        for (File channel : channels) {
          File[] builds = FileUtils.listFiles(channel);
          for (File build : builds) {
            if (FileUtils.hasExtension(build, ".plugins")) {
              Logger2.Log.info("JetBrains toolbox: " + getName() + " plugins directory found: " + build);
              copyFile(pluginJar, build, copiedPlugins);
              // A build that is itself a plugins directory is not searched inside.
              continue;
            }

            // the plugins directory may also be one level deeper
            File[] buildFiles = FileUtils.listFiles(build);
            for (File buildFile : buildFiles) {
              if (FileUtils.hasExtension(buildFile, ".plugins")) {
                Logger2.Log.info("JetBrains toolbox: " + getName() + " plugins directory found: " + buildFile);
                copyFile(pluginJar, buildFile, copiedPlugins);
              }
            }
          }
        }
      }
    } else {
      // An explicit directory gets no cache check and no directory creation, because
      // PluginDirectoryPanel has already checked that it exists.
      copyFile(pluginJar, chosenDir, copiedPlugins);
    }

    return () -> reportInstallResult(copiedPlugins);
  }

  private static void addPluginsForVersion(@NotNull ArrayList<File> plugins, @NotNull File pluginJar, @NotNull String suffix) {
    // The dot directory itself is the existence check, e.g. home/.IntelliJIdea2019.3, with the jar
    // going into home/.IntelliJIdea2019.3/config/plugins.
    File ideDir = new File(AppConfig.DEFAULT_HOME_DIR, suffix);
    File pluginsDir = new File(ideDir, "config" + File.separator + "plugins");
    addPluginsFromCacheDir(plugins, pluginJar, pluginsDir, ideDir);
  }

  private static void addWindowsPlugins(@NotNull ArrayList<File> plugins, @NotNull File pluginJar, @NotNull String suffix) {
    // Example: for suffix "IntelliJIdea2020.1", the jar goes into
    // AppData\Roaming\JetBrains\IntelliJIdea2020.1\plugins only if
    // AppData\Local\JetBrains\IntelliJIdea2020.1\caches is a directory.
    File pluginsDir = new File(AppConfig.DEFAULT_HOME_DIR, "AppData\\Roaming\\JetBrains\\" + suffix + "\\plugins");
    File ideDir = new File(AppConfig.DEFAULT_HOME_DIR, "AppData\\Local\\JetBrains\\" + suffix + "\\caches");
    addPluginsFromCacheDir(plugins, pluginJar, pluginsDir, ideDir);
  }

  private static void addLinuxPlugins(@NotNull ArrayList<File> plugins, @NotNull File pluginJar, @NotNull String suffix) {
    // On Linux the jar goes straight into .local/share/JetBrains/<suffix>, with no plugins
    // subdirectory.
    File pluginsDir = new File(AppConfig.DEFAULT_HOME_DIR, ".local/share/JetBrains/" + suffix);
    File ideDir = new File(AppConfig.DEFAULT_HOME_DIR, ".cache/JetBrains/" + suffix);
    addPluginsFromCacheDir(plugins, pluginJar, pluginsDir, ideDir);
  }

  private static void addMacPlugins(@NotNull ArrayList<File> plugins, @NotNull File pluginJar, @NotNull String suffix) {
    // The old macOS layout puts plugins directly in Application Support/<suffix>, without the
    // JetBrains level used in addMacJetBrainsPlugins.
    File pluginsDir = new File(AppConfig.DEFAULT_HOME_DIR, "Library/Application Support/" + suffix);
    File cachesDir = new File(AppConfig.DEFAULT_HOME_DIR, "Library/Caches/" + suffix);
    addPluginsFromCacheDir(plugins, pluginJar, pluginsDir, cachesDir);
  }

  private static void addMacJetBrainsPlugins(@NotNull ArrayList<File> plugins, @NotNull File pluginJar, @NotNull String suffix) {
    File pluginsDir = new File(AppConfig.DEFAULT_HOME_DIR, "Library/Application Support/JetBrains/" + suffix + "/plugins");
    File cachesDir = new File(AppConfig.DEFAULT_HOME_DIR, "Library/Caches/JetBrains/" + suffix);
    addPluginsFromCacheDir(plugins, pluginJar, pluginsDir, cachesDir);
  }

  // installs only if the IDE version has been run, i.e. its cache directory exists
  private static void addPluginsFromCacheDir(@NotNull ArrayList<File> plugins, @NotNull File pluginJar, @NotNull File pluginsDir, @NotNull File cacheDir) {
    if (cacheDir.isDirectory()) {
      // Creating the plugins directory lets the copy succeed for a version that has run but has
      // never had a plugin installed.
      FileUtils.createDirectories(pluginsDir);
      copyFile(pluginJar, pluginsDir, plugins);
    }
  }
}
