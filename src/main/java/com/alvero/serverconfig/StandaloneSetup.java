/*
 * Handles generic applications, where no file is patched. The class holds texts that tell the user
 * to add a JVM option by hand, and it rejects file patching and file filtering with
 * UnsupportedOperationException.
 */
package com.alvero.serverconfig;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StandaloneSetup extends ServerIntegration {
  public static final String JVM_OPTION_MESSAGE =
      "To enable profiling in your Java application, add the following JVM option:";
  public static final String JVM_OPTION_MESSAGE_ALT =
      "To enable profiling in your Java application, add the following JVM option:";
  public static final String ADD_OPTION_INSTRUCTIONS =
      "The way of adding the option depends on the application. This can be done:\n" +
      "\n" +
      "- by editing the application's startup script\n" +
      "- by editing the application's configuration file\n" +
      "- via an administrative control panel, etc.\n" +
      "\n" +
      "If you have difficulties in finding how to specify the JVM options for your application,\n" +
      "please consult its documentation.\n";


  public StandaloneSetup() {
    // Passes null for both the label and the location hint that the file-based integrations
    // supply.
    super(null, null);
  }

  @NotNull
  @Override
  public ServerType getServerType() {
    return ServerType.GENERIC;
  }

  @Nullable
  @Override
  public String getSessionName() {
    // Unlike the other integrations this returns null, so callers must handle a missing session
    // name.
    return null;
  }

  @Override
  public boolean patchFile(File file) {
    // Callers must not send generic setups through patchFile or getFileFilter, because both throw.
    throw new UnsupportedOperationException();
  }

  @NotNull
  @Override
  public FileFilter getFileFilter() {
    throw new UnsupportedOperationException();
  }
}
