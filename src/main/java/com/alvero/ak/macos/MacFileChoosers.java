/*
 * Sets the chooser client property that lets macOS application bundles be browsed as folders,
 * either on a DirectoryChooser's inner chooser or on a JFileChooser directly.
 */
package com.alvero.ak.macos;

import com.alvero.ui.DirectoryChooser;

import javax.swing.JFileChooser;

import org.jetbrains.annotations.NotNull;

public final class MacFileChoosers {
  public static void configureChooser(@NotNull final DirectoryChooser chooser) {
    makeBundleTraversable(chooser.getFileChooser());
  }

  public static void makeBundleTraversable(@NotNull final JFileChooser chooser) {
    chooser.putClientProperty("JFileChooser.appBundleIsTraversable", "always");
  }
}
