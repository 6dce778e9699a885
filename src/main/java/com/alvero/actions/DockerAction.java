/*
 * Toolbar action with a fixed label and description whose perform() opens the help topic on
 * profiling inside a Docker container, through HelpAction.showHelp.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ui.HelpTopics;

import org.jetbrains.annotations.NotNull;

public final class DockerAction extends ToolbarAction {
  public DockerAction() {
    setText2("Profile inside Docker Container");
    setDescription("Open instructions on how to profile inside Docker");
  }

  @Override
  public void perform(@NotNull DataContext dataContext) {
    HelpAction.showHelp(HelpTopics.AgentTopics.DOCKER);
  }
}
