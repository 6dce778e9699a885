package com.alvero.monitor;

import com.alvero.attach.ProcessInfo2;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ak.table.CellContext;
import com.alvero.util.BoolFlag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An application of a group. Opening it connects to its agent, or attaches the agent first.
 */
final class ProcessNode extends Node {
  private final @NotNull ProcessInfo2 info;
  private final @NotNull ProcessGroup owner;

  ProcessNode(@NotNull ProcessInfo2 info, @NotNull ProcessGroup owner) {
    this.info = info;
    this.owner = owner;
  }

  @NotNull ProcessInfo2 getProcessInfo() {
    return info;
  }

  /**
   * The CPU usage in percent since the previous refresh. The flag is set when there is one; a
   * process whose times are not known gives -1 and leaves it clear.
   */
  int getCpuUsage(@Nullable BoolFlag available) {
    int usage = info.getLastIndex();
    if (available != null && usage >= 0) available.set(true);
    return usage;
  }

  @Override
  @NotNull Node[] getChildNodes(@NotNull ListContext context) {
    return NO_NODES;
  }

  @Override
  void render(@NotNull CellContext<? extends Node> context, @NotNull TextBuilder builder) {
    builder.appendText(info.getSessionName());
    // an application without an agent gets one attached when it is opened
    if (info.hasAgentPort()) {
      builder.appendGap(Spacing.GAP_SMALL);
      builder.append("agent port " + info.getAgentPort(), TextStyles.SECONDARY);
    }
    context.tooltipText = info.getCommandLine();
  }

  @Override
  @NotNull String getId() {
    return owner.getId() + "/" + info.pid + "/" + info.getAgentPort();
  }

  @Override
  public int compareByName(@NotNull Node node) {
    if (!(node instanceof ProcessNode)) return 0;
    ProcessInfo2 other = ((ProcessNode) node).info;
    int byName = info.getSessionName().compareToIgnoreCase(other.getSessionName());
    return byName != 0 ? byName : Integer.compare(info.pid, other.pid);
  }

  @Override
  void onSelected(@Nullable String options) {
    owner.connect(info, options);
  }
}
