/*
 * Wraps one JFileChooser whose starting folder comes from a string setting keyed by the kind's
 * lowercased name, so each kind remembers its own last folder. The constructor reads that setting
 * and applies the kind's selection mode. showDialog writes the folder back only after an approved
 * choice with a selected file. The other methods adjust the same chooser and should be called
 * before showDialog.
 */
package com.alvero.ui;

import com.alvero.settings.SettingsRegistry;
import com.alvero.settings.StringSetting;
import com.alvero.snapshot2.SnapshotHeader;
import com.alvero.ui.config.ConfigHolder;

import java.awt.Component;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A file chooser that opens where the last choice of the same kind was made and remembers the
 * new one. Snapshot files show their snapshot icons.
 */
public class DirectoryChooser {
  public enum InstallDirKind {
    OTHER_DIR(false),
    SNAPSHOT_DIR(false),
    EXPORT_DIR(false),
    SSH_KEY_DIR(false),
    OBFUSCATOR_LOG_DIR(false),
    IDEA_PLUGIN_DIR(true),
    RIDER_PLUGIN_DIR(true),
    JDEVELOPER_INSTALLATION_DIR(true),
    YM_REPOSITORY_DIR(true);

    /** Directories are chosen rather than files. */
    public final boolean directories;

    InstallDirKind(boolean directories) {
      this.directories = directories;
    }
  }

  private final @NotNull JFileChooser chooser = new JFileChooser();
  private final @NotNull StringSetting lastDirectory;
  private final @Nullable Component owner;

  public DirectoryChooser(@NotNull InstallDirKind kind, @NotNull Icons icons, @NotNull SettingsRegistry settings, @NotNull ConfigHolder<?> holder) {
    this.owner = holder.getFrame();
    // SNAPSHOT_DIR, for example, keys the setting as "chooser.directory.snapshot_dir".
    lastDirectory = new StringSetting(settings, "chooser.directory." + kind.name().toLowerCase());
    if (kind.directories) chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    String last = lastDirectory.getValue();
    // A stored folder that no longer exists is ignored, so the chooser keeps its own default start
    // folder.
    if (last != null && new File(last).isDirectory()) chooser.setCurrentDirectory(new File(last));
    chooser.setFileView(new FileView() {
      @Override
      public Icon getIcon(File f) {
        // Returning null leaves the look and feel's default icon for folders and for all other
        // files.
        return f.isFile() && f.getName().endsWith(".snapshot") ? SnapshotHeader.getIconForFile(f, icons) : null;
      }
    });
  }

  public final @NotNull JFileChooser getFileChooser() {
    return chooser;
  }

  public final void setTitle(@NotNull String title) {
    chooser.setDialogTitle(title);
  }

  public final void setSelectionMode(int mode) {
    chooser.setFileSelectionMode(mode);
  }

  /**
   * Chooses directories only.
   */
  public final void configure() {
    // Replaces whatever mode the constructor took from the kind.
    setSelectionMode(JFileChooser.DIRECTORIES_ONLY);
  }

  /**
   * The filters offered, the first one selected.
   */
  public final void setFileFilters(@NotNull FileFilter... filters) {
    chooser.resetChoosableFileFilters();
    // Without the accept-all entry, only the given filters are offered.
    chooser.setAcceptAllFileFilterUsed(false);
    for (FileFilter filter : filters) chooser.addChoosableFileFilter(filter);
    if (filters.length > 0) chooser.setFileFilter(filters[0]);
  }

  public final void setFileFilter(@NotNull FileFilter filter) {
    chooser.setFileFilter(filter);
  }

  /**
   * Shows the chooser with the approve button's text; true when a file was chosen.
   */
  public final boolean showDialog(@NotNull String approveText) {
    boolean chosen = chooser.showDialog(owner, approveText) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null;
    if (chosen) {
      File file = chooser.getSelectedFile();
      // For a chosen file its folder is remembered: choosing /a/b/x.snapshot stores /a/b. A null
      // parent leaves the setting unchanged.
      File directory = file.isDirectory() ? file : file.getAbsoluteFile().getParentFile();
      if (directory != null) lastDirectory.setValue(directory.getAbsolutePath());
    }
    return chosen;
  }

  public final boolean showDialog() {
    return showDialog("Choose");
  }

  /**
   * Meaningful after showDialog has returned true.
   */
  public final @NotNull File getSelectedFile() {
    return chooser.getSelectedFile();
  }
}
