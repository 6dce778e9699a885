/*
 * Handles MyEclipse, for which nothing is copied: the install action only opens the help topic
 * that explains how to finish the setup by hand.
 */
package com.alvero.ide;

import com.alvero.actions.HelpAction;
import com.alvero.component.SessionComponent;
import com.alvero.ui.HelpTopics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class MyEclipseInstaller extends ManualPluginInstaller {

  public MyEclipseInstaller(@NotNull SessionComponent context) {
    super(context);
  }

  @Override
  @NotNull
  IdeType getInfo() {
    return IdeType.MYECLIPSE;
  }

  @NotNull
  public final Runnable installFromMyEclipse(@Nullable java.lang.Void unused) {
    // The help opens only when the returned Runnable runs, and the argument is ignored.
    return () -> HelpAction.showHelp(HelpTopics.AgentTopics.COMPLETE_MYECLIPSE2014);
  }

  @Override
  @NotNull
  public Runnable createInstallAction(@Nullable java.lang.Void option) {
    return installFromMyEclipse((java.lang.Void)option);
  }
}
