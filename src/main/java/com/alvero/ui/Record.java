package com.alvero.ui;

import java.awt.Window;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A file chooser over another file system, such as a remote host's seen through SFTP. It opens in
 * the view's default directory.
 */
public final class Record {
  private final @NotNull JFileChooser chooser;
  private final @Nullable Window owner;

  public Record(@NotNull FileSystemView view, @Nullable Window owner) {
    this.owner = owner;
    chooser = new JFileChooser(view.getDefaultDirectory(), view);
  }

  public @NotNull JFileChooser getFileChooser() {
    return chooser;
  }

  /**
   * The first filter is selected.
   */
  public void setFileFilters(@NotNull FileFilter... filters) {
    chooser.resetChoosableFileFilters();
    chooser.setAcceptAllFileFilterUsed(false);
    for (FileFilter filter : filters) chooser.addChoosableFileFilter(filter);
    if (filters.length > 0) chooser.setFileFilter(filters[0]);
  }

  public void setDialogTitle(@NotNull String title) {
    chooser.setDialogTitle(title);
  }

  /**
   * True when a file was chosen.
   */
  public boolean showDialog(@NotNull String approveText) {
    return chooser.showDialog(owner, approveText) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null;
  }

  /**
   * The chosen file's path as the other system writes it: "/C:/Program Files/x" is
   * "C:\Program Files\x" on Windows.
   */
  public @NotNull String getSelectedPath(boolean windows) {
    String path = chooser.getSelectedFile().getPath();
    if (!windows) return path;
    if (path.length() > 2 && path.charAt(0) == '/' && path.charAt(2) == ':') path = path.substring(1);
    return path.replace('/', '\\');
  }
}
