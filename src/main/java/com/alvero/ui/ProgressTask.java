package com.alvero.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs work on a worker thread while a modal progress window shows its ProgressMonitor; the
 * constructor returns when the work has ended. Exit code 0: done; -1: canceled; 1: failed (the
 * user has been told why). Off the event thread, or without a display, the work runs in place.
 */
public final class ProgressTask {
  public static final int CANCELED = -1;

  private final @NotNull ProgressMonitor monitor = new ProgressMonitor();
  private volatile int exitCode;
  private volatile @Nullable Throwable failure;

  public ProgressTask(@NotNull String title, int cancelable, @NotNull Consumer<? super ProgressMonitor> work) {
    this(title, cancelable, 100, work);
  }

  /**
   * @param cancelable 1 shows a Cancel button, 0 does not
   * @param steps      the number of steps the work reports at first, as in setProgress(step, steps)
   */
  public ProgressTask(@NotNull String title, int cancelable, int steps, @NotNull Consumer<? super ProgressMonitor> work) {
    monitor.setCancelable(cancelable != 0);
    monitor.setProgress(0, steps);
    if (!SwingUtilities.isEventDispatchThread() || java.awt.GraphicsEnvironment.isHeadless()) {
      runWork(work);
    } else {
      runWithDialog(title, work);
    }
    Throwable e = failure;
    if (e != null) StackTraceDialog.reportError(e);
  }

  public int getExitCode() {
    return exitCode;
  }

  private void runWork(@NotNull Consumer<? super ProgressMonitor> work) {
    ProgressMonitor previous = ProgressMonitor.getInstance();
    ProgressMonitor.setCurrent(monitor);
    try {
      work.accept(monitor);
      exitCode = monitor.isCanceled() ? CANCELED : 0;
    } catch (CancellationException e) {
      exitCode = CANCELED;
    } catch (Throwable e) {
      exitCode = 1;
      failure = e;
    } finally {
      ProgressMonitor.setCurrent(previous);
    }
  }

  private void runWithDialog(@NotNull String title, @NotNull Consumer<? super ProgressMonitor> work) {
    Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    JDialog dialog = new JDialog(owner, title, JDialog.DEFAULT_MODALITY_TYPE);
    dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    // Not the active window, so dialogs that the work's invokeLater calls open are not its
    // children (they would be closed with it).
    dialog.setFocusableWindowState(false);
    JLabel label = new JLabel(title);
    JProgressBar bar = new JProgressBar(0, 100);
    bar.setPreferredSize(new Dimension(Spacing.scale(50), bar.getPreferredSize().height));
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(e -> {
      monitor.cancel();
      cancel.setEnabled(false);
    });
    JPanel panel = new JPanel(new BorderLayout(0, Spacing.scale(0.5)));
    panel.setBorder(BorderFactory.createEmptyBorder(Spacing.scale(1.5), Spacing.scale(1.5), Spacing.scale(1.5), Spacing.scale(1.5)));
    panel.add(label, BorderLayout.NORTH);
    panel.add(bar, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new BorderLayout());
    buttons.add(cancel, BorderLayout.EAST);
    panel.add(buttons, BorderLayout.SOUTH);
    dialog.setContentPane(panel);

    Timer timer = new Timer(100, e -> {
      String text = monitor.getText();
      label.setText(text != null ? text : title);
      bar.setIndeterminate(monitor.isIndeterminate());
      bar.setValue(monitor.getPercent());
      cancel.setVisible(monitor.isCancelable());
    });
    timer.setInitialDelay(0);
    timer.start();

    Thread worker = new Thread(() -> {
      runWork(work);
      SwingUtilities.invokeLater(dialog::dispose);
    }, "Progress: " + title);
    worker.setDaemon(true);
    worker.start();
    dialog.pack();
    dialog.setLocationRelativeTo(owner);
    // The worker may end before the window shows; then it is not shown at all.
    if (worker.isAlive()) dialog.setVisible(true);
    timer.stop();
    try {
      worker.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
