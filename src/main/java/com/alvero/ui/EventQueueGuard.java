/*
 * An EventQueue subclass whose dispatchEvent first rewrites extra mouse buttons and then
 * dispatches the event. Any Throwable thrown by the remapping or by the dispatch is caught, so it
 * never leaves this method. The caught error is sorted into a category by matching its top stack
 * frames or its printed stack trace. A negative category resets the pointer state silently. A
 * positive category is logged until retryCounts reaches the limit for it. Anything unrecognised
 * goes to StackTraceDialog.
 */
package com.alvero.ui;

import com.alvero.util.Environment;
import com.alvero.util.MathUtil;
import com.alvero.util.Logger2.Diagnostics;
import com.alvero.util.Logger2.Log;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.jetbrains.annotations.NotNull;

public final class EventQueueGuard extends EventQueue {

  /**
   * Each positive category is logged at most this many times; later errors of that category are
   * dropped without a trace.
   */
  private static final int MAX_REPORT_COUNT = 3;
  // negative categories are handled without reporting
  private static final int CAT_POINTER_INFO = -1;
  private static final int CAT_NULL_COMP = 5;
  private static final int CAT_MOUSE_EXITED = 3;
  private static final int CAT_DISPLAY_CHANGED = 4;
  private static final int CAT_NULL_WINDOW_ANCESTOR = 1;
  private static final int CAT_BAD_COOP_SURF = 6;
  private static final int CAT_TOOL_TIP_TIMER = 2;
  /**
   * Length of retryCounts, so every category index must stay below it; the known positive
   * categories run from 1 to 6.
   */
  private static final int CAT_TOTAL = 16;
  private static final int CAT_UNKNOWN = 0;

  /**
   * How many errors of each positive category have been logged so far, indexed by the CAT_ value;
   * the counts are never reset.
   */
  @NotNull private final int[] retryCounts = new int[CAT_TOTAL];

  /**
   * Returns the event unchanged when Environment turns remapping or extra buttons off, when the
   * event is not a MouseEvent, and for buttons other than 4 to 7.
   */
  @NotNull
  static AWTEvent remapExtraButtons(@NotNull AWTEvent event) {
    final Environment env = Environment.getInstance();
    final boolean remapDisabled = env.isRemapDisabled() || env.areExtraButtonsDisabled();

    if (remapDisabled) return event;

    if (!(event instanceof MouseEvent)) return event;

    final MouseEvent mouseEvent = (MouseEvent) event;
    final int button = mouseEvent.getButton();
    final boolean scrollButton = button == 4 || button == 5;

    if (scrollButton) {
      // buttons 4 and 5 become wheel events with Shift held
      int nativeButton = button == 4 ? -1 : 1;
      return new MouseWheelEvent(mouseEvent.getComponent(), MouseWheelEvent.MOUSE_WHEEL,
        mouseEvent.getWhen(), mouseEvent.getModifiersEx() | MouseWheelEvent.SHIFT_DOWN_MASK,
        mouseEvent.getX(), mouseEvent.getY(), 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL,
        mouseEvent.getClickCount(), nativeButton);
    }

    final boolean browserButton = button == 6 || button == 7;

    if (browserButton) {
      // Sets a modifier bit from the original button number, bit 14 for button 6 and bit 15 for
      // button 7, on top of the existing extended modifiers.
      int modifiers = mouseEvent.getModifiersEx() | (1 << (8 + button));

      // buttons 6 and 7 are reported as buttons 4 and 5
      int nativeButton = mouseEvent.getButton() - 2;
      // Keeps the component, id, time and position, but fixes the click count at 1 and reports
      // button 6 as 4 and button 7 as 5.
      return new MouseEvent(mouseEvent.getComponent(), mouseEvent.getID(),
        mouseEvent.getWhen(), modifiers, mouseEvent.getX(),  mouseEvent.getY(), 1,
        mouseEvent.isPopupTrigger(), nativeButton);
    }

    return event;
  }

  @Override
  protected void dispatchEvent(AWTEvent event) {
    try {
      // Remapping sits inside the try, so a failure while building the new event is caught and
      // classified like a dispatch failure.
      event = remapExtraButtons(event);

      super.dispatchEvent(event);
    } catch (Throwable t) {
      final StackTraceElement[] stack = t.getStackTrace();

      final int category;

      if (isLocationOnScreenError(stack)) {
        category = CAT_POINTER_INFO;
      } else if (isWindowAncestorError(stack)) {
        category = CAT_NULL_WINDOW_ANCESTOR;
      } else if (isToolTipError(stack)) {
        category = CAT_TOOL_TIP_TIMER;
      } else if (isMouseExitError(stack)) {
        category = CAT_MOUSE_EXITED;
      } else if (isDisplayChangedError(t, stack)) {
        category = CAT_DISPLAY_CHANGED;
      } else if (isNullSurfaceCastError(t)) {
        category = CAT_NULL_COMP;
      } else if (isSurfaceCastError(t)) {
        category = CAT_BAD_COOP_SURF;
      } else {
        category = CAT_UNKNOWN;
      }

      // Category -1 only resets the pointer state. A category of 1 or more is logged while its
      // count is below 3, so its fourth and later occurrences are swallowed.
      if (category < CAT_UNKNOWN) {
        MathUtil.resetPointerState();
      } else if (category > CAT_UNKNOWN) {
        if (retryCounts[category] < MAX_REPORT_COUNT) {
          Log.error(t);
          retryCounts[category]++;
        }
      } else {
        // An unclassified error is shown through StackTraceDialog. A screen-device or back-buffer
        // failure is logged, and the dialog gets a fixed monitor-reconfigure error instead of the
        // raw throwable.
        if (isScreenDeviceError(t, stack) || isBackBufferError(t, stack)) {
          Log.error(t);
          StackTraceDialog.reportError(new RuntimeException("ui::monitor-reconfigure"));
        } else {
          StackTraceDialog.reportError(t);
        }
      }
    }
  }

  /**
   * Searches the whole text produced by Diagnostics.getStackTrace rather than the frames, so the
   * four markers may appear anywhere in it.
   */
  private static boolean isSurfaceCastError(@NotNull Throwable t) {
    String text = Diagnostics.getStackTrace(t);
    return text.contains("java.lang.ClassCastException") &&
           text.contains("BufImgSurfaceData") &&
           text.contains("XRSurfaceData") && text.contains("sun.java2d");
  }

  /**
   * Only the top frame is checked. This runs only for unclassified errors, after
   * isDisplayChangedError has already rejected the trace.
   */
  private static boolean isScreenDeviceError(@NotNull Throwable t, StackTraceElement[] stack) {
    return t instanceof ArrayIndexOutOfBoundsException && stack.length > 0
           && "getDefaultScreenDevice".equals(stack[0].getMethodName());
  }

  private static boolean isBackBufferError(@NotNull Throwable t, StackTraceElement[] stack) {
    return t instanceof IllegalStateException && stack.length > 0
           && "getBackBuffer".equals(stack[0].getMethodName());
  }

  private static boolean isNullSurfaceCastError(@NotNull Throwable t) {
    String text = Diagnostics.getStackTrace(t);
    return text.contains("java.lang.ClassCastException") &&
           text.contains("NullSurfaceData") && text.contains("sun.java2d");
  }

  /**
   * Requires at least three frames, with the failing getLocationOnScreen call made from
   * getTextLocation.
   */
  private static boolean isLocationOnScreenError(@NotNull StackTraceElement[] stack) {
    return stack.length >= 3 && "getLocationOnScreen_NoTreeLock".equals(stack[0].getMethodName())
           && "getLocationOnScreen".equals(stack[1].getMethodName())
           && "getTextLocation".equals(stack[2].getMethodName());
  }

  private static boolean isWindowAncestorError(@NotNull StackTraceElement[] stack) {
    return stack.length > 1 && "getWindowAncestor".equals(stack[0].getMethodName())
           && "postProcessKeyEvent".equals(stack[1].getMethodName());
  }

  private static boolean isToolTipError(@NotNull StackTraceElement[] stack) {
    return stack.length > 1 && "initiateToolTip".equals(stack[0].getMethodName())
           && "mouseEntered".equals(stack[1].getMethodName());
  }

  private static boolean isMouseExitError(@NotNull StackTraceElement[] stack) {
    return stack.length > 1 && "mouseExited".equals(stack[0].getMethodName())
           && "processMouseEvent".equals(stack[1].getMethodName());
  }

  /**
   * Checks stack.length > 1 although only the top frame is compared, so a single-frame trace does
   * not match.
   */
  private static boolean isDisplayChangedError(@NotNull Throwable t, @NotNull StackTraceElement[] stack) {
    return t instanceof ArrayIndexOutOfBoundsException && stack.length > 1
           && "displayChanged".equals(stack[0].getMethodName());
  }
}
