package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ui.HelpTopics;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the help on CPU sampling settings: the sampling period and which threads are sampled are
 * set with agent options.
 */
public final class CpuSamplingAction extends ToolbarAction {
  public CpuSamplingAction() {
    setText2("CPU Sampling Settings...");
    setDescription("How to configure CPU sampling");
  }

  @Override
  public void perform(@NotNull DataContext context) {
    HelpAction.showHelp(HelpTopics.SAMPLING_SETTINGS);
  }
}
