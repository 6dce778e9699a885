/*
 * Dialog shown before capturing on a remote host: it explains that the snapshot is saved in the
 * remote file system and offers Capture and Transfer, Capture only, or Cancel. Each of the two
 * capture buttons stores its choice in saveMode and closes the dialog with OK. Callers should read
 * saveMode only after an OK result; after Cancel it keeps its previous value, which is null in a
 * new dialog.
 */
package com.alvero.ak.actions2;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.controller.ProfilerController;
import com.alvero.ui.Anchor;
import com.alvero.ui.PageDialog;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HtmlPaneBuilder;
import com.alvero.util.MathUtil;

import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

final class CaptureSnapshotDialog extends PageDialog {
  /**
   * Null until one of the capture options has run.
   */
  public TransferMode saveMode;

  public CaptureSnapshotDialog(final @NotNull ProfilerController host) {
    JPanel panel = new JPanel(new GridBagLayout());

    StringBuilder text = new StringBuilder();
    text.append("<html>");
    text.append(
      "Snapshot will be saved in the file system of the remote host <code>"
        + host.getDisplayNameShort()
        + "</code>."
        + "<br/>\n"
        + "<br/>"
        + "Use <code class=\"highlight\">Capture and Transfer</code> to automatically transfer the captured snapshot "
        + "file to your local machine."
    );
    MathUtil.isSupported();
    text.append("<br/>Use <code class='highlight'>Capture</code> to capture snapshot without transferring it.");
    text.append("</html>");

    var builder = new HtmlPaneBuilder();
    builder.setText(text.toString());
    panel.add(builder.build(), new GridConstraints(0, 0, 2, 1, 1.0, 0.0, Anchor.WEST, Fill.NONE));
    add(panel, "Center");

    // List order sets the button order; the first entry, uncompressed Capture and Transfer,
    // becomes the default action. Only the uncompressed transfer option is added here.
    var actions = new ArrayList<>();
    actions.add(new CaptureAndTransferOption(false));
    actions.add(new CaptureOnlyOption());
    actions.add(getCancelAction());

    setActions(actions.toArray(new ToolbarAction[0]));
    setDefaultAction((ToolbarAction) actions.get(0));
  }

  private final class CaptureAndTransferOption extends ToolbarAction {
    private final boolean compressed;

    public CaptureAndTransferOption(boolean compressed) {
      this.compressed = compressed;
      setText2(
        compressed
          ? "Capture and Transfer (Compressed){T}"
          : "Capture and Transfer (Uncompressed){T}"
      );
      setOwnSized(true);
    }

    @Override
    public void perform(final @NotNull DataContext context) {
      // The compressed flag fixed at construction picks TRANSFER_COMPRESSED or TRANSFER.
      saveMode = compressed ? TransferMode.TRANSFER_COMPRESSED : TransferMode.TRANSFER;
      CaptureSnapshotDialog.this.close(OK);
    }
  }

  private final class CaptureOnlyOption extends ToolbarAction {
    public CaptureOnlyOption() {
      setText2("Capture{C}");
    }

    @Override
    public void perform(final @NotNull DataContext context) {
      // Chosen by the Capture button: the snapshot stays on the remote host.
      saveMode = TransferMode.NO_TRANSFER;
      CaptureSnapshotDialog.this.close(OK);
    }
  }
}
