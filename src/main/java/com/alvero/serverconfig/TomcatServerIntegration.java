/*
 * Supplies only a server type and session name, which is enough for getAgentOptionsArgument. It
 * has no title or location, and patching or choosing a file throws UnsupportedOperationException.
 */
package com.alvero.serverconfig;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;

public final class TomcatServerIntegration extends ServerIntegration {
  public TomcatServerIntegration() {
    super(null, null);
  }

  @Override
  @NotNull
  public ServerType getServerType() {
    //noinspection ConstantConditions
    return ServerType.TOMCAT;
  }

  @Override
  @NotNull
  public String getSessionName() {
    return "Tomcat";
  }

  @Override
  public boolean patchFile(File f) {
    throw new UnsupportedOperationException();
  }

  @Override
  @NotNull
  public FileFilter getFileFilter() {
    throw new UnsupportedOperationException();
  }
}
