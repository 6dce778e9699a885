package com.alvero.util;

import com.alvero.AppConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.filechooser.FileSystemView;

import org.jetbrains.annotations.NotNull;

/**
 * File helpers. Text is read and written as UTF-8; an extension includes its dot (".xml").
 */
public final class FileUtils {
  @NotNull public static final File[] EMPTY_FILE_ARRAY = new File[0];

  private FileUtils() {
  }

  /**
   * Visits a tree depth-first: a directory before its content, then each file. Any visit may call
   * stopIterations to end the walk.
   */
  public abstract static class FileVisitor {
    private boolean stopped;

    public void visitFile(@NotNull File file) throws IOException {
    }

    public void visitDirectoryBeforeVisitingContent(@NotNull File directory) throws IOException {
    }

    protected final void stopIterations() {
      stopped = true;
    }
  }

  /**
   * A directory that cannot be listed gives IOException.
   */
  public static void visitTree(@NotNull File root, @NotNull FileVisitor visitor) throws IOException {
    if (visitor.stopped) return;
    if (root.isDirectory()) {
      visitor.visitDirectoryBeforeVisitingContent(root);
      File[] children = root.listFiles();
      if (children == null) throw new IOException("Cannot list directory " + root);
      for (File child : children) {
        if (visitor.stopped) return;
        visitTree(child, visitor);
      }
    } else {
      visitor.visitFile(root);
    }
  }

  /** The absolute path, as shown to the user and used as a key for the file. */
  @NotNull
  public static String getPath(@NotNull File file) {
    return file.getAbsolutePath();
  }

  /** The canonical path, or the absolute path when it cannot be resolved. */
  @NotNull
  public static String canonicalPath(@NotNull File file) {
    try {
      return file.getCanonicalPath();
    } catch (IOException e) {
      return file.getAbsolutePath();
    }
  }

  /** The absolute path with "." and ".." removed. */
  @NotNull
  public static String normalizePath(@NotNull String path) {
    return new File(path).getAbsoluteFile().toPath().normalize().toString();
  }

  /** The absolute, normalized path with '/' separators, and a trailing '/' for a directory. */
  @NotNull
  public static String normalizedPath(@NotNull File file) {
    String path = normalizePath(file.getPath()).replace(File.separatorChar, '/');
    return file.isDirectory() && !path.endsWith("/") ? path + "/" : path;
  }

  public static boolean isSameFile(@NotNull File file1, @NotNull File file2) {
    return canonicalPath(file1).equals(canonicalPath(file2));
  }

  /**
   * A snapshot file name as shown in tabs and lists: a copy converted to HPROF is shown under the
   * name of its original.
   */
  @NotNull
  public static String getDisplayName(@NotNull String fileName) {
    return StringUtils.removeSuffix(fileName, SnapshotFiles.HPROF_SUFFIX);
  }

  /** ".txt" for "a.b.txt"; "" when the name has no dot. */
  @NotNull
  public static String getExtension(@NotNull String fileName) {
    int dot = fileName.lastIndexOf('.');
    int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
    return dot > separator ? fileName.substring(dot) : "";
  }

  /** "a.b" for "a.b.txt". */
  @NotNull
  public static String removeExtension(@NotNull String fileName) {
    return fileName.substring(0, fileName.length() - getExtension(fileName).length());
  }

  public static boolean hasExtension(@NotNull File file, @NotNull String extension) {
    String name = file.getName();
    return name.regionMatches(true, name.length() - extension.length(), extension, 0, extension.length());
  }

  public static boolean isZip(@NotNull File file) {
    return hasExtension(file, ".zip");
  }

  public static boolean isGzip(@NotNull File file) {
    return hasExtension(file, ".gz");
  }

  public static boolean isSnapshot(@NotNull File file) {
    return isSnapshotName(file.getName());
  }

  /** The names the snapshot loaders read: *.snapshot, *.hprof, *.phd and *.bin. */
  public static boolean isSnapshotName(@NotNull String name) {
    String ext = getExtension(name).toLowerCase(Locale.ROOT);
    return ext.equals(".snapshot") || ext.equals(".hprof") || ext.equals(".phd") || ext.equals(".bin");
  }

  public static boolean isDrive(@NotNull File file) {
    return FileSystemView.getFileSystemView().isDrive(file);
  }

  public static boolean isFolder(@NotNull File file) {
    return file.isDirectory() && !isDrive(file);
  }

  public static boolean exists(@NotNull File file) {
    return file.exists();
  }

  public static boolean isWritable(@NotNull File file) {
    return file.canWrite();
  }

  /** False when the path holds characters the file system does not allow. */
  public static boolean isValidPath(@NotNull File file) {
    try {
      file.toPath();
      return true;
    } catch (InvalidPathException e) {
      return false;
    }
  }

  /** The name with characters that are not allowed in file names replaced by '_'. */
  @NotNull
  public static String toFileName(@NotNull String name) {
    StringBuilder sb = new StringBuilder(name.length());
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      sb.append(c < ' ' || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
    }
    return sb.toString();
  }

  /** "~/x" becomes x in the user's home directory; other paths are returned as they are. */
  @NotNull
  public static String resolveHomePath(@NotNull String path) {
    if (path.equals("~") || path.startsWith("~/")) {
      return new File(AppConfig.DEFAULT_HOME_DIR, path.substring(1)).getPath();
    }
    return path;
  }

  /** The java (or, on Windows, javaw) executable of the running JVM. */
  @NotNull
  public static String getJavaExecutablePath(boolean javaw) {
    String name = AppConfig.IS_WINDOWS ? (javaw ? "javaw.exe" : "java.exe") : "java";
    return new File(new File(AppConfig.JAVA_HOME_DIR, "bin"), name).getAbsolutePath();
  }

  /** Where downloaded updates are kept; created if needed. */
  @NotNull
  public static File getDownloadDir() {
    File dir = new File(AppConfig.DATA_DIR, "updates");
    createDirectories(dir);
    return dir;
  }

  @NotNull
  public static File[] listFiles(@NotNull File dir) {
    File[] files = dir.listFiles();
    return files != null ? files : EMPTY_FILE_ARRAY;
  }

  @NotNull
  public static File[] toFileArray(@NotNull List<? extends File> files) {
    return files.toArray(EMPTY_FILE_ARRAY);
  }

  /** Creates the directory and its parents; true when it exists afterwards. */
  public static boolean createDirectories(@NotNull File dir) {
    return dir.mkdirs() || dir.isDirectory();
  }

  /** Deletes a file, or a directory with everything in it; true when nothing is left. */
  public static boolean delete(@NotNull File file) {
    File[] children = file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    return file.delete() || !file.exists();
  }

  @NotNull
  public static File createTempFile(@NotNull String prefix, @NotNull String suffix) throws IOException {
    return File.createTempFile(prefix, suffix);
  }

  public static void makeExecutable(@NotNull File file) {
    file.setExecutable(true, false);
  }

  public static void copy(@NotNull File from, @NotNull File to) throws IOException {
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  public static void copy(@NotNull InputStream in, @NotNull OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    int n;
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
    }
  }

  @NotNull
  public static byte[] readBytes(@NotNull File file) throws IOException {
    return Files.readAllBytes(file.toPath());
  }

  @NotNull
  public static byte[] readBytes(@NotNull InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copy(in, out);
    return out.toByteArray();
  }

  /** At most count bytes from the start of the file; fewer when it is shorter. */
  @NotNull
  public static byte[] readPrefix(@NotNull File file, int count) throws IOException {
    try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
      byte[] buffer = new byte[count];
      int total = 0;
      int n;
      while (total < count && (n = in.read(buffer, total, count - total)) != -1) {
        total += n;
      }
      return total == count ? buffer : Arrays.copyOf(buffer, total);
    }
  }

  @NotNull
  public static String readText(@NotNull File file) throws IOException {
    return new String(readBytes(file), StandardCharsets.UTF_8);
  }

  /** The lines of the file, without line terminators. */
  @NotNull
  public static String[] readLines(@NotNull File file) throws IOException {
    return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).toArray(new String[0]);
  }

  /** Creates the file's directory when it is missing. */
  public static void writeText(@NotNull File file, @NotNull String text) throws IOException {
    File dir = file.getAbsoluteFile().getParentFile();
    if (dir != null) createDirectories(dir);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  public static boolean contentEquals(@NotNull String path1, @NotNull String path2) throws IOException {
    try (InputStream in1 = new BufferedInputStream(new FileInputStream(path1));
         InputStream in2 = new BufferedInputStream(new FileInputStream(path2))) {
      while (true) {
        int b1 = in1.read();
        if (b1 != in2.read()) return false;
        if (b1 == -1) return true;
      }
    }
  }
}
