/*
 * Turns mouse events on a timeline component into a time range held in a range model, and clears a
 * second selection model on a press, a drag or an exit. A left press fixes an anchor time. The
 * anchor is the opposite edge of the existing range when the press lands near one of its edges,
 * and otherwise the pressed time. Dragging stretches the range from that anchor to the cursor.
 * While the cursor sits past either end of the view, a 33 ms Swing timer moves the free edge one
 * scaled pixel per tick and asks the subclass to shift the view, and subclasses supply the
 * pixel-to-time mapping, the end tests, the pan permissions and the shift.
 */
package com.alvero.ak.ad.cache;

import com.alvero.ak.ad.model.Axis;
import com.alvero.ak.ad.model.HoverResult;
import com.alvero.ak.ad.model.SelectionModel;
import com.alvero.ak.ad.model.TimeConverter;
import com.alvero.ui.Spacing;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.MathUtil;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractRangeDragger {
    @NotNull
    private final JComponent component;
    @NotNull
    protected final Axis timeScale;
    @NotNull
    private final SelectionModel rangeModel;
    @NotNull
    private final SelectionModel selectionModel;
    @NotNull
    private final Timer dragTimer;
    /**
     * Last cursor x in this component's coordinates, and -1 until the first mouse event. The timer
     * reads this stored value on each tick, so it keeps scrolling while the cursor rests past an
     * end without new events.
     */
    private int mouseX;
    /**
     * Time the range is stretched from. -1 means no anchor, which makes drags do nothing and lets
     * the listener below and cursorFor reset the cursor.
     */
    private long dragAnchor;
    /**
     * Count of presses not yet released. Only the first press and the last release act, so extra
     * buttons pressed during a drag change nothing.
     */
    private int pressDepth;

    public AbstractRangeDragger(@NotNull JComponent component, @NotNull Axis timeScale, @NotNull SelectionModel rangeModel, @NotNull SelectionModel selectionModel) {
        if (component == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else if (timeScale == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        } else if (rangeModel == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        } else if(selectionModel == null) {
            throw new IllegalArgumentException("Parameter 4 must not be null");
        } else {
            this.mouseX = -1;
            this.dragAnchor = -1L;
            this.component = component;
            this.timeScale = timeScale;
            this.rangeModel = rangeModel;
            this.selectionModel = selectionModel;
            this.dragTimer = new Timer(33, (e) -> {
                HoverResult range = this.rangeModel.getSelection();
                int dragDirection = this.getDragDirection();
                // Scrolling runs only with a range and the cursor beyond an end. Moving left also
                // needs canPanForward and moving right needs canPanBackward, and otherwise the
                // timer stops itself.
                if(range != null && dragDirection != 0 && (dragDirection >= 0 || this.canPanForward()) && (dragDirection <= 0 || this.canPanBackward())) {
                    rangeModel.setMultiSelectEnabled(true);
                    int delta = Spacing.scale(1.0) * dragDirection;
                    long delta2 = this.timeScale.getConverter().pixelsToDuration(delta);
                    // The free edge is whichever end is not the anchor. Example: anchor 100, range
                    // 100..500, cursor past the end, and one scaled pixel worth 10 time units.
                    // Base is 500, the new edge is the clamped 510, and shiftRange gets 10.
                    long base = range.start == this.dragAnchor ? range.end : range.start;
                    long clamped = this.clampToBounds(base + delta2);
                    this.rangeModel.setSelection(new HoverResult(clamped, this.dragAnchor));
                    // Passes the distance the edge actually moved after clamping, which can be
                    // smaller than delta2 or zero.
                    this.shiftRange(clamped - base);
                } else {
                    this.stopScrollTimer();
                }

            });
            rangeModel.addListener(new SelectionModel.SelectionListener() {
                @Override
                public void selectionChanged(@NotNull SelectionModel.SelectionEvent event) {
                    if (event == null) {
                        throw new IllegalArgumentException("Parameter 1 must not be null");
                    } else {
                        // A change from no selection outside a press clears the anchor and the cursor.
                        if (event.getPreviousSelection() == null && AbstractRangeDragger.this.pressDepth == 0) {
                            AbstractRangeDragger.this.dragAnchor = -1L;
                            component.setCursor(null);
                        }

                    }
                }
            });
        }
    } 

    @NotNull
    public JComponent getComponent() {
        JComponent component = this.component;
        if (component == null) {
            throw new IllegalStateException("Method must not return null");
        } else {
            return component;
        }
    }

    /**
     * Maps an x in this component's coordinates to a time, and handleMouse clamps the result.
     */
    protected abstract long xToTime(int x);

    /**
     * Together with isAfterEnd, picks the timer's scroll direction from the stored cursor x.
     */
    protected abstract boolean isBeforeStart(int x);

    protected abstract boolean isAfterEnd(int x);

    protected abstract boolean canPanForward();

    protected abstract boolean canPanBackward();

    /**
     * Called on each timer tick with the clamped distance the free edge moved.
     */
    protected abstract void shiftRange(long delta);

    @Nullable
    public HoverResult createRangeOnDrag(@NotNull MouseEvent e, long time) {
        if (e == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else {
            return null;
        }
    }

    @Nullable
    public HoverResult createRangeOnPress(@NotNull MouseEvent e, long time) {
        if (e == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else {
            return null;
        }
    }

    private int getDragDirection() {
        // Gives -1 before the start, 1 after the end and 0 inside, and the before-start test runs
        // first.
        return this.isBeforeStart(this.mouseX) ? -1 : (this.isAfterEnd(this.mouseX) ? 1 : 0);
    }

    private void startScrollTimer() {
        this.dragTimer.start();
    }

    private void stopScrollTimer() {
        this.dragTimer.stop();
    }

    /**
     * Limits a time to the range from the axis start time to the end of its total range.
     */
    protected final long clampTime(long time) {
        long startTime = this.timeScale.getStartTime();
        if (time < startTime) {
            return startTime;
        } else {
            return Math.min(this.timeScale.getTotalRange().end, time);
        }
    }

    /**
     * Returns the opposite edge when the time lies within 6 pixels of a range edge, so that edge
     * becomes the fixed anchor and the near edge moves. The start is checked first, and -1 means
     * no edge is near or there is no range.
     */
    private long snapToEdge(long time) {
        HoverResult range = this.rangeModel.getSelection();
        if (range == null) {
            return -1L;
        } else {
            Objects.requireNonNull(Theme.getMetrics());
            int tolerance = 3 * 2;
            TimeConverter converter = this.timeScale.getConverter();
            if (Math.abs(converter.durationToPixels(time - range.start)) <= tolerance) {
                return range.end;
            } else {
                return Math.abs(converter.durationToPixels(time - range.end)) <= tolerance ? range.start : -1L;
            }
        }
    }

    /**
     * Limits a time to what pixels 0 through size - 3 of the axis map to, so a dragged edge stays
     * inside the visible width.
     */
    private long clampToBounds(long time) {
        long minTime = this.timeScale.xToTime(0);
        Theme.Metrics metrics = Theme.getMetrics();
        Axis axis = this.timeScale;
        int size = this.timeScale.getSize();
        Objects.requireNonNull(metrics);
        long maxTime = axis.xToTime(size - 3);
        return Math.max(minTime, Math.min(time, maxTime));
    }

    public final void handleMouse(@NotNull MouseEvent e) {
        if (e == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        this.mouseX = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), this.component).x;
        long time = this.clampToBounds(this.xToTime(this.mouseX));
        long snap = this.snapToEdge(time);
        int id = e.getID();
        boolean left = SwingUtilities.isLeftMouseButton(e);
        // 501 is MOUSE_PRESSED. A press near an edge anchors the opposite edge, so dragging
        // resizes the range instead of starting a new one.
        if (id == 501) {
            ++this.pressDepth;
            if (this.pressDepth > 1) {
                return;
            }

            if (left) {
                this.selectionModel.clearSelection();
                this.dragAnchor = snap != -1L ? snap : time;
                if (snap == -1L) {
                    HoverResult range = this.createRangeOnPress(e, time);
                    if (range != null) {
                        rangeModel.setSelection(range);
                    }
                }
            } else {
                MathUtil.doNothing();
            }
        } else if (id == 502) {
            --this.pressDepth;
            if (this.pressDepth > 0) {
                return;
            }

            if (left) {
                this.dragAnchor = -1L;
                this.stopScrollTimer();
                this.rangeModel.setSelection(this.rangeModel.getSelection());
                this.rangeModel.setMultiSelectEnabled(false);
            } else {
                MathUtil.doNothing();
            }
        } else if (id == 503) {
            this.dragAnchor = snap;
            this.selectionModel.setSelection(this.createRangeOnDrag(e, time));
        } else if (id == 506) {
            if (left) {
                if (this.dragAnchor == -1L) {
                    return;
                }

                rangeModel.setMultiSelectEnabled(true);
                this.selectionModel.clearSelection();
                HoverResult range = new HoverResult(this.dragAnchor, time);
                this.rangeModel.setSelection(range);
                this.startScrollTimer();
            } else {
                MathUtil.doNothing();
            }
        } else if (id == 505) {
            this.selectionModel.clearSelection();
        }

        // The early returns above skip this line, so a nested press or release, or an unanchored
        // drag, leaves the cursor as it was.
        this.component.setCursor(this.cursorFor(snap));
    }

    @Nullable
    private Cursor cursorFor(long snap) {
        // A resize cursor shows while an edge is under the cursor or an anchor is set, and null
        // makes the component use its parent's cursor.
        return snap == -1L && this.dragAnchor == -1L ? null : Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
    }
}
