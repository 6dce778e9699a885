/*
 * Resolves filesystem locations for the native profiling agent and its installation, and builds
 * the JVM options that load it. getAgentPath picks the agent library from system properties in a
 * fixed order. If none is set, it falls back to a platform-specific path under the installation
 * directory, which is derived from where this class was loaded. When the path must not contain
 * spaces, or a stable per-build location is wanted, the agent is copied under a shared copy root.
 * The target is either a directory keyed by version and CRC32 checksum, or a "current" directory
 * refreshed by comparing build stamps and checksums. Every lookup reads system properties,
 * environment and AppConfig flags anew; nothing is cached.
 */
package com.alvero.agent;

import com.alvero.AppConfig;
import com.alvero.util.Checks;
import com.alvero.util.ClasspathHelper;
import com.alvero.util.FileUtils;
import com.alvero.util.ProfilerException;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.zip.CRC32;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentPaths {
  /**
   * When non-empty, names the agent library file directly and overrides every other lookup in
   * getAgentPath.
   */
  public static final @NotNull String AGENT_PATH_PROPERTY = "yk.agent.path";

  /**
   * Directory holding the agent file itself, with no platform subdirectory; consulted second.
   */
  public static final @NotNull String AGENT_DIR_PROPERTY = "yk.agent.dir";
  /**
   * Directory containing one subdirectory per platform id, each holding the agent file; consulted
   * third.
   */
  public static final @NotNull String AGENT_PLATFORMS_DIR_PROPERTY = "yk.agent.platforms.dir";
  /**
   * When non-empty, replaces the installation directory otherwise derived from this class's
   * location.
   */
  public static final @NotNull String INSTALLATION_DIR_PROPERTY = "yk.installation.dir";
  /**
   * When non-empty, replaces the "lib" directory used by getLibFilePath.
   */
  public static final @NotNull String LIB_DIR_PROPERTY = "yk.lib.dir";

  private AgentPaths() {
  }

  /**
   * Decodes %XX escapes into bytes and reads the result as UTF-8, so "a%20b" becomes "a b" and
   * "%C3%A9" becomes one character. Other characters are stored as their low byte. A '%' must be
   * followed by two hex digits, otherwise charAt or parseInt throws.
   */
  private static @NotNull String percentDecode(@NotNull String s) {
    // Decoding never produces more bytes than input characters, so this size suffices; last counts
    // the bytes used.
    byte[] arr = new byte[s.length()];
    int last = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '%') {
        int code = Integer.parseInt("" + s.charAt(++i) + s.charAt(++i), 16);
        arr[last++] = (byte) code;
      } else {
        arr[last++] = (byte) c;
      }
    }
    return new String(arr, 0, last, StringUtils.UTF_8);
  }

  public static @NotNull File getOwnLocation() {
    return getClassLocation(new AgentPaths().getClass());
  }

  /**
   * Finds the classpath root a class came from by resolving its own .class resource and cutting
   * the resource name off the URL path. For "jar:" the path "file:/opt/x/lib/a.jar!/com/A.class"
   * loses "/com/A.class" and then the trailing '!', leaving "file:/opt/x/lib/a.jar". The "file:"
   * prefix is then stripped and escapes decoded. For a class directory, only the class name is
   * cut.
   */
  public static @NotNull File getClassLocation(@NotNull Class<?> cls) {
    String name = "/" + cls.getName().replace('.', '/') + ".class";
    URL res = cls.getResource(name);
    String path = res.getPath();
    path = path.substring(0, path.length() - name.length());
    String protocol = res.getProtocol();
    if ("jar".equals(protocol)) {
      path = path.substring(0, path.lastIndexOf('!'));
    }

    path = percentDecode(StringUtils.trimPrefix(path, "file:"));

    return new File(path).getAbsoluteFile();
  }

  /**
   * The property wins when non-empty; otherwise the installation is two directory levels above the
   * code location, e.g. /opt/x/lib/a.jar gives /opt/x. IllegalStateException is thrown when that
   * grandparent is null.
   */
  public static @NotNull File getInstallationDir() {
    String property = System.getProperty(INSTALLATION_DIR_PROPERTY, "");
    if (!property.isEmpty()) {
      File file = new File(property).getAbsoluteFile();
      if (file != null) {
        return file;
      }
    } else {
      final File result = getOwnLocation().getParentFile().getParentFile();
      if (result != null) {
        return result;
      }
    }

    throw new IllegalStateException();
  }

  /**
   * Uses LIB_DIR_PROPERTY when set, otherwise "lib" under the installation directory.
   */
  public static @NotNull String getLibFilePath(String fileName) {
    String dir = System.getProperty(LIB_DIR_PROPERTY, "");
    if (dir.isEmpty()) {
      dir = getInstallationFilePath("lib");
    }
    return new File(dir, fileName).getAbsolutePath();
  }

  public static @NotNull File getInstallationFile(String relativePath) {
    return new File(getInstallationDir(), relativePath);
  }

  public static @NotNull String getInstallationFilePath(@NotNull String relativePath) {
    return getInstallationFile(relativePath).getAbsolutePath();
  }

  public static boolean is64BitJvm() {
    return AppConfig.IS_64_BIT;
  }

  /**
   * Gives "-agentpath:<path>", adding "=<params>" only when params is non-empty, e.g. ("/a/x.so",
   * "port=1") gives "-agentpath:/a/x.so=port=1". The path is appended unquoted.
   */
  public static @NotNull String buildAgentPathOption(@NotNull String absolutePath, @Nullable String params) {
    StringBuilder b = new StringBuilder(256);

    b.append("-agentpath:");
    b.append(absolutePath);

    if ((params != null) && (!params.isEmpty())) {
      b.append('=');
      b.append(params);
    }

    return b.toString();
  }

  public static @NotNull String getAgentPath(boolean is64bitFlag) {
    String property = System.getProperty(AGENT_PATH_PROPERTY, "");
    if (!property.isEmpty()) {
      File file = new File(property);
      return file.getAbsolutePath();
    } else {
      // Platform detection runs only after an explicit path is found absent, so an unknown OS does
      // not fail when AGENT_PATH_PROPERTY is set.
      Platform platform = detectPlatform(is64bitFlag);

      property = System.getProperty(AGENT_DIR_PROPERTY, "");
      if (!property.isEmpty()) {
        File file = new File(property, platform.getFileName());
        return file.getAbsolutePath();
      }

      property = System.getProperty(AGENT_PLATFORMS_DIR_PROPERTY, "");
      if (!property.isEmpty()) {
        File file = new File(property, platform.getPlatformId() + File.separator + platform.getFileName());
        return file.getAbsolutePath();
      }

      return getInstallationFilePath(platform.getLibraryPath());
    }
  }

  public static @NotNull Platform getCurrentPlatform() {
    return detectPlatform(is64BitJvm());
  }

  /**
   * Selects the build from AppConfig OS and architecture flags. The caller's flag picks 32 or 64
   * bits only on Windows and Linux x86; other platforms are decided by AppConfig alone.
   * Checks.fail is called for PPC, AIX and macOS when NATIVE_AGENT_SUPPORTED is false. Any other
   * OS throws RuntimeException.
   */
  public static @NotNull Platform detectPlatform(boolean is64bitFlag) {
    if (AppConfig.IS_WINDOWS) {
      return is64bitFlag ? Platform.WINDOWS_64 : Platform.WINDOWS_32;
    } else if (AppConfig.IS_LINUX) {
      // ARM 64 is tested before ARM, and PPC64LE before PPC, so the more specific flag wins when
      // both are set.
      if (AppConfig.IS_ARM_64) {
        return Platform.LINUX_ARM_64;
      } else if (AppConfig.IS_ARM) {
        return Platform.LINUX_ARM_32;
      } else if (AppConfig.IS_PPC64LE) {
        if (!AppConfig.NATIVE_AGENT_SUPPORTED) {
          Checks.fail();
        }
        return Platform.LINUX_PPC_64_LE;
      } else if (AppConfig.IS_PPC) {
        if (!AppConfig.NATIVE_AGENT_SUPPORTED) {
          Checks.fail();
        }
        return Platform.LINUX_PPC_64;
      } else {
        return is64bitFlag ? Platform.LINUX_X86_64 : Platform.LINUX_X86_32;
      }
    } else if (AppConfig.IS_FREEBSD) {
      return AppConfig.IS_AMD64 ? Platform.FREEBSD_64 : Platform.FREEBSD_32;
    } else if (AppConfig.IS_AIX) {
      if (!AppConfig.NATIVE_AGENT_SUPPORTED) {
        Checks.fail();
      }
      return Platform.AIX_64;
    } else if (AppConfig.IS_MAC) {
      if (!AppConfig.NATIVE_AGENT_SUPPORTED) {
        Checks.fail();
      }
      return Platform.MAC;
    } else {
      throw new RuntimeException();
    }
  }

  /**
   * Feeds each file's bytes into one CRC32 in argument order, so reordering the files can change
   * the value. An unreadable file aborts with ProfilerException.
   */
  private static long computeChecksum(@NotNull File... files) {
    CRC32 checksum = new CRC32();
    for (File file : files) {
      byte[] agent;
      try {
        agent = FileUtils.readBytes(file);
      } catch (IOException e) {
        throw new ProfilerException("Cannot access the agent file: " + FileUtils.getPath(file), e);
      }
      checksum.update(agent);
    }
    return checksum.getValue();
  }

  /**
   * Returns the agent path as is when it has no spaces and "yjp.force.agent.copy" is off.
   * Otherwise it copies the agent into <copy root>/<version>.<hex checksum>, adding a /32 or /64
   * subdirectory when both bitness builds are hashed. An existing target is reused without
   * comparing contents; a changed agent gets a new checksum and therefore a new directory.
   */
  public static String getAgentPathWithoutSpaces(boolean is64bitFlag) {
    String agentPath = getAgentPath(is64bitFlag);
    if ((!agentPath.contains(" ")) && (!Settings.getBoolean("yjp.force.agent.copy", false))) {
      return agentPath;
    }

    File agentFile = new File(agentPath);
    File installationDir = new File(getAgentCopyRoot());
    FileUtils.createDirectories(installationDir);
    File[] srcFiles;
    // The checksum covers every build that may be copied here, so changing either one renames the
    // directory.
    if (AppConfig.NATIVE_AGENT_SUPPORTED) {
      srcFiles = new File[] {new File(getAgentPath(true))};
    } else {
      // checksum both the 32-bit and the 64-bit agent
      srcFiles = new File[] {new File(getAgentPath(false)), new File(getAgentPath(true))};
    }
    String bitSuffix = AppConfig.NATIVE_AGENT_SUPPORTED ? "" : File.separator + (is64bitFlag ? "64" : "32");
    File hashedInstallationDir = new File(installationDir, Version.getVersionName()
        + "." + StringUtils.toHexString(computeChecksum(srcFiles), 8) + bitSuffix);
    FileUtils.createDirectories(hashedInstallationDir);
    File targetFile = new File(hashedInstallationDir, agentFile.getName());
    if (!targetFile.exists()) {
      try {
        FileUtils.copy(agentFile, targetFile);
      } catch (IOException e) {
        throw new ProfilerException("Cannot copy the agent to " + FileUtils.getPath(targetFile), e);
      }
    }
    return targetFile.getAbsolutePath();
  }

  /**
   * Keeps a fixed copy under <copy root>/current, plus /64 or /32 except on macOS, so the path
   * stays the same across builds. The copy is rewritten when it has no usable or well-formed build
   * stamp. It is also rewritten when this build is at least as new as the stamp, or when running
   * from sources, unless the versions match (or sources) and the checksums agree. A copy stamped
   * by a newer build is left in place.
   */
  public static String getAgentPathForCurrentBuild(boolean is64bitFlag) {
    final File srcFile = new File(getAgentPath(is64bitFlag));
    final File installationDir = new File(getAgentCopyRoot());
    FileUtils.createDirectories(installationDir);
    final File targetDir = new File(installationDir, AppConfig.IS_MAC ? "current" : "current" + File.separator + (is64bitFlag ? "64" : "32"));
    FileUtils.createDirectories(targetDir);
    File targetFile = new File(targetDir, srcFile.getName());

    // Verify whether the agent copy is no more recent than the bundled one
    // Ensure checksum is equal for similar builds
    final Version targetVersion = readBuildStamp(targetFile);
    // A missing target file yields a null stamp, so the first run always copies.
    boolean shouldUpdate = targetVersion == null || !targetVersion.isWellFormed();
    if (!shouldUpdate) {
      final boolean snapshot = ClasspathHelper.isRunningFromSources();
      // The target was checked to be well formed just above, before compareTo receives it.
      shouldUpdate = snapshot || Version.CURRENT.compareTo(targetVersion) >= 0;
      if (shouldUpdate) {
        shouldUpdate = !((snapshot || Version.CURRENT.compareTo(targetVersion) == 0) && computeChecksum(srcFile) == computeChecksum(targetFile));
      }
    }

    if (shouldUpdate) {
      try {
        FileUtils.copy(srcFile, targetFile);
      } catch (IOException e) {
        throw new ProfilerException("Cannot copy the agent to " + FileUtils.getPath(targetFile), e);
      }
    }
    try {
      // Reads the chosen copy back so an inaccessible file becomes a ProfilerException naming it,
      // instead of a path that later fails to load.
      FileUtils.readBytes(targetFile);
    } catch (IOException e) {
      throw new ProfilerException("Cannot access the agent file: " + FileUtils.getPath(targetFile), e);
    }
    return targetFile.getAbsolutePath();
  }

  /**
   * On Windows the root is %PROGRAMDATA% plus a fixed folder name; elsewhere it is
   * AppConfig.SNAPSHOT_DIR. An empty PROGRAMDATA or a space anywhere in the result raises
   * ProfilerException, since copies made here must have space-free paths.
   */
  private static String getAgentCopyRoot() {
    String installationDirPath;
    if (AppConfig.IS_WINDOWS) {
      String programDataDir = StringUtils.nullToEmpty(System.getenv("PROGRAMDATA"));
      if (programDataDir.isEmpty() || programDataDir.contains(" ")) {
        throw new ProfilerException(
            "Cannot compose agent path: the profiler installation directory has space characters in its path.\n" +
            "Re-install the profiler to a directory without space characters in its path."
        );
      }
      installationDirPath = programDataDir + "\\AlveRo";
    } else {
      installationDirPath = AppConfig.SNAPSHOT_DIR.getAbsolutePath();
    }
    if (installationDirPath.contains(" ")) {
      throw new ProfilerException("Cannot compose agent path: both the profiler installation directory "
        + " and \"" + installationDirPath + "\" have space characters in their paths.\n"
        + "Re-install the profiler to a directory without space characters in its path."
      );
    }

    return installationDirPath;
  }

  /**
   * Reads the file as text, finds "full_build_stamp: " and parses the token up to the next space,
   * e.g. "full_build_stamp: 2021.6.257 x" gives Version("2021.6.257"). Returns null if the file
   * cannot be read, the marker is absent, or no space follows the token.
   */
  private static @Nullable Version readBuildStamp(@NotNull File file) {
    String text;
    try {
      text = FileUtils.readText(file);
    } catch (IOException e) {
      return null;
    }
    final String prefix = "full_build_stamp: ";
    int start = text.indexOf(prefix);
    if (start < 0) {
      return null;
    }
    start += prefix.length();
    int end = text.indexOf(' ', start);
    if (end < 0) {
      return null;
    }
    return new Version(text.substring(start, end));
  }

  /**
   * Rebuilds this JVM's property as "-Dname=value"; null when the property is unset or empty.
   */
  public static @Nullable String getSystemPropertyOption(@NotNull String propertyName) {
    String s = System.getProperty(propertyName, "");
    return s.isEmpty() ? null : "-D" + propertyName + '=' + s;
  }

}
