/*
 * Internal action that opens a small window showing this JVM's used and total heap in mebibytes,
 * refreshed every 500 ms while the window is open. Clicking the button forces a garbage collection
 * and updates the text immediately.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.util.MemoryUtils;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;

public final class MemoryUsageAction extends ToolbarAction {
  public MemoryUsageAction() {
    setText2("(Internal) View Memory Usage");
  }

  @Override
  public void perform(@NotNull DataContext dataContext) {
    JButton label = new JButton();
    updateMemoryLabel(label);
    label.setFocusable(false);
    label.addActionListener(e -> {
      MemoryUtils.forceGc();
      updateMemoryLabel(label);
    });

    // The timer starts in addNotify and stops in dispose, so it runs only while the frame is
    // displayable. DISPOSE_ON_CLOSE makes closing the window call dispose.
    Timer timer = new Timer(500, e -> updateMemoryLabel(label));

    JFrame frame = new JFrame("Memory Usage") {
      @Override
      public void addNotify() {
        super.addNotify();
        timer.start();
      }

      @Override
      public void dispose() {
        timer.stop();
        super.dispose();
      }
    };
    // The window does not take keyboard focus, so opening it leaves focus where it was.
    frame.setFocusableWindowState(false);
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.getContentPane().setLayout(new BorderLayout());
    frame.getContentPane().add(label, BorderLayout.CENTER);
    frame.pack();
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
  }

  private static void updateMemoryLabel(JButton button) {
    long freeMemory = Runtime.getRuntime().freeMemory();
    long totalMemory = Runtime.getRuntime().totalMemory();
    // Used memory is total minus free, and integer division by 1048576 truncates. For example, 200
    // MiB total with 50.5 MiB free gives 149.5 MiB used, which is shown as "Memory: 149M of 200M".
    button.setText("Memory: " + (totalMemory - freeMemory) / 1048576L + "M of " + totalMemory / 1048576L + "M");
  }
}
