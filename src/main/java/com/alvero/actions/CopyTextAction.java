/*
 * Offers a "Copy" action that hands copying to Swing's standard TransferHandler copy action for
 * the focused component. prepare enables it when a text component has a non-empty selection, or
 * when the component's handler is a StringTransferHandler that currently has text.
 * StringTransferHandler lets other components export a plain String through that same path.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CopyTextAction extends ToolbarAction {
  public CopyTextAction() {
    setText2("Copy{y}");
    setDescription("Copy selected text");
    setAcceleratorText("control C");
  }

  @Override
  public void perform(@NotNull DataContext context) {
    // Swing's copy action uses the event's source component and its TransferHandler to export to
    // the clipboard, so the component is passed as the source.
    JComponent component = context.getComponent();
    Action copyAction = TransferHandler.getCopyAction();
    copyAction.actionPerformed(new ActionEvent(
      component,
      ActionEvent.ACTION_PERFORMED,
      (String)copyAction.getValue(Action.NAME)));
  }

  @Override
  public void prepare(@NotNull DataContext context) {
    JComponent component = context.getComponent();
    if (component instanceof JTextComponent) {
      JTextComponent textComponent = (JTextComponent)component;
      // A selection with equal start and end is empty, so nothing would be copied.
      setEnabled(textComponent.getSelectionStart() != textComponent.getSelectionEnd());
    } else {
      TransferHandler transferHandler = component.getTransferHandler();
      setEnabled(transferHandler instanceof StringTransferHandler &&
                 ((StringTransferHandler)transferHandler).getTransferText() != null);
    }
  }

  /**
   * Subclasses supply the text; export is offered as COPY only, and a null text from
   * getTransferText means there is nothing to transfer.
   */
  public abstract static class StringTransferHandler extends TransferHandler {
    /**
     * A single plain-text flavor whose representation class is String; building a DataFlavor from
     * a MIME string declares a checked exception, which is rethrown unchecked during class
     * initialization.
     */
    private static final DataFlavor[] flavors;
    static {
      try {
        flavors = new DataFlavor[]{
          new DataFlavor("text/plain;class=java.lang.String")};
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public final int getSourceActions(JComponent c) {
      return COPY;
    }

    protected abstract @Nullable String getTransferText();

    @Override
    protected final Transferable createTransferable(JComponent c) {
      String transferText = getTransferText();
      return transferText != null ? new StringTransferable(transferText) : null;
    }

    private static final class StringTransferable implements Transferable {
      @NotNull private final String text;

      public StringTransferable(@NotNull String text) {
        this.text = text;
      }

      @Override
      @NotNull
      public Object getTransferData(DataFlavor flavor) {
        return text;
      }

      @Override
      public DataFlavor[] getTransferDataFlavors() {
        return flavors;
      }

      @Override
      public boolean isDataFlavorSupported(DataFlavor flavor) {
        return Arrays.stream(flavors).anyMatch(dataFlavor -> dataFlavor.equals(flavor));
      }
    }
  }
}
