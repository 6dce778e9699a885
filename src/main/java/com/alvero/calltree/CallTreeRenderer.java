/*
 * Draws each call-tree cell by switching on the value's type: tree nodes by their user object
 * (thread, call frame, call-node data, CPU interval, allocation marker), then string values and
 * method info. It builds the cell from icons, gaps and styled text appended through the inherited
 * output methods. Flags set through the setters change what is drawn on the next render. Clicks go
 * through performAction, which opens events for CPU intervals and toggles reference chains for
 * call frames. treeModel is expected to be set through setTreeModel before frame rows are rendered
 * with expandFiltered in DIRECT_CALL mode and before any frame is clicked.
 */
package com.alvero.calltree;

import com.alvero.ak.alarms.AlarmViews;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.objects.AllocationMarker;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.component.SessionComponent;
import com.alvero.i.callstats.CpuInterval;
import com.alvero.snapshot2.callstats.OutputFormat;
import com.alvero.obfuscator.ClassRef;
import com.alvero.probes.ProbeConstants;
import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.OwnWeightNode;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.Row;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.Icons;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextOutput;
import com.alvero.ui.TextStyles;
import com.alvero.ui.ThreadLabels;
import com.alvero.ui.TracingMode;
import com.alvero.util.Assertions;
import com.alvero.util.MathUtil;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CallTreeRenderer extends CellRendererBase {
  /**
   * Picks the icon pair in appendMethodHeader and whether tooltips and the ellipsis marker appear;
   * only DIRECT_CALL turns on the collapsed-call hint in render.
   */
  public static enum CallMode {
    DIRECT_CALL, BACK_CALL, METHOD_LIST, METHOD_LIST_CALL_COUNTING
  }

  /**
   * Shown after a method header when the node is recursive and showFilterMarks is on.
   */
  @NotNull public static final String ELLIPSIS_MARKER = "<...>";
  @NotNull public static final String EXPAND_FILTERED_LABEL = "Expand filtered calls";
  @NotNull public static final String UNDO_EXPAND_LABEL = "Undo \"Expand Filtered Calls\"";

  @NotNull private final SessionComponent context;
  @NotNull private final Icons icons;
  @NotNull private final SnapshotDatabase myDb;
  @NotNull private final CallMode          mode;
  @NotNull private final TracingMode       tracingMode;

  /**
   * All display flags start true, can be changed through the setters below, and are read again on
   * each render.
   */
  private boolean expandFiltered = true;
  private boolean showFilterMarks = true;
  private boolean showCallCounts = true;
  private boolean showFilterIcons = true;
  private boolean showPackage = true;
  private boolean showParameters = true;
  private boolean showLineNumber = true;
  /**
   * Style used for extra info, the native marker and line numbers, but not for method names.
   */
  @NotNull private TextStyles textStyle = TextStyles.PLAIN;

  @Nullable
  private final OwnWeightNode statistics; //null => do not show hotspots

  /**
   * Read by the ReferenceChains calls in render and handleRowAction.
   */
  @Nullable
  private CallTreeModel treeModel;

  public void setTreeModel(@Nullable CallTreeModel treeModel) {
    this.treeModel = treeModel;
  }

  @Override
  protected void render(@NotNull CellContext context) {
    // Every cell value is cast to TreeValue, so any other type fails here with ClassCastException.
    TreeValue value = (TreeValue) context.value;
    if (value instanceof TreeNode) {
      TreeNode node = (TreeNode)value;

      Object userObject = node.userObject;
      if (userObject instanceof ProfiledThread) {
        ThreadLabels.describe((ProfiledThread)userObject, this, icons);
      } else if (userObject instanceof CallFrame) {
        CallFrame frame = (CallFrame)userObject;

        // The root frame stands for all threads and has no method to show.
        if (frame.isRoot()) {
          appendText("<All threads>");
        } else {
          ProfiledThread thread = node.thread;
          int index = frame.getIndex();
          MethodInfo method = myDb.getMethodChecked(index);
          boolean own = method.isOwn;

          boolean hasRecursive = false;
          // A node with a strong reference gets its ellipsis marker from appendMethodHeader
          // through hasRecursive; otherwise a positive reference count is shown as a hint, for
          // example 3 gives "<3 calls>".
          if (expandFiltered && mode == CallMode.DIRECT_CALL) {
            if (treeModel == null) {
              Assertions.fail();
            }
            hasRecursive = ReferenceChains.hasStrongRef(treeModel, node);

            if (!hasRecursive) {
              int count = ReferenceChains.countReferences(treeModel, node);
              if (count > 0) {
                append(callCountLabel(count), TextStyles.HINT);
                // The expand label is added only to linkable cells, since a click on it is handled
                // by performAction.
                if (context.linkable) {
                  append(EXPAND_FILTERED_LABEL, TextStyles.HINT);
                }
                appendGap(Spacing.GAP_SMALL);
              }
            }
          }

          // address hotspot
          Icon icon = hotspotIcon(thread, index);
          // The icon is null when there are no statistics or the code point does not pass the
          // thresholds in hotspotIcon.
          if (icon != null) {
            appendIcon(icon);
            appendGap(Spacing.GAP_SMALL);
          }


          // The code-point part shows when showCallCounts is on or the method is own; own methods
          // also get OWN_MARK when filter icons are on.
          if (showCallCounts || own) {
            if (own && showFilterIcons) {
              appendIcon(Icons.OWN_MARK);
              appendGap(Spacing.GAP_SMALL);
            }

            // address code point
            int codePoint = myDb.getFrameParent(index);
            // getMethodOrNull allows a missing parent, and then nothing is appended for the code
            // point.
            MethodInfo parent = myDb.getMethodOrNull(codePoint);
            if (parent != null) {
              String text = parent.getExtraInfo();
              if (text != null) {
                append(text, textStyle);

                // A native parent shows " (native)" in place of a line number; a line number is
                // shown only when it is positive and showLineNumber is on.
                if (parent.isNativeIn(myDb)) {
                  append(" (native)", textStyle);
                } else {
                  int lineNumber = myDb.getCodePointLineCount(index);
                  if (lineNumber > 0 && showLineNumber) {
                    append(":", textStyle);
                    append(Integer.toString(lineNumber), textStyle);
                  }
                }

                appendGap(Spacing.GAP_SMALL);
              }
            }
          }

          // Own methods skip the header, so their row holds only the marks and code-point text
          // above.
          if (!own) {
            appendMethodHeader(method, hasRecursive, context.linkable);
          }
        }
      } else if (userObject instanceof CallNodeData) {
        CallNodeData callNodeData = (CallNodeData)userObject;
        appendMethodRow(callNodeData.method, callNodeData.line, context.linkable);

        // Recursive call-node rows get a plain-text note after the method row.
        if (callNodeData.recursive) {
          appendText(" (The method calls itself recursively)");
        }
      } else if (userObject instanceof CpuInterval) {
        CpuInterval cpuInterval = (CpuInterval) userObject;
        
        OutputFormat format = cpuInterval.getFormat();
        appendIcon(format.getIcon(icons));
        appendGap(Spacing.GAP_SMALL);
        append(format.getText(), TextStyles.PLAIN);

        appendGap(Spacing.GAP_SMALL);
        append(StringUtils.formatTime(cpuInterval.startNanos), TextStyles.HINT);

        if (context.linkable) {
          // With fewer than 2 events only "Open event" is shown, so the division by eventCount
          // runs only when eventCount is 2 or more; nanoseconds become whole milliseconds, for
          // example 9,000,000 ns over 3 events gives 3 ms.
          append(cpuInterval.eventCount < 2
            ? "Open event"
            : "Open the longest (" +
              ValueFormatter.format(cpuInterval.longestNanos / 1000000) +
              "ms) of " + ValueFormatter.format(cpuInterval.eventCount) +
              " events (average " +
              ValueFormatter.format((cpuInterval.totalNanos / cpuInterval.eventCount) / 1000000) +
              " ms)", TextStyles.HINT);
        }
      }
      else if (userObject instanceof AllocationMarker) {
        appendText("<Objects without allocation information>");
      }
      else {
        // Any other user object type is rejected with an exception.
        throw new UnexpectedTypeException(userObject);
      }
    } else if (value instanceof StringValue) {
      StringValue string = (StringValue) value;
      appendText(string.getValue());
    } else if (value instanceof MethodInfo) {
      MethodInfo method = (MethodInfo) value;
      appendMethodRow(method, 0, context.linkable);
    } else {
      MathUtil.unreachable();
    }
  }

  /**
   * Builds the collapsed-call hint: 1 gives "<1 call>" and 5 gives "<5 calls>".
   */
  @NotNull
  public static String callCountLabel(int count) {
    String suffix = count == 1 ? " call>" : " calls>";
    return "<" + count + suffix;
  }

  /**
   * Draws the header with no recursion marker, then extra info; a line number follows only when
   * extra info exists and the method is not native, and with no extra info only the native marker
   * can appear.
   */
  private void appendMethodRow(@NotNull MethodInfo method, int line, boolean hasDoubleClick) {
    appendMethodHeader(method, false, hasDoubleClick);

    String text = method.getExtraInfo();
    if (text != null) {
      appendGap(Spacing.GAP_SMALL);
      append(text, textStyle);

      if (method.isNativeIn(myDb)) {
        append(" (native)", textStyle);
      } else if (line > 0 && showLineNumber) {
        append(":", textStyle);
        append(Integer.toString(line), textStyle);
      }
    } else if (method.isNativeIn(myDb)) {
      append(" (native)", textStyle);
    }
  }

  /**
   * Read once when the class loads and defaults to true; it chooses a per-thread base over the
   * overall count in hotspotIcon.
   */
  private static final boolean PER_THREAD_MAX_FLAG = Settings.getBoolean("yjp.per.thread.max", true);

  /**
   * Example: base 1000 and notWaiting 50 give a ratio of 0.05, which passes 0.03; an own count of
   * 2 gives 0.04 and HOTSPOT_LIGHT, and 10 gives 0.2 and HOTSPOT_HEAVY.
   */
  @Nullable
  private Icon hotspotIcon(@Nullable ProfiledThread thread, int codePoint) {
    if (codePoint == -1 || statistics == null)
      return null;

    Metric basePnw = statistics.baseNode;
    // Index 0 of the base metric serves as the denominator, computed for the row's thread when the
    // flag is set and a thread is known.
    long base = PER_THREAD_MAX_FLAG && thread != null 
                ? basePnw.computeFor(thread, 0)
                : basePnw.getCount(0);

    if (base <= 0)
      return null;

    long notWaiting = basePnw.getCount(codePoint);
    // Counts below the metric's getRatio() value get no icon.
    if (notWaiting < basePnw.getRatio())
      return null;

    float notWaitingRatio = (float)notWaiting / base;

    // Because this check rejects a zero notWaiting with a positive base, the division below always
    // has a positive divisor.
    if (notWaitingRatio < 0.03f)
      return null;

    float ownRatio = (float)statistics.getCount(codePoint) / notWaiting;
    return ownRatio < 0.05f ? icons.HOTSPOT_LIGHT : icons.HOTSPOT_HEAVY;
  }

  /**
   * The icon depends on mode and on whether the session's filter manager matches the method as
   * included.
   */
  private void appendMethodHeader(@NotNull MethodInfo method, boolean recursive, boolean hasDoubleClick) {
    final Icon icon;
    final boolean filtered = context.getFilterManager().matchesIncluded(method);

    switch (mode) {
      case DIRECT_CALL: icon = filtered ? icons.DIRECT_FILTERED : icons.DIRECT_UNFILTERED; break;
      case BACK_CALL:   icon = filtered ? icons.BACK_FILTERED : icons.BACK_UNFILTERED; break;
      case METHOD_LIST:
      case METHOD_LIST_CALL_COUNTING: icon = icons.methodIcon(filtered); break;
      default:
        throw new UnexpectedTypeException(mode);
    }

    // append markers
    if (mode == CallMode.METHOD_LIST_CALL_COUNTING) {
      if (showFilterIcons) {
        appendIcon(icon);
      }
    } else {
      if (showFilterIcons) {
        appendIcon(icons.withTooltip(icon, filtered ? "Filtered method - see \"Settings | Filters...\"" :
                                           "Non-filtered method - see \"Settings | Filters...\""));
      }
      if (recursive && showFilterMarks) {
        append(ELLIPSIS_MARKER, TextStyles.HINT);
        if (hasDoubleClick) {
          append(EXPAND_FILTERED_LABEL, TextStyles.HINT);
        }
      }
    }

    // The adaptive icon appears only when the method is adaptively excluded and the tracing mode
    // asks to mark it.
    if (method.isAdaptivelyExcluded(myDb) && tracingMode == TracingMode.MARK_ADAPTIVE_TRACING) {
      appendGap(Spacing.GAP_TINY);
      appendIcon(icons.ADAPTIVE_ICON);
    }

    // The gap is added only when getPartCount reports earlier parts, so a name with nothing before
    // it does not start with a gap.
    if (getPartCount() > 0) {
      appendGap(Spacing.GAP_SMALL);
    }

    if (!method.jvmInternal) {
      int wallTimeMode = method.getObjectCount(myDb);
      // "[Wall Time]" is shown when the mode matches WALL_TIME but not ALWAYS_WALL_TIME;
      // JVM-internal methods are not checked.
      if (MethodInfo.WALL_TIME.matches(wallTimeMode) && !MethodInfo.ALWAYS_WALL_TIME.matches(wallTimeMode)) {
        appendText("[Wall Time] ");
      }
    }

    appendQualifiedName(this, method, false, showPackage, showParameters);
  }

  /**
   * The public form always shows the package and parameters.
   */
  public static void appendQualifiedName(TextOutput to, MethodInfo method, boolean base) {
    appendQualifiedName(to, method, base, true, true);
  }

  /**
   * JVM-internal methods print only their name; others print the package when it is non-empty and
   * shown, the highlighted simple class name, the method name (the base name when base is true)
   * and the descriptor when parameters are shown.
   */
  private static void appendQualifiedName(TextOutput to, MethodInfo method, boolean base, boolean showPackage, boolean showParameters) {
    if (method.jvmInternal) {
      to.appendText(method.getName());
    } else {
      ClassRef cls = method.getClassRef();

      String pkg = cls.getSourceName();
      if (!pkg.isEmpty() && showPackage) {
        to.appendText(pkg);
        to.appendText(".");
      }

      to.append(cls.getSimpleName(), TextStyles.HIGHLIGHT);
      to.appendText(".");

      String name = base ? method.getBaseName() : method.getName();
      int lambdaIndex = -1;
      if (lambdaIndex < 0) {
        to.append(name, TextStyles.HIGHLIGHT);
      } else {
        String typeName = name.substring(0, lambdaIndex + 1);
        String lambdaName = name.substring(lambdaIndex + 1);
        to.appendText(typeName).append(lambdaName, TextStyles.HIGHLIGHT);
      }

      if (showParameters) to.appendText(method.getSignatureRef().getDescriptor());
    }
  }

  /**
   * Omits the package; the descriptor is appended only if the builder's current length plus its
   * length stays below maxLen, for example 20 + 15 < 40 appends it, while maxLen 35 appends
   * "(...)".
   */
  public static void appendTruncatedName(StringBuilder to, MethodInfo method, boolean base, int maxLen) {
    if (method.jvmInternal) {
      to.append(method.getName());
    } else {
      ClassRef cls = method.getClassRef();

      to.append(cls.getSimpleName());
      to.append(".");

      String name = base ? method.getBaseName() : method.getName();
      int lambdaIndex = -1;
      if (lambdaIndex < 0) {
        to.append(name);
      } else {
        String typeName = name.substring(0, lambdaIndex + 1);
        String lambdaName = name.substring(lambdaIndex + 1);
        to.append(typeName);
        to.append(lambdaName);
      }

      String sig = method.getSignatureRef().getDescriptor();
      if (to.length() + sig.length() < maxLen)
        to.append(sig);
      else
        to.append("(...)");
    }
  }

  @Override
  protected void performAction(@NotNull TreeTable table, @NotNull Object objectValue) {
    // Clicks are cast to TreeValue and handled in handleRowAction.
    TreeValue value = (TreeValue)objectValue;
    handleRowAction(table, value);


  }

  /**
   * Only tree nodes react: CPU intervals open their event row and call frames toggle reference
   * chains, while other user objects are ignored.
   */
  protected void handleRowAction(@NotNull TreeTable<?> tree, @NotNull TreeValue value) {
    if (!(value instanceof TreeNode))
      return;

    TreeNode valueNode = (TreeNode) value;
    Object userObject = valueNode.userObject;
    if (userObject instanceof CpuInterval) {
      CpuInterval cpuInterval = (CpuInterval) userObject;
      int n = cpuInterval.rowIndex;
      // Rows flagged by ProbeConstants.shouldIgnoreRow open nothing.
      if (!ProbeConstants.shouldIgnoreRow(n)) {
        DataContext context = ContextUtil.createContext(tree);
        AlarmViews.showEvent(this.context, context, new Row(myDb, n));
      }
      return;
    }

    if (!(userObject instanceof CallFrame))
      return;

    if (treeModel == null) {
      Assertions.fail();
    }
    // The strong-reference check comes first, so a node that also has counted references goes to
    // addRef.
    if (ReferenceChains.hasStrongRef(treeModel, valueNode)) {
      ReferenceChains.addRef(treeModel, valueNode, tree);
    } else if (ReferenceChains.countReferences(treeModel, valueNode) > 0) {
      ReferenceChains.removeRefFromModel(treeModel, valueNode, tree);
    }
  }

  public CallTreeRenderer(
    @NotNull SessionComponent context,
    @NotNull SnapshotDatabase db,
    @NotNull CallMode mode,
    @NotNull TracingMode tracingMode)
  {
    // Without statistics, hotspotIcon returns null and no hotspot icons are drawn.
    this(context, db, mode, null, tracingMode);
  }

  public CallTreeRenderer(
    @NotNull SessionComponent context,
    @NotNull SnapshotDatabase db,
    @NotNull CallMode mode,
    @Nullable OwnWeightNode statistics,
    @NotNull TracingMode tracingMode)
  {
    this.context = context;
    // Icons are taken once from the session context and reused for every cell.
    this.icons = context.getIcons();
    myDb = db;
    this.mode = mode;
    this.statistics = statistics;
    this.tracingMode = tracingMode;
  }

  // getters & setters

  public final void setExpandFiltered(boolean expandFiltered) {
    this.expandFiltered = expandFiltered;
  }

  public final void setShowFilterMarks(boolean showFilterMarks) {
    // This flag controls only the ellipsis marker; the reference-count hint in render depends on
    // expandFiltered.
    this.showFilterMarks = showFilterMarks;
  }

  public final void setShowCallCounts(boolean showCallCounts) {
    this.showCallCounts = showCallCounts;
  }

  public void setShowFilterIcons(boolean showFilterIcons) {
    // Controls the method icon in headers and the OWN_MARK icon in frame rows.
    this.showFilterIcons = showFilterIcons;
  }

  public void setTextStyle(@NotNull TextStyles style) {
    textStyle = style;
  }

  public void setShowPackage(boolean showPackage) {
    this.showPackage = showPackage;
  }

  public void setShowParameters(boolean showParameters) {
    this.showParameters = showParameters;
  }

  public void setShowLineNumber(boolean showLineNumber) {
    this.showLineNumber = showLineNumber;
  }
}
